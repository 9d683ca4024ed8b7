/*
 * Runs a chain of requests, each started from the previous answer. HTTPPOST_GROUP creates the
 * group, HttpResponse asks for the user's groups, getGroupID picks the new one and asks for its
 * details, and getGroupInfo stores them. groupName and groupJid carry the typed name and the found
 * id between the steps, and jid is read once in onCreate. A failure at any step shows an alert and
 * stops the chain, leaving the screen open.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.mobilinkui.generics.HTTPGET;
import com.telvaria.R;
import com.telvaria.utils.XMLParser_;

import java.net.URLDecoder;

import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.util.HTTPPOST_GROUP;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * New group: the name goes to create_group; the new group's id and details are then read back
 * from group_details, the group is stored in RoomProvider and AddParticipants_Group opens on it
 * so that the members are chosen.
 */
public class GroupCreateActivity extends Activity implements View.OnClickListener {

	private EditText group_name;
	private Button btn_create;
	private ProgressDialog progressDialog;
	private String groupName, groupJid;
	/**
	 * When no account is stored this holds "No Val", and the requests and the admin match then use
	 * that text.
	 */
	private String jid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_create);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		jid = sharedPreferences.getString("account_jabberID", "No Val");
		group_name = (EditText) findViewById(R.id.group_name);
		btn_create = (Button) findViewById(R.id.btn_create_group);
		btn_create.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The name is read once per tap, and later steps compare against this trimmed value.
		groupName = group_name.getText().toString().trim();
		if (groupName.length() == 0) {
			group_name.setError(getString(R.string.group_name_empty));
			return;
		}
		// The progress dialog covers only the create request, and HttpResponse dismisses it before
		// the follow-up requests.
		ShowDialog();
		new HTTPPOST_GROUP(this, groupName, "", "").execute("GroupCreateActivity");
	}

	public void HttpResponse(String Responce) {
		HideProgressDialog();
		// Success is a substring test: a null answer fails, and any answer containing that element
		// passes.
		if (Responce != null && Responce.contains("<response>OK</response>")) {
			new HTTPGET(this, this, "username=" + jid).execute("GetGroupID");
		} else {
			showAlert(this, getString(R.string.group_create_failed));
		}
	}

	/**
	 * Takes the newest group of the list that this user administers under the typed name.
	 */
	public void getGroupID(String result) {
		// Cleared first, so a failed lookup keeps no id from an earlier run.
		groupJid = null;
		Element e = findGroup(result, null);
		if (e != null) {
			// The id is lower-cased here, so getGroupInfo, which matches ignoring case, stores
			// this lower-case form.
			groupJid = new XMLParser_().getValue(e, "group_id").toLowerCase();
			new HTTPGET(this, this, "username=" + jid + "&group_id=" + groupJid).execute("GetGroupInfo");
		} else {
			showAlert(this, getString(R.string.group_create_failed));
		}
	}

	/**
	 * Stores the new group's row as GroupSyncAsyncTask does, then opens the member choice.
	 */
	public void getGroupInfo(String result) {
		Element e = findGroup(result, groupJid);
		if (e == null) {
			showAlert(this, getString(R.string.group_create_failed));
			return;
		}
		XMLParser_ parser = new XMLParser_();
		ContentValues values = new ContentValues();
		values.put("group_jid", groupJid);
		values.put("members", parser.getValue(e, "group_members"));
		values.put("admin_jid", parser.getValue(e, "group_admin"));
		values.put("group_name", groupName);
		values.put("creation_date", parser.getValue(e, "creation_date"));
		values.put("group_pic", "");
		// Delete then insert replaces any earlier row for this group, so repeating the flow leaves
		// one row.
		getContentResolver().delete(RoomProvider.CONTENT_URI, "group_jid=?", new String[] { groupJid });
		getContentResolver().insert(RoomProvider.CONTENT_URI, values);

		Intent intent = new Intent(this, AddParticipants_Group.class);
		intent.putExtra("GROUPJID", groupJid);
		startActivity(intent);
		finish();
	}

	/**
	 * With an id, the group holding it; else the last group named groupName whose admin is this
	 * user. Null when there is none or the answer does not parse.
	 */
	private Element findGroup(String xml, String id) {
		Element found = null;
		try {
			XMLParser_ parser = new XMLParser_();
			NodeList nl = parser.getDomElement(xml).getElementsByTagName("group");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				// The loop keeps going after a match, so the later of two matching groups in the
				// answer is the one returned.
				if (id != null) {
					if (parser.getValue(e, "group_id").equalsIgnoreCase(id)) {
						found = e;
					}
				} else if (parser.getValue(e, "group_admin").equals(jid)
						&& URLDecoder.decode(parser.getValue(e, "group_display_name"), "UTF-8").equals(groupName)) {
					found = e;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return found;
	}

	protected void ShowDialog() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.waitdialogtxt), true);
	}

	public void HideProgressDialog() {
		// The null check and the reset make a second call do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/** A message with an OK button; the group screens' answer to a failed or finished request. */
	static void showAlert(Activity activity, String msgValidation) {
		new AlertDialog.Builder(activity).setMessage(msgValidation).setCancelable(false)
				.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Because the dialog is not cancelable, this button is the only way to
						// close it.
						dialog.cancel();
					}
				}).show();
	}
}
