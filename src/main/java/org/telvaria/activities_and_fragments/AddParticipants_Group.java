/*
 * Lets the user pick contacts to add to an existing group chat and sends that request to the
 * server. onCreate reads the account and group JIDs, loads the group's current member string, and
 * lists the app contacts except the user and existing members; a search box filters that adapter.
 * The add button needs a non-empty telvariaApplication.selected_contact and a network connection,
 * then shows a progress dialog and starts HTTPPOST_GROUP. HttpResponse closes the dialog, notifies
 * members through the bound XMPP service when available, and shows an alert whose OK runs a group
 * sync and opens SipHome. registerXMPPService must run in onCreate before onResume binds.
 */
package org.telvaria.activities_and_fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.example.mobilinkui.generics.ContactItem;
import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.ui.SipHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telvaria.androidclient.AddParticipantsListAdapter;
import org.telvaria.androidclient.chat.XMPPChatServiceAdapter;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.data.RosterProvider;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.IXMPPChatService;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.GroupSyncAsyncTask;
import org.telvaria.androidclient.util.HTTPPOST_GROUP;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.Utils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AddParticipants_Group extends Activity
{

	private LinearLayout btn_addparticipants;
	private ListView ContactList;
	/**
	 * Holds every contact_type '1' row as {name, mobile, jid, sipnumber}, including rows hidden
	 * from the list; getAppContacts refills it.
	 */
	List<String[]> TelvariaContacts = new ArrayList<String[]>();
	private List<ContactItem> list_Contacts = new ArrayList<ContactItem>();
	private AddParticipantsListAdapter ContactListAdapter;
	ImageView applogo, backbtn;
	private SearchView searchView;
	private Intent mServiceIntent;
	private ServiceConnection mServiceConnection;
	private XMPPChatServiceAdapter mServiceAdapter;
	private ProgressDialog progressDialog;
	private String groupJid;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	/**
	 * Comma-separated member JIDs for groupJid as stored in the room table; empty when the group
	 * has no row.
	 */
	private String members_list;
	String mWithJabberID;
	/**
	 * Account JID with the domain suffix removed, so it can be compared with the jid column of
	 * contact rows.
	 */
	String MyJID = "";

	/**
	 * Columns that getAppContacts reads; its query asks for these instead of the shared contact
	 * projection.
	 */
	private static final String[] PROJECTION_FROM = new String[] { "_id", "jid", "name", "mobile", "status_message", "image_uri",
			"sipnumber", "contact_type" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		setContentView(R.layout.add_member);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();

		// Falls back to "No Val" when no account is stored.
		mWithJabberID = sharedPreferences.getString("account_jabberID", "No Val");

		MyJID = sharedPreferences.getString("account_jabberID", null).replace("@203.0.113.10", "");

		// The caller must supply GROUPJID; the member lookup, the request and the broadcast all
		// key on it.
		groupJid = getIntent().getExtras().getString("GROUPJID");

		initAllControl();

		addAllListener();

		// Make the action bar title white
		int resId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no such id, and findViewById can still
		// return null, so both are checked before recoloring.
		if (resId > 0)
		{
			TextView actionBarTextView = (TextView) findViewById(resId);
			if (actionBarTextView != null)
			{
				actionBarTextView.setTextColor(0xFFFFFFFF);
			}
		}

		// Must come before getAppContacts, which splits members_list to hide existing members.
		members_list = getGroupMembers(groupJid);

		list_Contacts = getAppContacts();

		// Search filtering in onCreateOptionsMenu works on this adapter instance.
		ContactListAdapter = new AddParticipantsListAdapter(this, list_Contacts, "AddGroupParticipants");
		ContactList.setAdapter(ContactListAdapter);
		ContactListAdapter.notifyDataSetChanged();

		// Only creates the intent and connection; binding happens in onResume, which relies on
		// these fields being set.
		registerXMPPService();

		applogo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});

		backbtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});

	}

	protected void goBack()
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the binding made in onResume; unbindXMPPService tolerates the case where it
		// never happened.
		unbindXMPPService();

	}

	/**
	 * Collects contact_type '2' rows that are not already in the group and are not the admin
	 * account. The membership test is a substring check on the raw member string, so a jid
	 * contained anywhere in it is also left out.
	 */
	public ArrayList<ContactItem> getContacts()
	{
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();

		String selection = "contact_type='2'";

		Cursor cursor = getContentResolver().query(ContactProvider.CONTENT_URI, PreferenceConstants.CONTACT_QUERY, selection, null, null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
			String status_message = cursor.getString(cursor.getColumnIndex("status_message"));

			String contactype = cursor.getString(cursor.getColumnIndex("contact_type"));

			String image_uri = cursor.getString(cursor.getColumnIndex("image_uri"));

			if (!members_list.contains(jid) && !jid.equals("admin@203.0.113.10"))
			{
				ContactItem item = new ContactItem(jid, name, mobile, status_message, contactype, image_uri);
				list.add(item);
			}

			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Builds the selectable list of contact_type '1' rows, sorted by name, and refills
	 * TelvariaContacts.
	 */
	public ArrayList<ContactItem> getAppContacts()
	{
		// Cleared first so repeated calls do not duplicate rows in TelvariaContacts.
		TelvariaContacts.clear();
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		Cursor cursor = null;
		try
		{
			String selection = "contact_type='1'";

			// Sorted by name, so both the list and TelvariaContacts come out in name order.
			cursor = getContentResolver().query(ContactProvider.CONTENT_URI, PROJECTION_FROM, selection, null, "name");

			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
				String jid = cursor.getString(cursor.getColumnIndex("jid"));
				String sip_number = cursor.getString(cursor.getColumnIndex("sipnumber"));
				String imageuri = cursor.getString(cursor.getColumnIndex("image_uri"));

				ContactItem App_Cont_item = new ContactItem(jid, name, mobile, "", "0", imageuri);

				// Hides the user's own account and anyone already in the group. TelvariaContacts
				// below still receives every row.
				if (!MyJID.equals(jid) && !Arrays.asList(members_list.split(",")).contains(jid + "@203.0.113.10"))
				{
					list.add(App_Cont_item);
				}

				TelvariaContacts.add(new String[] { name, mobile, jid, sip_number });
				cursor.moveToNext();
			}
			// If anything in the loop throws, the catch closes the cursor and the rows gathered so
			// far are returned.
			cursor.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Reads the members column of room rows matching the group JID. With several rows the last one
	 * wins, and with none the result is the empty string.
	 */
	private String getGroupMembers(String groupJid)
	{
		String members = "";
		String selection = "group_jid=?";
		Cursor cursor = getContentResolver().query(RoomProvider.CONTENT_URI, PreferenceConstants.GROUP_QUERY, selection, new String[] { String.valueOf(groupJid) }, null);

		for(int i = 0;i<cursor.getCount();i++)
		{
			cursor.moveToPosition(i);
			members = cursor.getString(cursor.getColumnIndex("members"));
		}
		cursor.close();

		return members;
	}

	/**
	 * Returns each roster entry as {jid, alias, "0"} in alias order, using the jid as alias when
	 * the alias is null or empty.
	 */
	public List<String[]> getRosterContacts()
	{
		List<String[]> list = new ArrayList<String[]>();
		Cursor cursor = getContentResolver().query(RosterProvider.CONTENT_URI, PreferenceConstants.CONTACT_QUERY, null, null, "alias");

		int JIDIdx = cursor.getColumnIndex("jid");
		int aliasIdx = cursor.getColumnIndex("alias");

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			String jid = cursor.getString(JIDIdx);
			String alias = cursor.getString(aliasIdx);

			if (alias == null || alias.length() == 0)
			{
				alias = jid;
			}

			list.add(new String[] { jid, alias, "0" });
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A missing ISLOGIN key counts as logged in.
		Boolean is_logged_in = sharedPreferences.getBoolean("ISLOGIN", true);

		if (is_logged_in)
		{
			try
			{
				bindXMPPService();
				// Reloads type '2' contacts into list_Contacts on every resume; any exception from
				// binding or the query is printed and resume continues.
				list_Contacts = getContacts();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	private void initAllControl()
	{
		btn_addparticipants = (LinearLayout) findViewById(R.id.btn_addparticipants);
		ContactList = (ListView) findViewById(R.id.ContactList);
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.addparticipants_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// Requires the action_search menu item to have a SearchView as its action view.
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(true);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false leaves submit handling to the SearchView's default behaviour.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{

				// Filters on each keystroke, so the list follows the text as it is typed.
				ContactListAdapter.filter(newText);
				return true;
			}
		});

		return true;
	}

	private void addAllListener()
	{

		btn_addparticipants.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An empty selection stops here with an alert, and no request is sent.
				if (telvariaApplication.selected_contact.size() == 0)
				{
					showAlert("", "Please select Group Members.");
				}
				else
				{

					if (Utils.checkInternetConn(getApplicationContext()))
					{
						// Same value as the groupJid field read in onCreate.
						String groupJID = getIntent().getExtras().getString("GROUPJID");
						addParticipants(groupJID);
					}
					else
					{
						Utils.showAlertDialog(AddParticipants_Group.this, getString(R.string.Message), getString(R.string.cheknet));
					}

				}

			}
		});

	}

	/**
	 * Checks connectivity again before posting to the server; any exception while starting is
	 * printed and swallowed.
	 */
	protected void addParticipants(String groupjid)
	{
		try
		{
			boolean Connection = Utils.checkInternetConn(this);
			if (Connection)
			{
				// Shown before the request starts; HttpResponse closes it through
				// HideProgressDialog.
				ShowDialog();
				new HTTPPOST_GROUP(this, groupjid).execute("AddParticipants_Group");

			}
			else
			{
				Utils.showAlertDialog(this, getString(R.string.Message), getString(R.string.cheknet));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void ShowDialog()
	{
		// Kept in a field so HideProgressDialog can close it; indeterminate, with no title.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.waitdialogtxt), true);
	}

	protected void showAlert(String title, String msgValidation)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through OK.
		alt_bld.setMessage(msgValidation).setCancelable(false).setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();

				// Only the success title triggers the follow-up, so an alert with an empty title
				// just closes. HttpResponse passes this same string on success.
				if (title.equals(getApplicationContext().getResources().getString(R.string.success)))
				{
					try
					{
						// Runs the sync, marks the group active, opens SipHome and closes this
						// screen; if any step throws, it is printed and the remaining steps are
						// skipped.
						new GroupSyncAsyncTask(AddParticipants_Group.this).execute("AddParticipants");
						telvariaApplication.setActiveGroupName(groupJid);
						startGroupChatActivity(groupJid);
						finish();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(title);
		try
		{
			// Any exception from show is printed rather than thrown.
			alert.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startGroupChatActivity(String groupID)
	{
		// Opens SipHome with no extras.
		Intent groupchatIntent = new Intent(this, SipHome.class);
		startActivity(groupchatIntent);
	}

	public void HideProgressDialog()
	{
		// The null check and reset turn extra calls into no-ops.
		if (progressDialog != null)
		{

			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private void unbindXMPPService()
	{
		try
		{
			unbindService(mServiceConnection);

		}
		catch (IllegalArgumentException e)
		{
			// service was not bound
		}
	}

	private void bindXMPPService()
	{
		// Uses the intent and connection from registerXMPPService; BIND_AUTO_CREATE starts the
		// service if needed.
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void registerXMPPService()
	{

		mServiceIntent = new Intent(this, XMPPService.class);
		// The intent gets an empty Uri as data and a fixed action string before binding.
		Uri chatURI = Uri.parse("");
		mServiceIntent.setData(chatURI);
		mServiceIntent.setAction("org.whosthat.androidclient.XMPPSERVICE");

		mServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// Wraps the binder through the AIDL stub; until this runs, mServiceAdapter stays
				// null. onServiceDisconnected keeps the last adapter.
				mServiceAdapter = new XMPPChatServiceAdapter(IXMPPChatService.Stub.asInterface(service), "");
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
	}

	/**
	 * Handles the server reply text. It hides the progress dialog, then counts the reply as
	 * success only if it contains the exact success element shown, so any change in the server's
	 * wording leads to the retry alert.
	 */
	public void HttpResponse(String Responce)
	{
		try
		{
			HideProgressDialog();
			if (Responce.contains("<success>Group member addded successfully</success>"))
			{

				// The broadcast address is the group JID, then the BROADCAST constant, then the
				// domain.
				String mBroadcastJID = groupJid + PreferenceConstants.BROADCAST + "203.0.113.10";
				// The body is that address, the group's name and the user's JID with domain,
				// joined by SEPARATOR.
				String mBody = mBroadcastJID + PreferenceConstants.SEPARATOR + Utils.getGroupName(groupJid, getApplicationContext()) + PreferenceConstants.SEPARATOR + Utils.getLoggedIn_UsernamewithDomain(getApplicationContext());
				// The members hear of it only once onServiceConnected has run; the alert shows
				// either way.
				if (mServiceAdapter != null)
				{
					mServiceAdapter.sendGroupRequest(mBroadcastJID, mBody, "13");
				}

				// Passing the success string as the title is what makes OK start the sync in
				// showAlert.
				showAlert(getApplicationContext().getResources().getString(R.string.success), "Group Members has been added successfully");
			}
			else
			{
				showAlert("", "Please try after sometime");
			}
		}
		catch (Exception e)
		{

			// Any exception, such as from a null reply, is printed and no alert appears; the
			// dialog is already hidden if HideProgressDialog ran first.
			e.printStackTrace();
		}

	}

}
