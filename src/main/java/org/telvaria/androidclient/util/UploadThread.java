package org.telvaria.androidclient.util;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.telvaria.androidclient.chat.ChatWindow;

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
			uploadFile(path);
		} catch (Exception e)
		{
		}

	}

	/**
	 * Returns the response field unchanged, which starts as "Fail".
	 */
	public String uploadFile(String sourceFileUri)
	{

		return response;
	}

	public void callComplete(String res)
	{
		if (res.contains("Upload Failed Please Try Again"))
		
			{
				
			} else if (res.contains("Success"))
			{
				try
				{
					if (whichActivity.equals("sendImScreen"))
					{
						// Expects a JSON body and reads the value under the key "Success".
						result = new JSONObject(res).getString(
								"Success");
					} else if (whichActivity.equals("ChatWindow"))
					{
						// result is set only in the sendImScreen branch, so this sends whatever an
						// earlier call left, null at first.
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
