/*
 * Shows one contact's name, rounded photo and labelled phone numbers, and lets the user pick a
 * number for another screen to use. onCreate reads a type-to-number map and a name from the
 * launching intent, looks the contact up in SharedAppData.contactList, and turns each number into
 * a row labelled by its phone type. Tapping a row cleans up the number, stores it with a flag in
 * preferences and finishes. onResume binds the SIP service, and the ServiceConnection keeps its
 * interface in service, which the call-placing helpers check before dialling.
 */
package com.telvaria.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipProfile;
import com.telvaria.model.RoundedCornersDrawable;
import com.telvaria.utils.CallHandlerPlugin;
import com.telvaria.utils.Log;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.contacts.ContactDetailAdapter;
import com.telvaria.utils.contacts.SharedAppData;
import com.telvaria.widget.ContactItemInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDetailActivity extends Activity {

	/**
	 * Columns read from SipProfile.ACCOUNT_URI when choosing an account in placeCallWithOption;
	 * SipProfile is built from a cursor over them.
	 */
	private static final String[] ACC_PROJECTION = new String[] { 
		"id", 
		"display_name", 
		"wizard",
	};

	ListView listView;
	/**
	 * Rows take the form 'Type: number', and the click handler splits on ': ' to get the number
	 * back, so the label format and that parsing must stay in step.
	 */
	List<String> rowItems;
	/**
	 * Set and cleared only by the connection callbacks, so it is null until the bind made in
	 * onResume completes, and again after the service disconnects.
	 */
	private ISipService service;
	private PreferencesProviderWrapper prefProviderWrapper;
	Button btn_call,btn_rejoinder;


	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.contact_detail);

		prefProviderWrapper = new PreferencesProviderWrapper(this);

		Intent intent = getIntent();
		// Unchecked cast: the launching intent must put a HashMap<Integer, String> under
		// numberlist, because the loop below iterates it without a null check.
		HashMap<Integer, String> numberList = (HashMap<Integer, String>) intent.getSerializableExtra("numberlist");
		String name = intent.getExtras().getString("name");
		// getContact returns null when no shared contact has exactly this name, and item is
		// dereferenced further down, so the name must match an entry.
		ContactItemInterface item = getContact(name);

		rowItems = new ArrayList<String>();
		// Example: key TYPE_MOBILE with value '+1 555' becomes 'Mobile: +1 555', and any type
		// other than home, mobile or work is labelled Other. HashMap iteration order sets the row
		// order.
		for (Map.Entry<Integer, String> entry : numberList.entrySet())
			switch (entry.getKey()) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				rowItems.add("Home: " + entry.getValue());
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				rowItems.add("Mobile: " + entry.getValue());
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				rowItems.add("Work: " + entry.getValue());
				break;
			default:
				rowItems.add("Other: " + entry.getValue());
				break;
			}

		listView = (ListView) findViewById(R.id.list_numbers);

		ContactDetailAdapter adapter = new ContactDetailAdapter(this, R.layout.contactdetail_list_item,
				rowItems);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Example: 'Work: 00 12 345' splits into 'Work' and '00 12 345'; removing the
				// spaces gives '0012345', and dropping the leading 00 leaves '12345'.
				String alertMsg[] = rowItems.get(position).split(": ");
				String numberToCall1 = alertMsg[1].replace(" ", "");
				if (numberToCall1.startsWith("00"))
					numberToCall1 = numberToCall1.substring(2);
				// Hand the chosen number back to the caller screen and close
				prefProviderWrapper.setPreferenceBooleanValue(SipManager.FROM_CONTACT_DETAIL_ACTIVITY, true);
				prefProviderWrapper.setPreferenceStringValue(SipManager.CALL_HISTORY_NUMBER_TO_CALL, numberToCall1);
				finish();
			}
		});

		TextView contact_name = (TextView) findViewById(R.id.contact_name);

		contact_name.setText(item.getItemForIndex());

		ImageView contact_pic = (ImageView) findViewById(R.id.contact_pic);

		RoundedCornersDrawable drawable = new RoundedCornersDrawable(getResources(), item.getImageForIndex());

		contact_pic.setImageDrawable(drawable);
	}

	public void onResume() {
		super.onResume();

		// Binds through an implicit action intent; BIND_AUTO_CREATE creates the service if it is
		// not already running.
		bindService(new Intent("com.telvaria.service.SipService"), connection, Context.BIND_AUTO_CREATE);

	}

	public void onDestroy() {
		try {
			// unbindService throws when no binding is registered, so the failure is only logged
			// and destruction carries on.
			unbindService(connection);
		} catch (Exception e) {
			Log.w("ContactInfoDetail", "Unable to un bind", e);
		}
		super.onDestroy();
	}

	/**
	 * Linear scan that compares each item's display text by exact, case-sensitive equality and
	 * returns the first match.
	 */
	private ContactItemInterface getContact(String name) {

		for (int i = 0; i < SharedAppData.contactList.size(); i++) {
			if (SharedAppData.contactList.get(i).getItemForIndex().equals(name)) {
				return SharedAppData.contactList.get(i);

			}
		}
		return null;
	}
	
	
	/**
	 * Picks an account id from the active rows of the accounts provider, then asks the bound
	 * service to dial. It does nothing when service is null or the number is empty.
	 */
	private void placeCallWithOption(String numberTOCall) {
		if (service != null) {
			Long accountToUse = -1L;

			Cursor c = this.getContentResolver().query(SipProfile.ACCOUNT_URI, ACC_PROJECTION,
					"active=?", new String[] { "1" }, null);

			if (c != null) {
				try {
					// Use the last active account
					if (c.getCount() > 0 && c.moveToFirst()) {
						// Every row is read and overwrites accountToUse, so if the rows hold ids 3
						// and then 7, the call uses 7.
						do {
							SipProfile acc = new SipProfile(c);
							accountToUse = acc.id;

						} while (c.moveToNext());
					}
				} catch (Exception e) {
					Log.e("ContactInfoDetail", "Error on looping over sip profiles", e);
				} finally {
					// Closing in finally releases the cursor even when building a SipProfile
					// throws.
					c.close();
				}
			}

			String toCall = numberTOCall;

			// accountToUse stays -1 when no active row was read, and then neither branch below
			// runs.
			if (!toCall.equals("")) {
				if (accountToUse >= 0) {
					// Well cool, we got a sip connection, we can make call
					try {
						String status = "CONNECTED";

						if ((status != null) && (status.equals("CONNECTED"))) {
							// The Long id is narrowed to int for the service call, and no options
							// bundle is passed.
							service.makeCallWithOptions(toCall, accountToUse.intValue(), null);
						} else {
							Toast.makeText(this, "Account not registered ", Toast.LENGTH_SHORT).show();
						}
					} catch (RemoteException e) {
						Log.e("ContactInfoDetail", "Service can't be called to make the call");
					} // End trying to create the call

				} else if (accountToUse != -1L) {
					// Here the account plugged can manage it's own rules to encode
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
	 * If the plugin names a number to exclude and the service is bound, the service is told to
	 * ignore the next outgoing call to it before the plugin's PendingIntent fires. A
	 * RemoteException there is only logged and the intent is still sent; only a cancelled intent
	 * stops the send.
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			String nextExclude = ch.getNextExcludeTelNumber();
			if (service != null && nextExclude != null) {
				try {
					service.ignoreNextOutgoingCallFor(nextExclude);
				} catch (RemoteException e) {
					Log.e("ContactInfoDetail", "Impossible to ignore next outgoing call", e);
				}
			}
			PendingIntent pi = ch.getIntent();
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e("ContactInfoDetail", "Pending intent cancelled", e);
		}
	}

	/**
	 * Replaces a leading plus with the 00 prefix, so '+4420' becomes '004420'; numbers without a
	 * leading plus are returned unchanged.
	 */
	private String updateNumber(String number) {
		if (number.startsWith("+")) {
			number = number.replaceFirst("\\+", "00");
		}
		return number;
	}

}
