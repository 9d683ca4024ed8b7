/*
 * Shows one group's name and members from RoomProvider and lets the user rename the group, leave
 * it, or open the add and delete member screens. onResume reloads the name and member list every
 * time the screen comes back, so changes made on the member screens appear on return. Rename and
 * leave each show a progress dialog and start an HTTPPOST_GROUP request. The answers arrive in
 * UpdateGroupDetail and HttpResponse, which close the dialog and, only on an OK reply, update or
 * delete the local row. newName must keep its value from the rename click until UpdateGroupDetail
 * writes it.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvaria.R;
import com.telvaria.ui.SipHome;

import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.util.HTTPPOST_GROUP;
import org.telvaria.androidclient.util.Utils;

/**
 * One group's details (extra GROUPJID): rename it (update_group), leave it (delete_member with
 * the own jid) and open the screens that add or delete members.
 */
public class GroupDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * groupAdminJID is filled in onResume from the room row. It stays null when no row matches,
	 * and it is what the leave request receives.
	 */
	private String groupJid, groupAdminJID, newName;
	private EditText group_name;
	private TextView group_members;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail);
		groupJid = getIntent().getStringExtra("GROUPJID");
		group_name = (EditText) findViewById(R.id.group_name);
		group_members = (TextView) findViewById(R.id.group_members);
		findViewById(R.id.btn_rename_group).setOnClickListener(this);
		findViewById(R.id.btn_add_participants).setOnClickListener(this);
		findViewById(R.id.btn_delete_participants).setOnClickListener(this);
		findViewById(R.id.btn_leave_group).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		group_name.setText(Utils.getGroupName(groupJid, this));
		String names = "";
		Cursor cursor = getContentResolver().query(RoomProvider.CONTENT_URI,
				new String[] { "members", "admin_jid" }, "group_jid=?", new String[] { groupJid }, null);
		// If several rows share the group jid, the last one supplies both the admin and the
		// members.
		if (cursor.moveToLast()) {
			groupAdminJID = cursor.getString(cursor.getColumnIndex("admin_jid"));
			// members is a comma-separated list, and empty pieces are skipped. For example
			// "111@h,222@h," yields two names joined as "Ann, Bob".
			for (String member : cursor.getString(cursor.getColumnIndex("members")).split(",")) {
				if (member.length() != 0) {
					names = names + (names.length() == 0 ? "" : ", ") + Utils.getContactName(member, this);
				}
			}
		}
		cursor.close();
		group_members.setText(names);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rename_group:
			// Trimming makes a name of only spaces count as empty, so it shows the field error and
			// sends nothing.
			newName = group_name.getText().toString().trim();
			if (newName.length() == 0) {
				group_name.setError(getString(R.string.group_name_empty));
				return;
			}
			ShowDialog();
			new HTTPPOST_GROUP(this, groupJid, newName, "", "").execute("GroupDetail");
			break;
		case R.id.btn_add_participants:
			startActivity(new Intent(this, AddParticipants_Group.class).putExtra("GROUPJID", groupJid));
			break;
		case R.id.btn_delete_participants:
			startActivity(new Intent(this, DeleteParticipants_Group.class).putExtra("GROUPJID", groupJid));
			break;
		case R.id.btn_leave_group:
			ShowDialog();
			new HTTPPOST_GROUP(this, groupJid, groupAdminJID).execute("GroupDetailActivity");
			break;
		}
	}

	/** Answer to leaving the group. */
	public void HttpResponse(String Responce) {
		// The dialog is dismissed before the check, so it closes on failure as well.
		HideProgressDialog();
		// Success needs the literal OK element in the body. A null answer is treated as a failure.
		if (Responce != null && Responce.contains("<response>OK</response>")) {
			getContentResolver().delete(RoomProvider.CONTENT_URI, "group_jid=?", new String[] { groupJid });
			Intent intent = new Intent(this, SipHome.class);
			// CLEAR_TOP returns to an existing SipHome instead of stacking a new one, and finish()
			// removes this screen, which now shows a group that is gone.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			GroupCreateActivity.showAlert(this, getString(R.string.group_update_failed));
		}
	}

	/** Answer to the rename. */
	public void UpdateGroupDetail(String Responce) {
		HideProgressDialog();
		if (Responce != null && Responce.contains("<response>OK</response>")) {
			ContentValues values = new ContentValues();
			// This stores newName, captured at click time, rather than the field's current text,
			// so edits made while waiting do not change what is saved.
			values.put("group_name", newName);
			getContentResolver().update(RoomProvider.CONTENT_URI, values, "group_jid = ?", new String[] { groupJid });
			GroupCreateActivity.showAlert(this, getString(R.string.group_renamed));
		} else {
			GroupCreateActivity.showAlert(this, getString(R.string.group_update_failed));
		}
	}

	protected void ShowDialog() {
		// The dialog is kept in a field so HideProgressDialog can dismiss it from either answer.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.waitdialogtxt), true);
	}

	public void HideProgressDialog() {
		// The null check and reset make a second hide call harmless.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
