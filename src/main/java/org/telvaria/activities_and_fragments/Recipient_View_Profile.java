/*
 * Shows a recipient's name, number and contact picture from the launching intent's extras, and
 * lets the user call that number through a bound SIP service, open the system contact editor for
 * it, or go back to a chat window. onCreate inflates the layout, wires the click listeners and
 * only then reads the extras in setUI, so mobileWithCountryCode is set before any click can use
 * it. The SIP service is bound in onResume and released in onDestroy. placeCall relies on the
 * binder field that the connection callback fills in, and it does nothing while that field is
 * still null. Leaving by the logo, the back arrow or the back key always starts the chat window
 * for the same number and then finishes this screen.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipProfile;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.CallHandlerPlugin;

import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.util.Utils;

public class Recipient_View_Profile extends Activity{
	
	private static final String THIS_FILE = "telvaria.RecipientViewPRofile";
	private ImageView applogo, backbtn,recipient_contactPicture,recipient_presence;
	private TextView recipient_contactName,recipient_mobile_number;
    Typeface font,fontbold;
    private RelativeLayout recipient_callBackRow,recipient_addContact;
    String recipient_Name,mobileWithCountryCode;
    Boolean addToContact = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Replaces the default uncaught-exception handler for every thread in the process, not
		// only for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.xml_view_recipient_profile);
		// Must be assigned before any click, because the call-row listener checks connectivity
		// through this detector.
		connectiondetector = new ConnectionDetector(this);
		initializeAllControls();                       
		setActionForAllComponents();
		setUI();
	}
	private void setUI() {
		// getExtras() is dereferenced directly, so the launching intent must carry extras. A
		// missing boolean extra reads as false.
		recipient_Name = getIntent().getExtras().getString("recipient_name");
		mobileWithCountryCode = getIntent().getExtras().getString("recipient_mobile");
		addToContact = getIntent().getExtras().getBoolean("recipient_add_to_contact");
		recipient_contactName.setText(recipient_Name);
		recipient_contactName.setSelected(true);		
        // The stored number has no plus sign and one is added only for display; for example,
        // "441234" shows as "+441234".
        recipient_mobile_number.setText("+"+mobileWithCountryCode);
		
        String picUri = Utils.getContactPic(mobileWithCountryCode,this);
		
		// A null picture URI leaves whatever image the layout supplies.
		if(picUri!=null){
			try {
				Bitmap my_btmp = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(picUri));
				recipient_contactPicture.setImageBitmap(my_btmp);
			} catch (Exception e) {
				// A picture that cannot be decoded is only logged, and the layout's image stays.
				e.printStackTrace();
			}
		}
		
		// The add-contact row stays visible only when the name passed in is all digits.
		if(!Utils.isNumeric(recipient_Name))
			recipient_addContact.setVisibility(View.GONE);
		
	}
	private void initializeAllControls()
	{
		applogo=(ImageView)findViewById(R.id.applogo);
		backbtn = (ImageView)findViewById(R.id.backbtn);
		
		recipient_contactPicture = (ImageView)findViewById(R.id.recipient_contactPicture);
		recipient_presence = (ImageView)findViewById(R.id.recipient_presence);
		recipient_contactName = (TextView)findViewById(R.id.recipient_contactName);
		recipient_mobile_number = (TextView)findViewById(R.id.recipient_mobile_number);
		font=Typeface.createFromAsset(getAssets(),"fonts/roundedmedium.otf");
		fontbold=Typeface.createFromAsset(getAssets(),"fonts/gothamroundedbold.otf");
		recipient_contactName.setTypeface(fontbold);
		recipient_mobile_number.setTypeface(font);
		
		recipient_callBackRow = (RelativeLayout)findViewById(R.id.recipient_callBackRow);
		recipient_addContact = (RelativeLayout)findViewById(R.id.recipient_addContact);
	}

	private void setActionForAllComponents()
	{
		recipient_callBackRow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
	        	b.putBoolean("opt_call_video", false);
	        	String CallNumber;
	        	// Adds the "00011" prefix unless it already appears anywhere in the number. For
	        	// example, "441234" becomes "00011441234", while a number that already contains
	        	// "00011" is dialled unchanged.
	        	if(!mobileWithCountryCode.contains("00011"))
	        	{
	        		CallNumber = "00011" + mobileWithCountryCode;
	        	}
	        	else
	        	{
	        		CallNumber = mobileWithCountryCode;
	        	}
	        	// Connectivity is re-checked on every tap, so a lost connection shows the dialog
	        	// instead of attempting the call.
	        	isInternetPresent = connectiondetector.isConnectingToInternet();
                if (isInternetPresent){
                    placeCall(CallNumber, b);                    
                } else {
                    SipHome.showDialog(Recipient_View_Profile.this, "No Internet Connection", "Check Your Internet Connectivity", false);        
                }
				}
        });
		
		recipient_addContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Add_TO_contactlist();
			}
		});
		applogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}	
	
	@Override
	public void onBackPressed() {  
	    super.onBackPressed();  
	    goBack();
	}
	
	protected void goBack() {
		// Every exit path opens the chat for this recipient before finishing, so the user lands in
		// that conversation.
		startChatActivity(mobileWithCountryCode,recipient_Name,"");
		
		this.finish();
		
	}
	private void startChatActivity(String userID,
			String userName, String message) {
		try {
			Intent chatIntent = new Intent(
					this,
					ChatWindow.class);

			// The chat window receives the number twice: as the user part of the data URI, which
			// is joined to a fixed host, and as the JID extra. The balance extra is set to an
			// empty string.
			Uri userNameUri = Uri.parse(userID + "@203.0.113.10");
			chatIntent.setData(userNameUri);
			chatIntent
					.putExtra(
							ChatWindow.INTENT_EXTRA_BALANCE,
							"");
			chatIntent.putExtra(
					ChatWindow.INTENT_EXTRA_JID,
					userID);
			chatIntent.putExtra(
					ChatWindow.INTENT_EXTRA_USERNAME,
					userName);
			startActivity(chatIntent);
		} catch (Exception e) {
			// A failure to launch the chat is only logged; goBack still finishes this activity.
			e.printStackTrace();
		}
		
	}
    /**Intent to add conatact to contact list whose number is recieved**/
	public void Add_TO_contactlist() 
    {
        String phoneNumber = mobileWithCountryCode;
		// Strips the prefix only when it occupies the first five characters. Math.min keeps
		// substring in range for numbers shorter than five. For example, "00011441234" becomes
		// "441234".
		if(phoneNumber.substring(0,Math.min(phoneNumber.length(), 5)).contains("00011")){
			phoneNumber=phoneNumber.substring(5);
		}
    	
        // The tel: URI pre-fills the number, FORCE_CREATE asks the contacts app to open its create
        // form directly, and the name extra is left empty.
        Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + phoneNumber));
        intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);   
        intent.putExtra("name","");
        startActivity(intent);
    }
	 
    /*************Binding service for Sip Service*****************/
    private ISipService service;
    
    /**
     * placeCall reads the binder this callback stores. Resetting it to null on disconnect makes
     * later calls return early.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder arg1) {
            service = ISipService.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };
    private Boolean isInternetPresent = false;
	public ConnectionDetector connectiondetector;
	@Override
    public void onResume() {
        super.onResume();
        
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent("com.telvaria.service.SipService"), connection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        unbindService(connection);
    }
    /**************Making Call ****************/
    private static final String ACC_PROJECTION[] = new String[] {
        "id",
        "display_name",
        "wizard"
    };
    public void placeCall(String call, Bundle b) {
        
    	// The push notification, with any '+' removed, is sent before the service check, so it
    	// goes out even when no call follows.
    	SipHome.push_notification(getApplicationContext(), call.replace("+",""));
    	
        if (service == null) {
            return;
        }

        String toCall = call;

        // Use the last active account found
        Long accountToUse = -1L;
        SipProfile acc = null;
        
    	// Only accounts with active=1 are read. Each row overwrites acc and accountToUse, so the
    	// last active row wins, and -1 remains when none is found.
    	Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, ACC_PROJECTION, "active=?", new String[] {
                "1"
            }, null);
    	try {
    		if (c != null && c.getCount() > 0) {
    			try {
    				if (c.moveToFirst()) {
    					do {
    						acc = new SipProfile(c);
    						accountToUse = acc.id;
    					} while (c.moveToNext());
    				}
    			} catch (Exception e) {
    				Log.e("ContactInfoDetail", "Error on looping over sip profiles", e);
    			}
    		}
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	
        if(acc != null) {
            accountToUse = acc.id;
        }

        // An empty number places nothing. An id of 0 or more goes to the SIP service, any other
        // negative id except -1 goes to a call-handler plugin, and -1 does nothing.
        if(!TextUtils.isEmpty(toCall)) {
            if (accountToUse >= 0) {
                // It is a SIP account, try to make a call with it
                try {
                    service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Service can't be called to make the call");
                }
            }
            else if(accountToUse.longValue() != -1L) {

                // It is a plugged call handler account, try to load the handler
                // and get associated call data to make the call.
                final CallHandlerPlugin ch = new CallHandlerPlugin(this);
                // Loading is asynchronous: the call is placed from onLoad once the plugin's data
                // is ready.
                ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
                    @Override
                    public void onLoad(CallHandlerPlugin ch) {
                        placePluginCall(ch);
                    }
                });
            }
        }
    }
    /*** Place a Call if plugin profile **/
    private void placePluginCall(CallHandlerPlugin ch) {
        try {
            // Ignore next call if any because already have it
            String nextExclude = ch.getNextExcludeTelNumber();
            // This step is skipped when the service is unbound or the plugin reports no number to
            // exclude; the plugin intent is still sent.
            if(service != null && nextExclude != null) {
                try {
                    service.ignoreNextOutgoingCallFor(nextExclude);
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
                }
            }
            // Sending the plugin's PendingIntent starts the call; if the intent has been
            // cancelled, the failure is only logged.
            ch.getIntent().send();
        } catch (PendingIntent.CanceledException e1) {
            Log.e(THIS_FILE, "Pending intent cancelled", e1);
        }
    }
}
