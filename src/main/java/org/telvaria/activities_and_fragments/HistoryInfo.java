/*
 * Shows the details of one call-history entry passed in through intent extras, and offers call
 * back, chat and add-to-contacts actions on its number. onCreate reads the extras and strips the
 * SIP markup from the address and the display name. displayHistory then fills the views and hides
 * the rows that do not apply. The SIP service is bound in onResume and its proxy is kept in
 * service, which placeCall needs; until the binding connects, a call-back tap does nothing.
 * sipUri_without_refix holds the cleaned number that every click handler reads.
 */
package org.telvaria.activities_and_fragments;

import org.telvaria.androidclient.telvariaApplication;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipProfile;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.CallHandlerPlugin;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.util.Utils;

/**
 * Registered as the click listener for the dialBack, chat and addToContacts buttons; onClick tells
 * them apart by view id.
 */
public class HistoryInfo extends FragmentActivity implements
		View.OnClickListener {
	private static final String THIS_FILE = "telvaria.HistoryInfo";
	/**
	 * Columns read for each active account in placeCall; each row is turned into a SipProfile.
	 */
	private static final String [] ACC_PROJECTION = new String [] {
		"id",
		"display_name", 
		"wizard"
	};
	private String callPictureUri;
	private String callType;
	private String callDisplayName;
	private ImageView dialBack;
	private ImageView chat;
	private ImageView addToContacts;
	private TextView callDirection;
	private TextView contactName;
	private TextView contactAddress;
	private TextView time;
	private TextView date;
	private String sipUri;
	/**
	 * Starts as a copy of sipUri and is then cleaned in onCreate; the dialBack branch of onClick
	 * rewrites this field in place, so a second tap starts from the value left by the first.
	 */
	private String sipUri_without_refix;

	
	ImageView applogo;
	ImageView backbtn;
	
	TextView tv_callType, tv_callStatus, tv_callDate, tv_callTime, tv_callDuration;
	
	private ImageView contactPicture;
	
	private ISipService service;
	/**
	 * The callbacks arrive some time after bindService returns, so service is null until then and
	 * again after a disconnect.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);
		}
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		
		// getExtras() must return a non-null bundle, and SipUri must be present because its value
		// is cleaned with replace below; a missing CallDuration reads as 0.
		sipUri = getIntent().getExtras().getString("SipUri");
		callDisplayName = getIntent().getExtras().getString("DisplayName");
		callPictureUri = getIntent().getExtras().getString("PictureUri");
		callType = getIntent().getExtras().getString("CallType");
	    int callDuration = getIntent().getExtras().getInt("CallDuration");
	    String callTime = getIntent().getExtras().getString("CallTime");
	    String callDate = getIntent().getExtras().getString("CallDate");
	    String callStatus = getIntent().getExtras().getString("CallStatus");
	    sipUri_without_refix = sipUri;
		setContentView(R.layout.history_detail);

		connectiondetector = new ConnectionDetector(HistoryInfo.this);
		
		dialBack = (ImageView) findViewById(R.id.dialBack);
		dialBack.setOnClickListener(this);
		
		chat = (ImageView) findViewById(R.id.chat);
		chat.setOnClickListener(this);
		if(getResources().getBoolean(R.bool.disable_chat)) {
            findViewById(R.id.chatRow).setVisibility(View.GONE);
        }
		
		
		addToContacts = (ImageView) findViewById(R.id.addToContacts);
		addToContacts.setOnClickListener(this);
		

		contactPicture = (ImageView) findViewById(R.id.contactPicture);
	
		contactName = (TextView) findViewById(R.id.contactName);
		// Falls back to the username when this resource flag is set, else to the whole address
		if (callDisplayName == null) {
            callDisplayName = getResources().getBoolean(R.bool.only_display_username_if_unknown)
                    ? SipHome.getUsernameFromAddress(sipUri_without_refix) : sipUri_without_refix;
        }
		

		contactAddress = (TextView) findViewById(R.id.contactAddress);
		contactAddress.setVisibility(View.INVISIBLE);
		
		callDirection = (TextView) findViewById(R.id.callDirection);
		
		time = (TextView) findViewById(R.id.time);
		
		date = (TextView) findViewById(R.id.date);

		
		// The "<sip:00011" form is removed before plain "<sip:", or the 00011 would stay in front
		// of the number. For example, "<sip:0001112345@HOST:5060>" becomes "12345". Only the four
		// suffixes listed are removed; any other port or form stays in the text.
		sipUri_without_refix = sipUri_without_refix.replace("<sip:00011","");
		sipUri_without_refix = sipUri_without_refix.replace("<sip:","");
		
		sipUri_without_refix = sipUri_without_refix.replace("@" + telvariaApplication.SERVER_HOST + ">","");
		sipUri_without_refix = sipUri_without_refix.replace("@" + telvariaApplication.SERVER_HOST + ":5060>","");
		sipUri_without_refix = sipUri_without_refix.replace("@" + telvariaApplication.SERVER_HOST + ":5070>","");
		sipUri_without_refix = sipUri_without_refix.replace("@" + telvariaApplication.SERVER_HOST + ":5080>","");
		
	
		// Same cleaning as above, applied to the display name, which may itself be the address
		// fallback set above.
		callDisplayName = callDisplayName.replace("<sip:00011","");
		callDisplayName = callDisplayName.replace("<sip:","");
		
		callDisplayName = callDisplayName.replace("@" + telvariaApplication.SERVER_HOST + ">","");
		callDisplayName = callDisplayName.replace("@" + telvariaApplication.SERVER_HOST + ":5060>","");
		callDisplayName = callDisplayName.replace("@" + telvariaApplication.SERVER_HOST + ":5070>","");
		callDisplayName = callDisplayName.replace("@" + telvariaApplication.SERVER_HOST + ":5080>","");
		
		// displayHistory uses only the views found above. The tv_ fields are set below, so
		// initializeAllControls must run before those setText calls.
		displayHistory(callType,callTime,callDate );
		
        initializeAllControls();
		
		setActionForAllComponents();
		
		
		
		tv_callType.setText(callType);
		tv_callStatus.setText(callStatus);
		tv_callDate.setText(callDate);
		tv_callTime.setText(callTime);
		// For example, a duration of 42 is shown as "42 seconds".
		tv_callDuration.setText(callDuration+" "+"seconds");
		
		
	}
	
	public ConnectionDetector connectiondetector;
	
	private void initializeAllControls(){
		
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
		
		tv_callType = (TextView) findViewById(R.id.tv_callType);
		tv_callStatus = (TextView) findViewById(R.id.tv_callStatus);
		tv_callDate = (TextView) findViewById(R.id.tv_callDate);
		tv_callTime = (TextView) findViewById(R.id.tv_callTime);
		tv_callDuration = (TextView) findViewById(R.id.tv_callDuration);
	
	}
	
	private void setActionForAllComponents(){
		
		applogo.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				goBack();
			}
			
		});
		
		
		backbtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				goBack();
			}
			
		});
	}
	
	protected void goBack() {
		finish();
	}
	
	/**
	 * Fills the header views from callDisplayName and the cleaned number, loads the contact
	 * picture, and hides rows by call type. callType must be non-null, because equalsIgnoreCase is
	 * called on it.
	 */
	private void displayHistory(String callType, String callTime, String callDate) {
		contactName.setText((callDisplayName == null) ? sipUri : callDisplayName);
       if(getResources().getBoolean(R.bool.never_display_sip_addresses)) {
            contactAddress.setText(SipHome.getUsernameFromAddress(sipUri_without_refix));
        } else {
            contactAddress.setText(sipUri_without_refix);
        }
		// The picture is looked up by the cleaned number; if decoding the bitmap throws, the trace
		// is printed and the layout's default image stays.
		String picUri = Utils.getContactPic(sipUri_without_refix,this);
		if(picUri != null){			
			try {
				Bitmap my_btmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(picUri));
					
					contactPicture.setImageBitmap(my_btmp);
				
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
				
		}
		// The name from the contacts lookup on the number replaces callDisplayName; the texts set
		// below overwrite the ones set at the start of this method.
		callDisplayName = Utils.getContactNameUsingMobileNumber(callDisplayName,this);
		// numbers may come with the 00011 prefix, so remove it

		String Temp = callDisplayName.replace("00011", "");
		Temp = Temp.replace("%2520", " ");
		Temp = Temp.replace("%20", " ");
		contactName.setText(Temp);
		contactAddress.setText(callDisplayName);
		
		
		Utils.isNumeric(callDisplayName);
		
		
		// The add-contact row stays only when Utils.isNumeric accepts the name, that is, when no
		// contact name replaced the number.
		if(Utils.isNumeric(callDisplayName) == false)
		{
			findViewById(R.id.addContactRow).setVisibility(View.GONE);
			
			
		}
		
		// An outgoing call whose raw address has no 00011 hides the chat row; for other call types
		// the row is hidden only by the disable_chat flag in onCreate.
		if(callType.equalsIgnoreCase("Outgoing")){
			if(sipUri.contains("00011") == false)
			{
				findViewById(R.id.chatRow).setVisibility(View.GONE);
			}
		}
		
		
		
		
		
	       // Known types map to localized strings; any other value is shown as it came in the
	       // extras.
	       if (callType.equals("Missed")) {
               callDirection.setText(getString(R.string.call_state_missed));
           }
	       else if (callType.equals("Incoming")) {
               callDirection.setText(getString(R.string.call_state_incoming));
           }
	       else if (callType.equals("Outgoing")) {
               callDirection.setText(getString(R.string.call_state_outgoing));
           }
	       else {
               callDirection.setText(callType);
           }
		time.setText((callTime == null) ? "" : callTime);
		date.setText(callDate+ " " + callTime);
	}
	
	/**
	 * Shows another entry with the same display-name fallback as onCreate. callType, callTime and
	 * callDate only reach displayHistory; the callType field that onClick reads keeps its old
	 * value.
	 */
	public void changeDisplayedHistory(String sipUri, String displayName, String pictureUri, String callType, String callTime, String callDate) {
		String tmpDisplayName = displayName;
		if (tmpDisplayName == null) {
            tmpDisplayName = getResources().getBoolean(R.bool.only_display_username_if_unknown)
                    ? SipHome.getUsernameFromAddress(sipUri) : sipUri;
        }
		this.sipUri = sipUri;
		callDisplayName = tmpDisplayName;
		this.callPictureUri = pictureUri;
		displayHistory(callType,callTime,callDate);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// BIND_AUTO_CREATE starts the service if it is not already running; the proxy arrives
		// later through connection.
		bindService(new Intent("com.telvaria.service.SipService"), connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(connection);
	}

	private Boolean isInternetPresent = false;
	public void onClick(View v) {
		int id = v.getId();
		
		// The number gets the 00011 prefix unless it already has one. For example, "12345" becomes
		// "0001112345". For an outgoing call whose raw sipUri has no 00011, the prefix is taken
		// out again, giving "12345", and any 00011 still within the first five characters is cut
		// off.
		if (id == R.id.dialBack) {
			Bundle b = new Bundle();
			b.putBoolean("opt_call_video", false);
			if(sipUri_without_refix.contains("00011") == false)
			{
				sipUri_without_refix = "00011" + sipUri_without_refix;
			}
			
			if(callType.equalsIgnoreCase("Outgoing") ){
				if(sipUri.contains("00011") == false)
				{
					sipUri_without_refix = sipUri_without_refix.replace("00011", "");
					
					String temp = sipUri_without_refix;
					
					String sub = temp.substring(0,Math.min(temp.length(), 5));
					if(sub.contains("00011"))
					{
						sipUri_without_refix = temp.substring(5);	
					
					}
				}
				
			}
			
			
			// The network is checked at tap time; with no connection only a dialog is shown and no
			// call is attempted.
			isInternetPresent = connectiondetector.isConnectingToInternet();
			// check for Internet status
			if (isInternetPresent) {
				// Internet Connection is Present
				placeCall(sipUri_without_refix, b);
			} else {
				// Internet connection is not present
				// Ask user to connect to Internet
				SipHome.showDialog(HistoryInfo.this,
						"No Internet Connection",
						"Check Your Internet Connectivity",Boolean.valueOf(false));
			}
			
			
		}else if (id == R.id.chat) {
			
			// The third argument ends up in the chat window's message extra.
			startChatActivity(sipUri_without_refix,callDisplayName,
					"Telvaria");
			
			
		}else if(id == R.id.addToContacts){
			Add_TO_contactlist();
		}
		
	}
	
	
	
	/**
	 * Posts two notifications, one without "+" characters and one with the number as given, before
	 * the service check. The active-account loop keeps the id of the last row. An id of 0 or more
	 * goes to the service. Any negative id other than -1 goes through CallHandlerPlugin. When
	 * there is no active account, the id stays -1 and nothing is dialed; the same happens for an
	 * empty number.
	 */
	public void placeCall(String toCall,Bundle b) {
		SipHome.push_notification(getApplicationContext(),toCall.replace("+", ""));
		SipHome.push_notification(getApplicationContext(),toCall);
		
		if (service != null) {
			
			Long accountToUse = -1L;
			SipProfile acc = null;
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, ACC_PROJECTION, 
					"active=?", new String[] {"1"}, null);
			try {
				if (c != null && c.getCount() > 0) {
					try {
						// Keep the last active account
						 if(c.moveToFirst()) {
							do {
								acc = new SipProfile(c);
								accountToUse = acc.id;	
							
							}while(c.moveToNext());
						}
					}catch(Exception e) {
						Log.e("ContactInfoDetail", "Error on looping over sip profiles", e);
					}
				}
			}finally {
				if(c != null) {
					c.close();
				}
			}

			if(acc != null) {
				accountToUse = acc.id;	
			}
			
			if(!TextUtils.isEmpty(toCall)) {	
				if(accountToUse >= 0) {
					try {
						service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Service can't be called to make the call");
					}
				}
				else if(accountToUse != -1L) {
					// It is a plugin external account, ask the service to make the call
					// We are not able to place the call ourselves cause we have to unlock the remote 
					// plugin
					CallHandlerPlugin ch = new CallHandlerPlugin(this);
					ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
						@Override
						public void onLoad(CallHandlerPlugin ch) {
							placePluginCall(ch);
						}
					});
				}
			}
		}
	}
	
	/**
	 * The number to exclude is registered with the service before the plugin's PendingIntent is
	 * sent, so the exclusion is in place when that call starts. A cancelled intent is only logged.
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			// Retrieve the number to exclude from service and do it
			String nextExclude = ch.getNextExcludeTelNumber();
			if(service != null && nextExclude != null) {
				try {
					service.ignoreNextOutgoingCallFor(nextExclude);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
				}
			}
			
			// Do actual call make
			ch.getIntent().send();
			
		} catch (PendingIntent.CanceledException e) {
			Log.e(THIS_FILE, "Pending intent cancelled", e);
		}
	}
	
	
	/**
	 * Only numbers that Utils.isNumeric accepts open the chat. The data URI uses the number
	 * without 00011 plus "@" and a fixed host, while the JID extra keeps aContact unchanged,
	 * prefix included.
	 */
	private void startChatActivity(String aContact, String aDisplayName,
			String aCurrentUserName) {
		
		if(Utils.isNumeric(aContact))
		{
			Intent nextScreen = new Intent(HistoryInfo.this, ChatWindow.class);
			
			String mozNumber = aContact.replace("00011", "");			
			mozNumber = mozNumber + "@" + "203.0.113.10" ;
			
			Uri chatWindowUri = Uri.parse(mozNumber);
						
			nextScreen.setData(chatWindowUri);
			nextScreen.putExtra(ChatWindow.INTENT_EXTRA_JID, aContact);
			nextScreen.putExtra(ChatWindow.INTENT_EXTRA_USERNAME, aDisplayName);
			nextScreen.putExtra(ChatWindow.INTENT_EXTRA_MESSAGE, aCurrentUserName);
			startActivity(nextScreen);
		}
		else
		{
			
			Toast.makeText(HistoryInfo.this, "Not able to chat with this user", Toast.LENGTH_LONG).show();
			
		}
			
		
		
	}
	
	
	
	/**
	 * Opens the contacts app to create an entry for the number without any 00011. FORCE_CREATE
	 * asks for a new contact rather than showing an existing match.
	 */
	public void Add_TO_contactlist(){
		
		
		Intent contactIntent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",Uri.parse("tel:"+sipUri_without_refix.replace("00011", "")));
		contactIntent.putExtra("com.android.contacts.action.FORCE_CREATE",true);
       
        contactIntent.putExtra("name", "");
		startActivity(contactIntent);
	}
	
	@SuppressLint("SimpleDateFormat")
	private String timestampToHumanDate(String timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(timestamp));
		SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.history_detail_date_format));
		return dateFormat.format(cal.getTime());
	}
	
	
	
	
	
}
