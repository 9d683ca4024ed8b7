/*
 * Fetches the user's group list from the server in the background and replaces the locally stored
 * rooms with it. doInBackground sends the account JID as a query parameter. Only a reply
 * containing the success tag clears the room table and inserts one row per group element; any
 * other reply leaves stored groups as they are. The first execute argument names the caller.
 * onPostExecute passes the raw reply back to the login or verification screen, and other callers
 * get no callback.
 */
package org.telvaria.androidclient.util;

import org.telvaria.androidclient.telvariaApplication;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.telvaria.ui.Login;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.telvaria.activities_and_fragments.AddParticipants_Group;
import org.telvaria.activities_and_fragments.VarificationScreen;
import org.telvaria.androidclient.data.RoomProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GroupSyncAsyncTask extends AsyncTask<String, String, String> {
	private Context context;
	/**
	 * Per-group scratch values, overwritten for each group element during parsing.
	 */
	String jid, group_id = "", group_display_name = "", group_members = "";
	String creation_date = "", group_pic = "", group_url = "", group_admin = "";
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	Login logincontext;
	/**
	 * Holds the last reply. It stays empty if the request throws, so the success check then fails.
	 */
	private String responseString = "";
	String TagValue = "";
	String whichactivity;
	private ArrayList<String> members;
	VarificationScreen varificationcontext;
	AddParticipants_Group addparticipantcontext;

	/**
	 * Every constructor reads the account JID from the default preferences, using "No Val" when
	 * none is stored.
	 */
	public GroupSyncAsyncTask(Context context) {

		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");

	}

	/**
	 * Keeps the login screen so that onPostExecute can call GroupSyncResponse on it.
	 */
	public GroupSyncAsyncTask(Login logincontext) {
		this.logincontext = logincontext;
		context = logincontext;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");
	}

	public GroupSyncAsyncTask(AddParticipants_Group addparticipantcontext) {
		this.addparticipantcontext = addparticipantcontext;
		context = addparticipantcontext;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");
	}

	/**
	 * Keeps the verification screen for GroupSyncResponseis.
	 */
	public GroupSyncAsyncTask(VarificationScreen varificationcontext) {
		this.varificationcontext = varificationcontext;
		context = varificationcontext;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] must be "loginactivity" or "varificationactivity" for a callback to happen;
		// any other value still syncs.
		whichactivity = params[0];
		GetHttpResponseGroup("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/group_details?username="
				+ jid);
		// without an answer of the server the stored groups stay
		if (!responseString.contains("<telvaria_response>success</telvaria_response>")) {
			return responseString;
		}

		// All rooms are deleted before parsing, so a parse error partway leaves only the groups
		// inserted before it.
		context.getContentResolver().delete(RoomProvider.CONTENT_URI, null, null);

		ParseGroupListXML(responseString);
		return responseString;

	}

	protected void onPostExecute(final String result) {
		super.onPostExecute(result);

		if (whichactivity.equals("loginactivity")) {
			logincontext.GroupSyncResponse(result);
		}
		if (whichactivity.equals("varificationactivity")) {

			varificationcontext.GroupSyncResponseis(result);
		}
	}

	/**
	 * POSTs to the URL with no body and joins the reply lines without line breaks. A non-200
	 * status gives "Fail"; an exception keeps the previous value.
	 */
	private String GetHttpResponseGroup(String URL) {
		try {
			HttpPost httpPost = new HttpPost(URL);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				StringBuffer result = new StringBuffer();
				String line = "";

				while ((line = rd.readLine()) != null) {
					result.append(line);
				}

				rd.close();
				responseString = result.toString();
			} else {
				responseString = "Fail";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return responseString;
	}

	private void ParseGroupListXML(String responseString) {
		try {

			com.telvaria.utils.XMLParser_ parser = new com.telvaria.utils.XMLParser_();


			NodeList nl = parser.getDomElement(responseString).getElementsByTagName("group");
			for (int i = 0; i < nl.getLength(); i++) {

				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);

				// group_pic is never read from the element, so every row stores it empty.
				group_pic = "";
				group_id = parser.getValue(e, "group_id");
				group_display_name = parser.getValue(e, "group_display_name");
				group_members = parser.getValue(e, "group_members");

				group_admin = parser.getValue(e, "group_admin");

				creation_date = parser.getValue(e, "creation_date");

				ContentValues values = new ContentValues();

				// An empty display name falls back to Utils.getGroupName for this group id.
				if (group_display_name.equals("")) {
					group_display_name = Utils.getGroupName(group_id, context);
				}

				// The group id is stored lowercased, so "ABC" becomes "abc".
				values.put("group_jid", group_id.toLowerCase());

				values.put("members", group_members);
				values.put("admin_jid", group_admin);
				String decodedisplayname = group_display_name;
				// Decodes URL-encoded names, so "My+Team%21" becomes "My Team!". A malformed
				// escape such as "50%" throws, and the raw name is kept.
				try {
					decodedisplayname = URLDecoder.decode(group_display_name,"UTF-8");
				} catch (IllegalArgumentException ex) {
					// a name that is not URL-encoded is stored as it came
				}
				values.put("group_name", decodedisplayname);
				values.put("creation_date", creation_date);
				values.put("group_pic", group_pic);

				context.getContentResolver().insert(RoomProvider.CONTENT_URI, values);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
