/*
 * Shows the local contacts who belong to one chat group and lets the user send a request to remove
 * the chosen ones. onCreate reads the logged-in jid from the default shared preferences and the
 * group jid from the launching Intent. It loads the group's comma-joined member string from
 * RoomProvider, drops the user's own jid, and filters ContactProvider rows against it to fill the
 * list adapter. The delete button checks the application-wide selection and connectivity, shows a
 * progress dialog and starts HTTPPOST_GROUP. HttpResponse then closes the dialog and shows an
 * alert whose OK button, on success, starts a group sync and opens SipHome.
 */
package org.telvaria.activities_and_fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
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
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.data.RosterProvider;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.util.GroupSyncAsyncTask;
import org.telvaria.androidclient.util.HTTPPOST_GROUP;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.Utils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DeleteParticipants_Group extends Activity {
	private LinearLayout btn_deleteparticipants;
	/**
	 * mWithJabberID is the logged-in user's jid ("No Val" when the preference is missing),
	 * groupJid is the group being edited, and members_list is the group's member jids joined by
	 * commas.
	 */
	private String mWithJabberID, groupJid,members_list;	
	 private SharedPreferences sharedPreferences;
	 private SharedPreferences.Editor editor;
	private SearchView searchView;	
	private AddParticipantsListAdapter ContactListAdapter;
	private ListView ContactList;
	private List<ContactItem> list_Contacts = new ArrayList<ContactItem>();
	ImageView applogo, backbtn;
	private ProgressDialog progressDialog;
	/**
	 * Columns requested from ContactProvider by getContacts; only the jid, name, mobile and
	 * image_uri values end up in a ContactItem.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
		"_id", "jid", "name", "mobile", "status_message", 
		"image_uri", "sipnumber", "contact_type"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs ExceptionHandler as the handler for uncaught exceptions on every thread of the
		// process, replacing the earlier default.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(DeleteParticipants_Group.this));
		setContentView(R.layout.delete_member);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		mWithJabberID	=	sharedPreferences.getString("account_jabberID","No Val");
		Bundle b = getIntent().getExtras();
        // With no extras groupJid stays null, and getGroupMembers then queries for the text "null"
        // through String.valueOf.
        if (b != null) {
            groupJid = b.getString("GROUPJID");           
        }
         
		// initAllControl must run before addAllListener and the adapter setup, because both use
		// the views it looks up.
		initAllControl();
		addAllListener();
		// Looks up the platform action bar title view by resource name; 0 means no such id exists,
		// so the recolouring is skipped.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
		if (titleId > 0) {
			TextView title = (TextView)findViewById(titleId);
			if (title != null) {
				title.setTextColor(0xffffffff);
			}
		}
		members_list = getGroupMembers(groupJid);
		// the logged-in user is not offered for removal
		members_list =  ("," + members_list + ",").replace("," + mWithJabberID + ",", ",");		
		// getContacts reads members_list, so it has to run after the two lines above.
		list_Contacts = getContacts();
		ContactListAdapter=new AddParticipantsListAdapter(DeleteParticipants_Group.this, list_Contacts,"DeleteGroupParticipants");
		ContactList.setAdapter(ContactListAdapter);
		ContactListAdapter.notifyDataSetChanged();
		applogo.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		backbtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				goBack();				
			}
		});
		
	}
	protected void goBack() {
		finish();
	}
	
	/**
	 * Queries contacts with contact_type '1' sorted by name and keeps, in that order, each row
	 * whose jid with the fixed suffix appended is a whole entry of members_list. The result is
	 * empty when the group has no stored members.
	 */
	public ArrayList<ContactItem> getContacts()
	{
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();		
		String where = "contact_type='1'";
		Cursor Names = getContentResolver().query(ContactProvider.CONTENT_URI,PROJECTION_FROM,where,null, "name");
		Names.moveToFirst();		
		while (Names.isAfterLast() == false) 
		{
			String disp_name = Names.getString(Names.getColumnIndex("name"));
			String mobileno = Names.getString(Names.getColumnIndex("mobile"));			
			String jid = Names.getString(Names.getColumnIndex("jid"));
			Names.getString(Names.getColumnIndex("sipnumber"));			
			String imguri =  Names.getString(Names.getColumnIndex("image_uri"));
			// A contact is listed only when its jid is one of the group's comma-joined members.
			if(Arrays.asList(members_list.split(",")).contains(jid + "@203.0.113.10"))
			{
				ContactItem item = new ContactItem(jid, disp_name, mobileno, "", "0",imguri);
				list.add(item);
			}
			
			Names.moveToNext();
		}
		Names.close();
		return list;
	}
	
	/**
	 * Returns the members column of the last matching row, or "" when no row matches; the caller
	 * wraps "" into ",," so no contact is listed.
	 */
	private String getGroupMembers(String groupJID) {
		String members = "";
		String where = "group_jid=?";
		Cursor cc = getContentResolver().query(RoomProvider.CONTENT_URI, PreferenceConstants.GROUP_QUERY, where, new String[]{String.valueOf(groupJID)}, null);
		for (int i = 0; i < cc.getCount(); i++) {
			cc.moveToPosition(i);
			members = cc.getString(cc.getColumnIndex("members"));

		}
		cc.close();
		return members;
	}
	
    /**
     * Reads every roster row sorted by alias and returns {jid, alias, "0"} triples, using the jid
     * as the alias when the alias is null or empty.
     */
    public List<String[]> getRosterContacts()
    {
        List<String[]> entries = new ArrayList<String[]>();

        Cursor Names = getContentResolver().query(RosterProvider.CONTENT_URI,
        		PreferenceConstants.CONTACT_QUERY, null, null, "alias");
        int jidIdx = Names.getColumnIndex("jid");
        int aliasIdx = Names.getColumnIndex("alias");
        Names.moveToFirst();
        while (Names.isAfterLast() == false) {
            String jid = Names.getString(jidIdx);
            String alias = Names.getString(aliasIdx);
            if( (alias == null) || 0 == alias.length() )
                alias = jid;
            String status = "0";
                entries.add(new String[] { jid, alias, status });
            
            Names.moveToNext();
        }
        Names.close();
        return entries;
    }
	
 
    @Override
    protected void onResume(){
    	super.onResume();
    	try{
    		// Re-runs the contact query each time the activity resumes; an exception is printed
    		// and does not end the activity.
    		list_Contacts = getContacts();    		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
	
	private void initAllControl() {
		btn_deleteparticipants = (LinearLayout)findViewById(R.id.btn_deleteparticipants);
		ContactList = (ListView)findViewById(R.id.ContactList);
		applogo =  (ImageView)findViewById(R.id.applogo);
		backbtn =  (ImageView)findViewById(R.id.backbtn);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Every text change is passed to the adapter's filter, so the list narrows as the user
		// types; onQueryTextSubmit returns false and leaves submit handling to the SearchView.
		getMenuInflater().inflate(R.menu.addparticipants_menu, menu);
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(true);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				ContactListAdapter.filter(newText);
				return true;
			}
		});

	return true;
	}
	private void addAllListener() {
		
		btn_deleteparticipants.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The selection is read from telvariaApplication.selected_contact, not from this
				// activity's list.
				if (telvariaApplication.selected_contact.size() == 0) {
					showAlert("", "Please select Group Members.");
				} 
				else {
					// Connectivity is checked here and again inside DeleteParticipants; either
					// failed check shows the same cheknet dialog.
					boolean Connection = Utils.checkInternetConn(getApplicationContext());
					if(Connection)
					{
						DeleteParticipants(groupJid);
						
					} 
					else 
					{
						Utils.Dialog(DeleteParticipants_Group.this,getString(R.string.Message),getString(R.string.cheknet));
					}	
				}
			}
		});
	
		}		
		
	/**
	 * Shows the progress dialog before starting HTTPPOST_GROUP with the "DeleteParticipants_Group"
	 * action; the dialog stays up until HideProgressDialog runs from HttpResponse. Any exception
	 * is printed and leaves the screen as it was.
	 */
	protected void DeleteParticipants(String groupjid) {
		try {
			boolean Connection = Utils.checkInternetConn(DeleteParticipants_Group.this);
			if(Connection)
			{
				ShowDialog();
				new HTTPPOST_GROUP(DeleteParticipants_Group.this,groupjid).execute(new String[]{"DeleteParticipants_Group"});			
			}
			else
			{
				Utils.Dialog(DeleteParticipants_Group.this,getString(R.string.Message),getString(R.string.cheknet));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	protected void ShowDialog()
	 {
			// Indeterminate dialog with an empty title; the reference is kept so
			// HideProgressDialog can close it later.
			progressDialog = ProgressDialog.show(this,"",getString(R.string.waitdialogtxt), true);
	 }
	
	 /**
	  * The title also serves as the outcome flag: the OK handler compares it with the localized
	  * success string, so an empty title gives an alert that only closes. The alert cannot be
	  * cancelled with the back key.
	  */
	 protected void showAlert(String title,String msgValidation) {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
				alt_bld
					.setMessage(msgValidation)
					.setCancelable(false)
					.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
							// a success alert triggers a group resync and returns to the home screen
							if(title.equals(getApplicationContext().getResources().getString(R.string.success)))
							{
								try {
									new GroupSyncAsyncTask(getApplicationContext()).execute(new String[]{"DeletePartticipants"});						
									// Records the group as active before SipHome starts; finish
									// then removes this screen from the back stack.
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
				 try {
					 alert.show();
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
		}
	
	/**
	 * Makes sure the logged-in user is in the group's room row. If rows exist, the user is
	 * prepended to the last row's members unless the string already contains that name, and every
	 * row with this group_jid is updated, admin_jid included. Example: members "b,c" with user "a"
	 * become "a,b,c". Otherwise a row is inserted with the user as admin and only member.
	 */
	private void addGroupParticipantsToDB(String groupjid)
	 {
	    ContentValues cv = new  ContentValues();
	    cv.put("group_jid", groupjid);
	    cv.put("admin_jid", Utils.getLoggedIn_Username(getApplicationContext()));
	    cv.put("members", Utils.getLoggedIn_Username(getApplicationContext()));
	    String where = "group_jid=?";
		Cursor cc = getContentResolver().query(RoomProvider.CONTENT_URI,PreferenceConstants.GROUP_QUERY, where, new String[]{String.valueOf(groupjid)}, null);
		if(cc.getCount() != 0)
		{
			String Members = "";
			for (int i = 0; i < cc.getCount(); i++) 
			{
				cc.moveToPosition(i);
				Members = cc.getString(cc.getColumnIndex("members"));
			}
			if(!Members.contains(cv.get("members").toString()))
				Members = cv.get("members").toString()+","+Members;
			cv.put("members",Members);
			getContentResolver().update(RoomProvider.CONTENT_URI, cv, "group_jid = ?", new String[]{groupjid});
		}
		else
		{
			getContentResolver().insert(RoomProvider.CONTENT_URI, cv);
		}
	 }
	 
	 private void startGroupChatActivity(String groupID) {
			// Opens SipHome with a plain Intent that carries no extras.
			Intent groupchatIntent = new Intent(DeleteParticipants_Group.this, SipHome.class);
			startActivity(groupchatIntent);
		}
		
		 /**
		  * Closes the dialog and clears the field; the null check makes repeated calls do nothing.
		  */
		 public void HideProgressDialog()
		 {
			if(progressDialog != null) {
						progressDialog.hide();
						progressDialog.dismiss();
						progressDialog.cancel();
						progressDialog = null;
				}
				
		  }
		 
		/**
		 * Success is detected by the substring "<response>OK</response>" anywhere in the reply;
		 * any other text, including an empty one, shows the retry alert. A null reply throws
		 * inside the try after the dialog has already been hidden, and the exception is only
		 * printed.
		 */
		public void HttpResponse(String Responce)
		{
			try {
				HideProgressDialog();
				if(Responce.contains("<response>OK</response>"))
				{
					showAlert(getApplicationContext().getResources().getString(R.string.success),"Members delete successfully");
				}
				else
					showAlert("","Please try again");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

}
