/*
 * Copies a picked document to external storage on its own thread, uploads the copy and reports the
 * outcome. copyFile builds the destination from sender, receiver and packet ID, stores that path
 * in the packet's message row, then copies the bytes. run passes the copy to
 * UploadThread.uploadFile on this same thread, and callComplete either marks the message failed or
 * sends the returned address through the service adapter. Each constructor sets only one of
 * chatWindow and groupChatWindow, and the non-null one supplies the Context.
 */
package org.telvaria.androidclient.util;

import android.content.ContentValues;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.chat.XMPPChatServiceAdapter;
import org.telvaria.androidclient.data.ChatProvider;

/**
 * Copies a picked document into the app's external Files folder, records the copy's path
 * against the message row whose pid is the packet ID, uploads the copy and sends its address.
 */
public class UploadDocument extends Thread
{
	ChatWindow chatWindow;
	Message msg;
	String result;
	XMPPChatServiceAdapter mServiceAdapter;
	String imageurl;
	String senderJID;
	String receiverJID;
	String filePath;
	long packetID;
	String extension;
	String response = "Fail";
	GroupChatWindow groupChatWindow;
	String whichActivity;

	public UploadDocument(ChatWindow chatWindow, String senderJID, String receiverJID,
			String filePath, long packetID, String extension, XMPPChatServiceAdapter mAdapter, String whichActivity)
	{
		this.chatWindow = chatWindow;
		this.senderJID = senderJID;
		this.receiverJID = receiverJID;
		this.filePath = filePath;
		this.packetID = packetID;
		this.extension = extension;
		this.mServiceAdapter = mAdapter;
		this.whichActivity = whichActivity;
	}

	public UploadDocument(GroupChatWindow groupChatWindow, String senderJID, String receiverJID, String filePath,
			long packetID, String extension2, XMPPChatServiceAdapter mAdapter, String whichActivity) {
		this.groupChatWindow = groupChatWindow;
		this.senderJID = senderJID;
		this.receiverJID = receiverJID;
		this.filePath = filePath;
		this.packetID = packetID;
		this.extension = extension2;
		this.mServiceAdapter = mAdapter;
		this.whichActivity = whichActivity;
	}

	@Override
	public void run()
	{
		try
		{
			String copy = copyFile();
			// uploadFile is called directly rather than started, so this blocks until the reply is
			// read; a null copy path makes it return "Fail".
			response = new UploadThread(chatWindow, copy, "DOC", whichActivity).uploadFile(copy);
			if (response.contains("Success"))
			{
				// The reply is read as a JSON object whose Success key holds the uploaded file's
				// address, later sent by callComplete.
				imageurl = new JSONObject(response).getString("Success");
			}
			callComplete(response);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Sets file_path on every message row whose pid equals packetID.
	 */
	public void updateDB(String packetID, String filepath)
	{
		ContentValues values = new ContentValues();
		values.put("file_path", filepath);
		(chatWindow != null ? chatWindow : groupChatWindow).getContentResolver()
				.update(ChatProvider.CONTENT_URI, values,
						"pid=?", new String[] { packetID });
	}
	
	private String copyFile() 
	{
	    InputStream in = null;
	    OutputStream out = null;
	    String outpuFilePath = null;
		try
		{
			in = new FileInputStream(filePath);
			outpuFilePath = getFilename(extension);
			// The path is stored before any byte is copied, so the row names the destination even
			// when the copy below then fails.
			updateDB(String.valueOf(packetID), outpuFilePath);
			out = new FileOutputStream(outpuFilePath);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, ending the loop, and each pass writes only the len
			// bytes read.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception x)
		{
			outpuFilePath = null;
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e)
			{
			}
		}

	// Null when the copy fails at any step, so the upload fails; otherwise the destination path.
	return outpuFilePath;
	}
	 
	private void callComplete(String response)
	{
		// Fail is tested before Success, so a reply containing both words counts as a failure.
		if (response.contains("Fail"))
		{
			Utils.updateDB(receiverJID + "@203.0.113.10", String.valueOf(packetID),
					chatWindow != null ? chatWindow : groupChatWindow);
			// Only a one-to-one window gets the 1005 notice; for a group only the row is updated.
			if (chatWindow != null)
			{
				msg = Message.obtain(chatWindow.activityHandleUpload, 1005, 0, 0,
						"Upload Failed Please Try Again");
				chatWindow.activityHandleUpload.sendMessage(msg);
			}
		} else if (response.contains("Success"))
		{
			try
			{
				mServiceAdapter.sendDcomentFile(receiverJID + "@203.0.113.10",
						imageurl, extension, packetID);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}
	
	
	public String getFilename(String ex) {
		String uriSting = null;
		File file = new File(Environment.getExternalStorageDirectory().getPath(), "telvaria/Files");
		if (!file.exists()) {
			file.mkdirs();
		}
		// For example sender a, receiver b, packet 42 and ex pdf give <external
		// storage>/telvaria/Files/abdoc42.pdf.
		String fileName = getFileName(senderJID, receiverJID,
				String.valueOf(packetID), ex);
		uriSting = (file.getAbsolutePath() + "/" + fileName);
		return uriSting;
	}
	
	public static String getFileName(String senderJID, String receiverJID,
			String longTimeVal, String ex) {
		String name = null;
		name = senderJID + receiverJID + "doc" + longTimeVal + "."+ex;
		return name;
	}

}
