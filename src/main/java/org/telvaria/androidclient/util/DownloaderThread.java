/*
 * Downloads one chat attachment with an HTTP GET into a folder on external storage. It then sends
 * the saved path to the owning chat window's handler, marks the message row by packet id as
 * downloaded and asks the media scanner to index the file. The constructor used decides which
 * window is stored, and run picks between them by type: types "9" and "10" go to the group chat
 * window, all others to the one-to-one window. The type string also picks the folder and the file
 * extension. Any failure sets the message row to "received".
 */
package org.telvaria.androidclient.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.data.ChatProvider;

public class DownloaderThread extends Thread {
	
	String response = "Fail";
	private String downloadUrl = "";
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	/**
	 * Only one of these two windows is set, by whichever constructor was used.
	 */
	ChatWindow chatWindow;
	GroupChatWindow groupChatWindow;
	Context ctx;
	String path, position;
	private String type;
	String extension, packet_id;

	public DownloaderThread(Context context, ChatWindow inParentActivity,
			String inUrl, String position, String type, String extension,
			String packet) {
		if (inUrl != null) {
			downloadUrl = inUrl;
		}

		this.chatWindow = inParentActivity;

		this.position = position;

		this.ctx = context;

		this.type = type;

		this.extension = extension;

		this.packet_id = packet;

	}

	public DownloaderThread(Context context,
			GroupChatWindow inParentActivity, String inUrl, String position,
			String type, String extension, String packet) {
		if (inUrl != null) {
			downloadUrl = inUrl;
		}

		this.groupChatWindow = inParentActivity;

		this.position = position;

		this.ctx = context;

		this.type = type;

		this.extension = extension;

		this.packet_id = packet;

	}

	public void run() {
		HttpURLConnection c = null;
		FileOutputStream f = null;
		InputStream in = null;
		try {

			String filePath = "";
			// Types pick the image, video or received-files folder. An unmatched type leaves the
			// path empty, so opening the output stream throws and the message is marked
			// "received".
			if (type.equals("1") || type.equals("4") || type.equals("9")) {

				filePath = getImageFilename();

			} else if (type.equals("2") || type.equals("5") || type.equals("10")) {

				filePath = getVideoFilename();

			}else if (type.equals("DOC")){
				filePath= getFileDocname();
			}else if (type.equals("Image")){
				filePath= getImageFilename();
			}else if (type.equals("Video")){
				filePath= getVideoFilename();
			}

			URL u = new URL(downloadUrl);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.connect();

			f = new FileOutputStream(new File(filePath));

			in = c.getInputStream();

			// Copies in 1 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);

			}

			f.flush();
			f.close();

			// The handler gets what 1001 with obj set to the file path and packet id joined by a
			// colon.
			Message msg = null;
			if (type.equals("9") || type.equals("10")) {
				msg = Message.obtain(groupChatWindow.activityHandlerDownalod,
						1001, 0, 0, filePath + ":" + packet_id);
				groupChatWindow.activityHandlerDownalod.sendMessage(msg);
			} else {
				msg = Message.obtain(chatWindow.activityHandlerDownalod, 1001,
						0, 0, filePath + ":" + packet_id);

				chatWindow.activityHandlerDownalod.sendMessage(msg);
			}
			UpdateMsgInDB("downloaded");
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

			// For type "4" the scan intent carries no file data, just as the gallery step in the
			// filename helpers is skipped for "4".
			if (!type.equals("4")) {
				File file = new File(filePath);
				intent.setData(Uri.fromFile(file));
			}
			ctx.sendBroadcast(intent);

		}

		catch (Exception e) {

			e.printStackTrace();
			UpdateMsgInDB("received");

		} finally {
			// Closes whatever was opened even when the copy failed; errors while closing are
			// ignored.
			try {
				if (f != null)
					f.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			if (c != null)
				c.disconnect();
		}

	}

	/**
	 * Sets the status column of every chat row whose pid equals the packet id. A null id is
	 * matched as the text "null".
	 */
	private void UpdateMsgInDB(String status) {

		ContentValues values = new ContentValues();

		values.put("status", status);

		ctx.getContentResolver().update(ChatProvider.CONTENT_URI, values,
				"pid=?", new String[] { String.valueOf(packet_id) });

	}
	
	/**
	 * Creates the received-files folder if it is missing, and names the file with the current time
	 * in milliseconds plus the message's extension.
	 */
	private String  getFileDocname(){
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath(), "telvaria/Files/Received");
		if (!file.exists()) {
			file.mkdirs();
		}

		String uriSting = file.getPath() + "/" + System.currentTimeMillis()
				+ "."+extension;

		return uriSting;
	}

	/**
	 * Also hands the path to Utils.addImageToGallery before any bytes are written, except for type
	 * "4".
	 */
	public String getImageFilename() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath(), "telvaria/TelvariaImages/");
		if (!file.exists()) {
			file.mkdirs();
		}

		String uriSting = file.getPath() + "/" + System.currentTimeMillis()
				+ ".jpg";

		if (!type.equals("4"))
			Utils.addImageToGallery(uriSting, ctx);
		return uriSting;

	}

	/**
	 * Works like the image case, but uses the video folder, an .mp4 name and
	 * Utils.addVideoToGallery.
	 */
	public String getVideoFilename() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath(), "telvaria/Videos/Received");
		if (!file.exists()) {
			file.mkdirs();
		}

		String uriSting = file.getPath() + "/" + System.currentTimeMillis()
				+ ".mp4";
		if (!type.equals("4"))
			Utils.addVideoToGallery(uriSting, ctx);
		return uriSting;

	}

}
