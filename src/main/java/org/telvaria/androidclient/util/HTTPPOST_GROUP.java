/*
 * Sends one group-management or password-change request to the server as an XML POST and hands the
 * reply to the screen that started it. The first execute argument is a key that drives three
 * parallel switches: doInBackground picks the endpoint, AppendData builds the matching XML body
 * and onPostExecute picks the screen callback. Each key works only with the constructor that
 * stores its screen, since the other screen fields stay null. Failures reach the callback as the
 * string "Fail".
 */
package org.telvaria.androidclient.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.telvaria.activities_and_fragments.AddParticipants_Group;
import org.telvaria.activities_and_fragments.DeleteParticipants_Group;
import org.telvaria.activities_and_fragments.GroupCreateActivity;
import org.telvaria.activities_and_fragments.GroupDetailActivity;
import org.telvaria.activities_and_fragments.ProfileScreen;
import org.telvaria.androidclient.telvariaApplication;

public class HTTPPOST_GROUP extends AsyncTask<String, String, String> {
	HttpResponse response;
	String responseString;
	private AddParticipants_Group addparticipants_group;
	private GroupCreateActivity GroupcreateActivity;
	private DeleteParticipants_Group deleteparticipants_group;
	private GroupDetailActivity groupdetailactivity;
	ProfileScreen profileSreenactivity;
	/**
	 * Inputs set by the constructors; which of them are filled depends on the request key.
	 */
	String groupAdminJID, groupJid, groupName, groupphoto, grouppic_url,
			lastPwd, newPwd;
	String whichActivity = "";
	int statusCode = 0;
	String jid;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;

	/**
	 * The add- and delete-member constructors keep the group JID and read the account JID from the
	 * default preferences, defaulting to "No Val".
	 */
	public HTTPPOST_GROUP(AddParticipants_Group addparticipants_group,
			String groupJid) {
		this.addparticipants_group = addparticipants_group;
		this.groupJid = groupJid;

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.addparticipants_group);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");
	}

	public HTTPPOST_GROUP(DeleteParticipants_Group deleteparticipants_group,
			String groupJid) {
		this.deleteparticipants_group = deleteparticipants_group;
		this.groupJid = groupJid;

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.deleteparticipants_group);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");
	}

	/**
	 * Keeps the name for the create_group body and reads the account JID from preferences.
	 */
	public HTTPPOST_GROUP(GroupCreateActivity GroupcreateActivity,
			String groupName, String groupphoto, String grouppic_url) {
		this.GroupcreateActivity = GroupcreateActivity;
		this.groupName = groupName;
		this.groupphoto = groupphoto;
		this.grouppic_url = grouppic_url;

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.GroupcreateActivity);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");
	}

	/**
	 * Leave-group constructor: the admin JID is sent, with the current account as the member to
	 * remove.
	 */
	public HTTPPOST_GROUP(GroupDetailActivity groupdetailactivity,
			String groupJid, String groupAdminJID) {
		this.groupdetailactivity = groupdetailactivity;
		this.groupJid = groupJid;
		this.groupAdminJID = groupAdminJID;
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.groupdetailactivity);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");
	}

	/**
	 * Rename constructor, used with the key "GroupDetail"; only the group id and the name go into
	 * the body.
	 */
	public HTTPPOST_GROUP(GroupDetailActivity groupdetail, String groupjid,
			String groupname, String groupphoto, String grouppic_url) {
		this.groupdetailactivity = groupdetail;
		this.groupJid = groupjid;
		this.groupName = groupname;
		this.groupphoto = groupphoto;
		this.grouppic_url = grouppic_url;
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.groupdetailactivity);
		editor = sharedPreferences.edit();
		jid = sharedPreferences.getString("account_jabberID", "No Val");

	}

	/**
	 * The password constructor takes the user id directly and does not load preferences.
	 */
	public HTTPPOST_GROUP(ProfileScreen profileSreenactivity, String ID,
			String lastPwd, String newPwd) {
		this.profileSreenactivity = profileSreenactivity;
		this.lastPwd = lastPwd;
		this.newPwd = newPwd;
		this.jid = ID;

	}

	@Override
	protected String doInBackground(String... uri) {

		// An unknown key sends nothing and leaves responseString null.
		whichActivity = uri[0];
		if (whichActivity.equals("GroupCreateActivity")) {
			GetHttpResponseGroup("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/create_group");
		} else if (whichActivity.equals("AddParticipants_Group")) {
			GetHttpResponseGroup("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/add_member");
		} else if (whichActivity.equals("DeleteParticipants_Group")) {
			GetHttpResponseGroup("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/delete_member");
		} else if (whichActivity.equals("GroupDetailActivity")
				|| whichActivity.equals("GroupDetail")) {
			// Both detail keys come from the group detail screen: "GroupDetailActivity" removes
			// the current user through delete_member, and "GroupDetail" renames the group through
			// update_group.
			if (whichActivity.equals("GroupDetailActivity")) {
				GetHttpResponseGroup("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/delete_member");
			} else if (whichActivity.equals("GroupDetail")) {
				GetHttpResponseGroup("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/update_group");
			}
		} else if (whichActivity.equals("RESET_PWD")) {
			GetHttpResponseGroup("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/change_password");
		}

		return responseString;

	}

	/**
	 * Builds the body before connecting, so an exception in AppendData also ends as "Fail" without
	 * any request being sent.
	 */
	private String GetHttpResponseGroup(String URL1) {
		try {
			StringBuilder sb = new StringBuilder();

			byte[] requestData = AppendData(sb).toString()
					.getBytes("UTF-8");

			URL url = new URL(URL1);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// Ten-second connect and read timeouts; hitting either throws and yields "Fail".
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Accept", "application/xml");
			// The body is sent as XML, and an XML reply is requested.
			connection.setRequestProperty("Content-Type", "application/xml");
			OutputStream os = connection.getOutputStream();
			os.write(requestData, 0, requestData.length);
			os.flush();
			os.close();
			// getInputStream throws for HTTP error statuses, which also produces "Fail". Reply
			// lines are joined without line breaks.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			if (reader != null) {
				reader.close();
				responseString = result.toString();
			}

		} catch (Exception e) {
			responseString = "Fail";
		}
		return responseString;
	}

	protected void onPostExecute(String result) {
		if (whichActivity.equals("GroupCreateActivity")) {
			// Passes responseString rather than result; here both hold the same value.
			GroupcreateActivity.HttpResponse(responseString);
		} else if (whichActivity.equals("AddParticipants_Group")) {
			addparticipants_group.HttpResponse(responseString);
		} else if (whichActivity.equals("DeleteParticipants_Group")) {
			deleteparticipants_group.HttpResponse(responseString);
		} else if (whichActivity.equals("GroupDetailActivity")
				|| whichActivity.equals("GroupDetail")) {
			if (whichActivity.equals("GroupDetail")) {
				groupdetailactivity.UpdateGroupDetail(responseString);
			} else if (whichActivity.equals("GroupDetailActivity")) {
				groupdetailactivity.HttpResponse(responseString);
			}
		} else if (whichActivity.equals("RESET_PWD")) {
			// The password-change result goes to UpdatePwdResponse on the profile screen.
			profileSreenactivity.UpdatePwdResponse(responseString);
		}
	}

	/**
	 * Builds a data element for the current key. Free-text values go through escapeXml, while
	 * group names are URL-encoded instead, whose output has no XML special characters: "My Team"
	 * becomes "My+Team".
	 */
	private StringBuilder AppendData(StringBuilder sb) throws UnsupportedEncodingException {

		if (whichActivity.equals("GroupCreateActivity")) {
			try {
				sb.append("<data>");
				sb.append("<creator_jid>" + escapeXml(jid) + "</creator_jid>");
				String enCodedgroupname = URLEncoder.encode(groupName, "UTF-8");
				sb.append("<group_name>" + enCodedgroupname + "</group_name>");

				sb.append("</data>");

			} catch (Exception e) {

				// An error here is only logged. The partly built body, without its closing tag, is
				// still sent.
				e.printStackTrace();
			}
		} else if (whichActivity.equals("AddParticipants_Group")) {

			String memerlist = "";

			// Joins the JIDs from the shared selected_contact list as "a,b,", then the substring
			// drops the last comma to give "a,b". With no contacts selected the substring end is
			// -1 and throws, which GetHttpResponseGroup reports as "Fail".
			for (int i = 0; i < telvariaApplication.selected_contact.size(); i++) {

				memerlist = memerlist
						+ telvariaApplication.selected_contact.get(i).getJid()
						+ ",";
			}
			memerlist = memerlist.substring(0, memerlist.length() - 1);
			sb.append("<data>");
			sb.append("<admin_jid>" + escapeXml(jid) + "</admin_jid>");
			sb.append("<group_id>" + escapeXml(groupJid) + "</group_id>");
			sb.append("<members>" + escapeXml(memerlist) + "</members>");
			sb.append("</data>");

		} else if (whichActivity.equals("DeleteParticipants_Group")) {
			String memerlist = "";
			// Builds the same member list as the add case, but the admin here is the logged-in
			// username from Utils, not the stored account JID.
			for (int i = 0; i < telvariaApplication.selected_contact.size(); i++) {

				memerlist = memerlist
						+ telvariaApplication.selected_contact.get(i).getJid()
						+ ",";
			}
			memerlist = memerlist.substring(0, memerlist.length() - 1);
			sb.append("<data>");
			sb.append("<admin_jid>"
					+ escapeXml(Utils.getLoggedIn_Username(deleteparticipants_group))
					+ "</admin_jid>");
			sb.append("<group_id>" + escapeXml(groupJid) + "</group_id>");
			sb.append("<members>" + escapeXml(memerlist) + "</members>");
			sb.append("</data>");

		} else if (whichActivity.equals("GroupDetailActivity")) {

			// Leave request: the current account is the only member listed.
			sb.append("<data>");
			sb.append("<admin_jid>" + escapeXml(groupAdminJID) + "</admin_jid>");
			sb.append("<group_id>" + escapeXml(groupJid) + "</group_id>");
			sb.append("<members>" + escapeXml(jid) + "</members>");
			sb.append("</data>");

		} else if (whichActivity.equals("GroupDetail")) {

			sb.append("<data>");
			sb.append("<group_id>" + escapeXml(groupJid) + "</group_id>");
			sb.append("<group_name>" + URLEncoder.encode(groupName, "UTF-8") + "</group_name>");
			sb.append("</data>");

		} else if (whichActivity.equals("RESET_PWD")) {

			// Sends the user id and both passwords, each one escaped.
			sb.append("<data>");
			sb.append("<userid>" + escapeXml(jid) + "</userid>");
			sb.append("<prev_password>" + escapeXml(lastPwd) + "</prev_password>");
			sb.append("<new_password>" + escapeXml(newPwd) + "</new_password>");
			sb.append("</data>");

		}

		return sb;
	}

	/**
	 * Replaces the five XML special characters with entities, so a<b&c becomes a&lt;b&amp;c. A
	 * null value becomes the literal text "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

}
