/*
 * Decides at start between sign-in and the tabbed home, then keeps one tab fragment at a time in
 * R.id.tab_content. Tabs are built anew on each switch, and the phone book is read once per
 * creation in a background task whose result goes to SharedAppData.contactList for the contacts
 * tab. The static helpers below hash passwords, format dates and SIP addresses, and show dialogs
 * and the call notification for other screens.
 */
package com.telvaria.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.example.mobilinkui.generics.Registration;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipMessage;
import com.telvaria.model.ContactItem;
import com.telvaria.utils.OnTaskCompleted;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.contacts.SharedAppData;
import com.telvaria.widget.ContactItemInterface;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.telvaria.activities_and_fragments.CallHistoryActivity;
import org.telvaria.activities_and_fragments.ChatHistoryFragment;
import org.telvaria.activities_and_fragments.ContactActivity;
import org.telvaria.activities_and_fragments.NewsFeedsScreen;
import org.telvaria.activities_and_fragments.ProfileScreen;
import org.telvaria.activities_and_fragments.SettingScreen;
import org.telvaria.activities_and_fragments.WebViewScreen;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.telvariaApplication;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The home screen: dialler, contacts, call history, chats, settings and connect tabs. Signed out
 * (every sign-out stores "default" as the login user) it opens Login instead.
 */
public class SipHome extends FragmentActivity implements OnTaskCompleted {
	/** Filled by the sign-up screen for VarificationScreen. */
	public static Registration registration;
	public static String password;

	/**
	 * A tab's position in this array is the number passed to setCurrentTab, and also decides which
	 * button is marked selected.
	 */
	private static final int[] TAB_IDS = { R.id.tab_dialer, R.id.tab_contacts, R.id.tab_history, R.id.tab_chats,
			R.id.tab_settings, R.id.tab_connect };
	private static final int TAB_CONTACTS = 1;
	private static final int TAB_CHATS = 3;

	/**
	 * Read by taskCompletionResult to tell whether the contacts tab is on screen.
	 */
	int currentTab = 0;
	/**
	 * At most one of this and chatsFragment is non-null, because setCurrentTab removes both before
	 * adding the new tab.
	 */
	private Fragment tabFragment;
	private android.app.Fragment chatsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the sign-in check, so SipMessage.obj exists even on the path that opens
		// Login.
		SipMessage.obj = new SipMessage(getApplicationContext());
		PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(this);
		if (prefProviderWrapper.getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default").equals("default")) {
			// signed out: the last user's chat connection ends (and is not made again at start), the
			// SIP account is unregistered, and the next sign-in pings and writes the account anew
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("connstartup", false).commit();
			stopService(new Intent(this, XMPPService.class));
			stopService(new Intent(this, PingService.class));
			sendBroadcast(new Intent("com.telvaria.service.ACTION_OUTGOING_UNREGISTER"));
			startActivity(new Intent(this, Login.class));
			finish();
			// Returns before setContentView, so no tab, service or loader is started for a
			// signed-out user.
			return;
		}
		setContentView(R.layout.sip_home);
		for (int i = 0; i < TAB_IDS.length; i++) {
			// Copied to a final local so each listener keeps its own tab number.
			final int tab = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(tab);
				}
			});
		}
		startService(new Intent(this, InternetConnectivityService.class));
		// Runs off the main thread; its result arrives later through taskCompletionResult, so the
		// contacts tab first shows whatever SharedAppData.contactList held before.
		new ContactLoader().execute();
		setCurrentTab(0);
		if (telvariaApplication.ActiveGroupName.length() > 0) {
			// the participant screens name the group they changed and come home to open its chat
			startActivity(new Intent(this, GroupChatWindow.class).putExtra("GROUPJID", telvariaApplication.ActiveGroupName));
			// Cleared so the group chat opens only once, not on every later creation of this
			// screen.
			telvariaApplication.setActiveGroupName("");
		}
	}

	/**
	 * Shows tab 0 dialler, 1 contacts, 2 call history, 3 chats, 4 settings or 5 connect, made anew.
	 * The chats tab is a platform fragment, the others support fragments.
	 */
	public void setCurrentTab(int tab) {
		currentTab = tab;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (tabFragment != null) {
			// Removed in the same transaction that adds the new tab, so after the commit the two
			// never show together.
			ft.remove(tabFragment);
			tabFragment = null;
		}
		if (chatsFragment != null) {
			// The chats fragment belongs to the platform fragment manager, so it needs its own
			// transaction and cannot be removed through ft.
			getFragmentManager().beginTransaction().remove(chatsFragment).commit();
			chatsFragment = null;
		}
		switch (tab) {
		case 0:
			tabFragment = new NumpadFragment();
			break;
		case TAB_CONTACTS:
			tabFragment = new ContactsFragment();
			break;
		case 2:
			tabFragment = new HistoryFragment();
			break;
		case TAB_CHATS:
			chatsFragment = new ChatHistoryFragment();
			getFragmentManager().beginTransaction().add(R.id.tab_content, chatsFragment).commit();
			break;
		case 4:
			tabFragment = new SettingsFragment();
			break;
		// Tab 5, and any number outside 0 to 4, opens the connect tab.
		default:
			tabFragment = new ConnectFragment();
			break;
		}
		if (tabFragment != null) {
			ft.add(R.id.tab_content, tabFragment);
		}
		// Committed even when only the chats tab was added, so the removal of the old support
		// fragment still takes effect.
		ft.commit();
		for (int i = 0; i < TAB_IDS.length; i++) {
			// Only the chosen button is marked selected; a tab number beyond the array marks none.
			findViewById(TAB_IDS[i]).setSelected(i == tab);
		}
	}

	/** The phone book has been read: the contacts tab shows it from now on. */
	@Override
	public void taskCompletionResult(List<ContactItemInterface> result) {
		SharedAppData.contactList = result;
		if (currentTab == TAB_CONTACTS) {
			// Rebuilt only when the contacts tab is showing; otherwise the new list is used the
			// next time that tab is opened.
			setCurrentTab(TAB_CONTACTS);
		}
	}

	/**
	 * Reads every phone number of the phone book, one ContactItem per contact (one number per
	 * phone type), sorted by name.
	 */
	class ContactLoader extends AsyncTask<Void, Void, List<ContactItemInterface>> {
		@Override
		protected List<ContactItemInterface> doInBackground(Void... params) {
			LinkedHashMap<Long, String[]> people = new LinkedHashMap<Long, String[]>();
			LinkedHashMap<Long, HashMap<Integer, String>> numbers = new LinkedHashMap<Long, HashMap<Integer, String>>();
			Cursor c = getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
							Phone.PHOTO_THUMBNAIL_URI }, null, null, Phone.DISPLAY_NAME + " ASC");
			if (c != null) {
				try {
					while (c.moveToNext()) {
						long id = c.getLong(0);
						// Rows of one contact share CONTACT_ID, and only its first row gives the
						// name, main number and photo; e.g. rows (mobile 111), (home 222), (mobile
						// 333) give the number 111 and the map {mobile: 333, home: 222}.
						if (!people.containsKey(id)) {
							// name, first number, photo
							people.put(id, new String[] { c.getString(1), c.getString(2), c.getString(4) });
							numbers.put(id, new HashMap<Integer, String>());
						}
						// Keyed by phone type, so a later number of the same type replaces an
						// earlier one.
						numbers.get(id).put(c.getInt(3), c.getString(2));
					}
				} finally {
					c.close();
				}
			}
			List<ContactItemInterface> list = new ArrayList<ContactItemInterface>();
			for (Long id : people.keySet()) {
				String[] person = people.get(id);
				// Each photo is decoded here on the background thread, with one stream opened per
				// contact that has a photo.
				list.add(new ContactItem(person[0], person[1], numbers.get(id), loadPhoto(person[2])));
			}
			return list;
		}

		private Bitmap loadPhoto(String uri) {
			if (uri == null) {
				return null;
			}
			try {
				InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
				Bitmap photo = BitmapFactory.decodeStream(in);
				in.close();
				return photo;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<ContactItemInterface> result) {
			// onPostExecute runs on the main thread, which the fragment transaction in
			// taskCompletionResult needs.
			taskCompletionResult(result);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sip_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_profile:
			intent = new Intent(this, ProfileScreen.class);
			break;
		case R.id.menu_settings:
			intent = new Intent(this, SettingScreen.class);
			break;
		case R.id.menu_call_log:
			intent = new Intent(this, CallHistoryActivity.class);
			break;
		case R.id.menu_active_call:
			intent = new Intent(this, ActiveCallActivity.class);
			break;
		case R.id.menu_new_chat:
			intent = new Intent(this, ContactActivity.class);
			intent.putExtra("from", "direct");
			break;
		case R.id.menu_my_account:
			intent = new Intent(this, WebViewScreen.class);
			intent.putExtra("screen_key", "my_acc");
			break;
		case R.id.menu_order_services:
			intent = new Intent(this, WebViewScreen.class);
			intent.putExtra("screen_key", "Order Services");
			break;
		case R.id.menu_club:
			intent = new Intent(this, WebViewScreen.class);
			intent.putExtra("screen_key", "moboclub");
			break;
		case R.id.menu_news:
			intent = new Intent(this, NewsFeedsScreen.class);
			break;
		case R.id.menu_faq:
			intent = new Intent(this, ReadAsset.class);
			break;
		default:
			// Ids not listed here go to the platform handling and start no screen.
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/** Lower-case hex MD5 of the UTF-8 text: the chat and SIP password. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger with sign 1 reads the digest as positive, and %032x pads with zeros, so
			// the result is always 32 hex digits even when the first byte is below 0x10.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// MD5 and UTF-8 are present on every Java platform, so this is not expected to happen;
			// the checked exceptions are wrapped as unchecked ones.
			throw new IllegalStateException(e);
		}
	}

	/** Text of the element's first child, or "". */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		// Only the first child is read: text split over several nodes is not joined, and an
		// element whose first child is another element gives "".
		if (child instanceof CharacterData) {
			return ((CharacterData) child).getData();
		}
		return "";
	}

	/** "dd-MM-yyyy hh:mm AM": the day (as getTodayDateString), then the time. */
	public static String getTimeString(long milliSeconds) {
		// Locale.US fixes the AM/PM marker and the digits, and hh is a 12-hour clock, so 14:05
		// gives 02:05 PM; the device time zone applies.
		return new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(new Date(milliSeconds));
	}

	public static String getTodayDateString() {
		return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
	}

	public static String getYesterdayDateString() {
		Calendar yesterday = Calendar.getInstance();
		// Calendar rolls across month and year ends, so on the first of a month this gives the
		// last day of the month before.
		yesterday.add(Calendar.DATE, -1);
		return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(yesterday.getTime());
	}

	/** The time of day, for rows of today. */
	public static String getDateString(long milliSeconds) {
		return new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(milliSeconds));
	}

	/** The user part of a SIP address: "&lt;sip:123@host:5060&gt;" gives "123". */
	public static String getUsernameFromAddress(String sipUri) {
		String user = sipUri;
		// Text before sip: is dropped, and without sip: the whole input is kept; without an @ the
		// rest stays, e.g. "sip:123" gives "123".
		int start = user.indexOf("sip:");
		if (start != -1) {
			user = user.substring(start + 4);
		}
		int at = user.indexOf('@');
		if (at != -1) {
			user = user.substring(0, at);
		}
		return user.replace("<", "").replace(">", "");
	}

	/** Shows the outgoing call to the number in the status bar. */
	public static void push_notification(Context context, String number) {
		// Uses the fixed id 1, so each new call notification replaces the one before; auto-cancel
		// removes it when it is tapped.
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.applogo)
				.setContentTitle(context.getString(R.string.app_name)).setContentText("Calling " + number)
				.setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
	}

	/** A message with an OK button; cancelable as given. */
	public static void showDialog(Context context, String title, String message, Boolean cancelable) {
		// Built and shown at once, so the context must be able to show a dialog, such as a running
		// activity.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/** As showDialog; uses only the given context. */
	public void showAlertDialog(Context context, String title, String message, Boolean cancelable) {
		showDialog(context, title, message, cancelable);
	}
}
