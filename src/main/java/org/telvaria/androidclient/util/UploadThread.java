/*
 * Posts one file's raw bytes to the upload endpoint on SERVER_HOST port 8080 and returns the reply
 * body, either directly through uploadFile or on its own thread, where run hands the reply to
 * callComplete. response starts as "Fail" and is returned unchanged when any step throws, so
 * callers test for that word.
 */
package org.telvaria.androidclient.util;

import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.telvariaApplication;

public class UploadThread extends Thread
{
	ChatWindow chatWindow;
	Message msg;
	String result, type;
	String path;
	String response = "Fail";
	int position;
	String whichActivity;

	public UploadThread(ChatWindow chatWindow, String path, String type, String whichActivity)
	{
		this.path = path;
		this.whichActivity = whichActivity;
		this.chatWindow = chatWindow;
		this.type = type;
	}

	@Override
	public void run()
	{
		try
		{
			callComplete(uploadFile(path));
		} catch (Exception e)
		{
		}

	}

	/**
	 * Sends the file to the server's upload address and returns its answer, "Fail" when the
	 * request fails.
	 */
	public String uploadFile(String sourceFileUri)
	{
		try
		{
			File file = new File(sourceFileUri);
			URL url = new URL("http://" + telvariaApplication.SERVER_HOST + ":8080/upload?name="
					+ URLEncoder.encode(file.getName(), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connecting gives up after 10 s and reading after 30 s; either timeout lands in the
			// catch and yields "Fail".
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream os = conn.getOutputStream();
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				os.write(buf, 0, len);
			}
			in.close();
			os.close();
			// getInputStream throws on HTTP error statuses, so those also return "Fail"; readLine
			// drops line breaks, joining the body into one string.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			reader.close();
			response = sb.toString();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return response;
	}

	public void callComplete(String res)
	{
		// A reply with this text, or with neither it nor Success, gets no action.
		if (res.contains("Upload Failed Please Try Again"))
		
			{
				
			} else if (res.contains("Success"))
			{
				try
				{
					if (whichActivity.equals("sendImScreen"))
					{
						result = new JSONObject(res).getString(
								"Success");
					} else if (whichActivity.equals("ChatWindow"))
					{
						result = new JSONObject(res).getString(
								"Success");
						// Code 1007 carries the parsed address to the window's upload handler;
						// sendImScreen only keeps it in result.
						msg = Message.obtain(
								chatWindow.activityHandleUpload,
								1007, 0,
								0, result);
					
						chatWindow.activityHandleUpload
								.sendMessage(msg);
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		
	}
}
