/*
 * Shows the contacts stored by ContactProvider in two tabs, either every row or only the rows
 * whose contact_type is '1'. As the user types, it filters the shown tab by a name or number
 * prefix, and each row can start a SIP call or a chat window. Presence is read from RosterProvider
 * into the static RosterMAP, and ListAdapter reads that map for each row to pick an online, away
 * or offline icon. Two content observers re-read the contact lists and the presence map when those
 * providers change. onCreate finds the views, registers the observers and prepares the XMPP
 * connection; onResume rebuilds the tab, binds the SIP and XMPP services and installs the search
 * watcher; onPause unbinds the XMPP service again. A manual contact sync shows a blocking progress
 * dialog, which ContactSyncResponse closes, or which a one-second timer closes once
 * PreferenceConstants.iscontactSyncRunning is false.
 */
package org.telvaria.activities_and_fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ContactItem;
import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipProfile;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.CallHandlerPlugin;
import com.telvaria.utils.TelvariaContactSyncing;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.telvaria.androidclient.IXMPPRosterCallback;
import org.telvaria.androidclient.XMPPRosterServiceAdapter;
import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RosterProvider;
import org.telvaria.androidclient.data.telvariaConfiguration;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.IXMPPRosterService;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.ConnectionState;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.StatusMode;
import org.telvaria.androidclient.util.Utils;
import org.telvaria.contactsyn.MyContentObserver;

@SuppressLint("NewApi")
public class ContactActivity extends Activity {
	private static final String TAG = "telvaria.MainWindow";

	/**
	 * Static, so it is shared by every instance of the activity; the search watcher clears it
	 * before each filter pass.
	 */
	private static List<String[]> searchResult = new ArrayList<String[]>();
	/**
	 * Maps a JID, in the form Utils.RemoveJid returns, to its status_mode ordinal as a string. It
	 * is static and shared, refilled by getRosterContacts and RosterObserver, and read by
	 * ListAdapter.getView for every app-contact row.
	 */
	public static Map RosterMAP = new HashMap();

	/**
	 * Columns read from ContactProvider by getDeviceContacts and getAppContacts. Both look columns
	 * up by name through getColumnIndex, so the order here does not matter, but a name read there
	 * and missing here makes getColumnIndex return -1.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "jid",
			"name",
			"mobile",
			"status_message",
			"image_uri",
			"sipnumber",
			"contact_type" };

	public static final String[] CONTACT_QUERY = new String[] {
			"name",
			"mobile",
			"jid", "image_uri",
			"status_message",
			"vnd.android.cursor.dir/vnd.chatex.contact" };

	/**
	 * Columns that placeCall requests for the active SIP accounts before building a SipProfile
	 * from each cursor row.
	 */
	private static final String[] ACC_PROJECTION = new String[] { "id",
			"display_name", "wizard" };

	private static final String THIS_FILE = null;
	/**
	 * SQL fragment that keeps roster rows whose status_mode is not the ordinal of
	 * StatusMode.offline. Because it is built from the enum ordinal, reordering StatusMode changes
	 * which stored value it excludes.
	 */
	private static final String OFFLINE_EXCLUSION = "status_mode != "
			+ StatusMode.offline.ordinal();

	/**
	 * Correlated subquery that counts the non-offline roster rows in the same roster_group as the
	 * outer row. It only works inside a query whose outer table is aliased main_result.
	 */
	private static final String countAvailableMembers = "SELECT COUNT() FROM roster"
			+ " inner_query WHERE inner_query.roster_group = main_result.roster_group"
			+ " AND inner_query." + OFFLINE_EXCLUSION;

	/**
	 * Roster columns read by getRosterContacts and RosterObserver; of these, both use only jid and
	 * status_mode.
	 */
	private static final String[] ROSTER_QUERY = new String[] {
			"_id", "jid",
			"alias", "status_mode",
			"status_message", };

	public Animation animRotate;
	private ProgressDialog progressDialog;

	public ConnectionDetector connectiondetector;
	/**
	 * Comes from the "from" extra of the launching intent. onCreate calls getString on the extras
	 * without a null check, so the activity must be started with extras.
	 */
	String act_from;
	String IsContactRead, REGISTERUSERNAME;
	/**
	 * Dev_Cont and App_Cont back the two tabs; Search_Cont is replaced by a new list on every
	 * keystroke and receives the prefix matches.
	 */
	ArrayList<ContactItem> Dev_Cont, App_Cont, Search_Cont;
	ArrayList<Long> contactFilter;

	private telvariaConfiguration mConfig;

	TextView statustext, add_contacts;
	ImageView applogo;
	ImageView backbtn;
	ImageView online_notificator;
	Typeface font, fontbold;
	public Context context;
	Context context1;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	String requestid, CHATEXID, USINGNUMBER;
	ImageButton dialer_btn, setting_btn;
	private Intent xmppServiceIntent;
	private ServiceConnection xmppServiceConnection;
	private XMPPRosterServiceAdapter serviceAdapter;
	private IXMPPRosterCallback.Stub rosterCallback;
	Dialog dialog;
	/**
	 * index holds the first visible list position; onPause saves it and the app-contact branch of
	 * onResume restores it with setSelection.
	 */
	int finalHeight, finalWidth, index = 0;
	/**
	 * Created while the activity is being built on the main thread, so the runnables posted here
	 * and the callbacks of both content observers run on the main thread.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Field initialisers run in textual order, so mainHandler above is already set when the
	 * observer constructors pass it to ContentObserver.
	 */
	private ContentObserver mRosterObserver = new RosterObserver();
	private ContentObserver mContactObserver = new ContactObserver();
	TextView btn_DeviceContact, btn_MoboContact;
	EditText ed_search;
	ListView listView;
	String BalanceAmount;
	/**
	 * Raw string rows filled alongside Dev_Cont and App_Cont. A tab click re-reads the provider
	 * only while the matching list is empty, and the sync completion paths clear both lists to
	 * force that re-read.
	 */
	List<String[]> DeviceContacts = new ArrayList<String[]>();
	List<String[]> TelvariaContacts = new ArrayList<String[]>();
	/**
	 * The adapter currently bound to listView; both observers call notifyDataSetChanged on it.
	 */
	private ListAdapter madapter = null;
	RelativeLayout refesh_contacts;

	/**
	 * Position of the row whose call button was last used; onResume scrolls back to it after a
	 * call.
	 */
	int Listshowpos = 0;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, getString(R.string.build_version));
		mConfig = telvariaApplication.getConfig(this);
		// Sets the process-wide default handler, so any thread without its own handler reports
		// uncaught exceptions to ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		super.onCreate(savedInstanceState);
		// permitAll turns off StrictMode checks on this thread. The provider queries and the
		// MediaStore bitmap decoding in getView all run on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		contactFilter = new ArrayList<Long>();
		Dev_Cont = new ArrayList<ContactItem>();
		App_Cont = new ArrayList<ContactItem>();

		Thread
				.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.contact_list_screen);

		Bundle from = getIntent().getExtras();
		act_from = from.getString("from");

		context = this;
		font = Typeface.createFromAsset(getAssets(),
				"fonts/roundedmedium.otf");
		fontbold = Typeface.createFromAsset(getAssets(),
				"fonts/gothamroundedbold.otf");
		context1 = this;
		ed_search = (EditText)findViewById(R.id.number);
		listView = (ListView) findViewById(R.id.listView);
		add_contacts = (TextView) findViewById(R.id.add_contacts);
		btn_DeviceContact = (TextView) findViewById(R.id.all_btn);
		btn_MoboContact = (TextView) findViewById(R.id.TH_btn);
		btn_DeviceContact.setTypeface(fontbold);
		btn_MoboContact.setTypeface(fontbold);
		ed_search.setTypeface(font);
		animRotate = AnimationUtils.loadAnimation(this, R.anim.rotate);

		// notifyForDescendants is true, so a change to any row URI under either provider triggers
		// the observer. Both observers are unregistered in onDestroy.
		getContentResolver().registerContentObserver(
				RosterProvider.CONTENT_URI, true,
				mRosterObserver);

		getContentResolver().registerContentObserver(
				ContactProvider.CONTENT_URI, true, mContactObserver);

		connectiondetector = new ConnectionDetector(getApplicationContext());

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		// getString returns null when the preference is absent, and the following replace would
		// then throw, so a stored account JID is a precondition.
		MyJID = sharedPreferences.getString("account_jabberID", null);
		// Strips a fixed host suffix, which lets MyJID be compared with the bare jid values in
		// getAppContacts and ListAdapter.getView.
		MyJID = MyJID.replace("@203.0.113.10", "");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// This only builds the service intent and connection; binding happens in bindXMPPService,
		// called from onResume.
		registerXMPPService();

		// This must run before the XMPP service connects, because onServiceConnected registers
		// rosterCallback. Binding starts only in onResume, so that order holds.
		createUICallback();
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
		refesh_contacts = (RelativeLayout) findViewById(R.id.refesh_contacts);
		refesh_contacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sync starts only when checkNET finds a connected mobile or Wi-Fi network;
				// otherwise checkNET shows an alert. The non-cancelable dialog stays up until
				// HideProgressDialog runs.
				if (checkNET()) {
					ShowDialog();
					new TelvariaContactSyncing(ContactActivity.this).execute("contactactivity");
				}
			}
		});

		applogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});

		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});

		add_contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Add_TO_contactlist();
			}
		});

		btn_DeviceContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the text fires the search watcher if onResume already installed it. An
				// empty search matches every item, because substring(0, 0) is the empty string,
				// and the adapter it binds is then replaced by CreateDeviceContactList.
				ed_search.setText(null);
				btn_DeviceContact
						.setBackgroundResource(R.drawable.contacts_all_default);
				btn_MoboContact
						.setBackgroundResource(R.drawable.contacts_linphone_selected);
				btn_DeviceContact.setTextColor(Color.BLACK);
				btn_MoboContact.setTextColor(Color.WHITE);
				// The if guards only the next statement. Dev_Cont is re-read only on the first
				// visit or after a sync cleared DeviceContacts; otherwise the earlier list is
				// shown again.
				if(DeviceContacts.size() == 0)
				Dev_Cont = getDeviceContacts();
				
				CreateDeviceContactList();
			}
		});
		btn_MoboContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ed_search.setText(null);
				btn_DeviceContact
						.setBackgroundResource(R.drawable.contacts_all_selected);
				btn_MoboContact
						.setBackgroundResource(R.drawable.contacts_linphone_default);
				btn_DeviceContact.setTextColor(Color.WHITE);
				btn_MoboContact.setTextColor(Color.BLACK);
				// Same rule as the device tab: App_Cont is re-read only while TelvariaContacts is
				// empty.
				if(TelvariaContacts.size() == 0)
				App_Cont = getAppContacts();
				CreateTelvariaContactList();
			}
		});

	}

	/**
	 * The dialog is indeterminate and cannot be cancelled by the user. It is kept in
	 * progressDialog so that HideProgressDialog can close it.
	 */
	protected void ShowDialog() {
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.waitcontsyncdialogtxt), true);
		progressDialog.setCancelable(false);
	}

	/**
	 * Does nothing when no dialog is held. Setting the field to null makes a second call a no-op.
	 */
	public void HideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	protected void goBack() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the work of onCreate, onStart and onResume: both provider observers, the
		// AddnewContact receiver and the SIP service binding.
		getContentResolver().unregisterContentObserver(mRosterObserver);
		getContentResolver().unregisterContentObserver(mContactObserver);
		unregisterReceiver(AddnewContact);
		unbindService(connection);

		if (observer == null) {

			observer = new MyContentObserver(this);

			getContentResolver().registerContentObserver(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
					observer);

		}
		if (observer != null) {
			// do not forget to unregister it!
			getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here and restored by onResume through setSelection(index).
		index = listView.getFirstVisiblePosition();
		// The roster callback is unregistered before unbinding, so the service no longer posts
		// connection changes into the paused activity. unbindXMPPService tolerates a connection
		// that is not bound.
		if (serviceAdapter != null) {
			serviceAdapter.unregisterUICallback(rosterCallback);
		}
		unbindXMPPService();
	}

	/**
	 * Fades an image in over 500 ms only the first time its URI is shown in the process.
	 * displayedImages is static and shared by every listener, and the synchronized list guards
	 * access from concurrent callbacks.
	 */
	public static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Filling RosterMAP before the lists are rebuilt lets the rows pick their presence icons
		// from the current roster.
		getRosterContacts(); // the presence the roster holds now
		try {
			HideProgressDialog();
			btn_DeviceContact
					.setBackgroundResource(R.drawable.contacts_all_selected);
			btn_MoboContact
					.setBackgroundResource(R.drawable.contacts_linphone_default);

			btn_DeviceContact.setTextColor(Color.WHITE);
			btn_MoboContact.setTextColor(Color.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is read before the adapter is replaced below, so setSelection(index) in the
		// app-contact branch scrolls back to where the list was.
		index = listView.getFirstVisiblePosition();
		try {
			// placeCall sets Utils.Placecall. When returning from a call, the tab that was showing
			// (Utils.Isdevicecontact) is rebuilt and scrolled to Listshowpos, and the flag is
			// cleared so later resumes take the other branch.
			if(Utils.Placecall){
				Utils.Placecall = false;
			if(Utils.Isdevicecontact){
				btn_DeviceContact
				.setBackgroundResource(R.drawable.contacts_all_default);
		btn_MoboContact
				.setBackgroundResource(R.drawable.contacts_linphone_selected);
		btn_DeviceContact.setTextColor(Color.BLACK);
		btn_MoboContact.setTextColor(Color.WHITE);
		CreateDeviceContactList();
			}else{
				btn_DeviceContact
				.setBackgroundResource(R.drawable.contacts_all_selected);
		btn_MoboContact
				.setBackgroundResource(R.drawable.contacts_linphone_default);
		btn_DeviceContact.setTextColor(Color.WHITE);
		btn_MoboContact.setTextColor(Color.BLACK);
		CreateTelvariaContactList();
			}
		listView.setSelection(Listshowpos);
			}else{
					// While a sync is running the lists are not rebuilt here. The timer polls the
					// flag every second, and the dialog stays up until the flag clears.
					if(PreferenceConstants.iscontactSyncRunning)
					{
						startTimer();
						ShowDialog();
					}
					else{
						App_Cont = getAppContacts();
						CreateTelvariaContactList();
						listView.setSelection(index);
					}
			}
		} catch (Exception e) {}
		super.onResume();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		// Binds by action string; service stays null until onServiceConnected, and placeCall
		// checks it before calling.
		bindService(
				new Intent("com.telvaria.service.SipService"), connection,
				Context.BIND_AUTO_CREATE);
		bindXMPPService();

		// Posting the call makes it run after onResume returns, once the activity is fully
		// resumed.
		mainHandler.post(new Runnable() {
			public void run() {
				handleJabberIntent();
			};
		});
		ed_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2,
					int arg3) {
				// Each change builds a fresh Search_Cont from the tab that is showing
				// (isDeviceContact) and binds a new adapter over it. The type string keeps device
				// rows without presence and message controls.
				Search_Cont = new ArrayList<ContactItem>();
				String searchString = ed_search.getText().toString();

				// A numeric string is matched as a prefix of the mobile number, for example "98"
				// matches "9812..." A non-numeric string is matched as a case-insensitive prefix
				// of the name, for example "an" matches "Anna".
				boolean isnumber = Utils.isNumeric(searchString);
				int textLength = searchString.length();
				searchResult.clear();
				String type = "";
				if (isnumber) {
					if (isDeviceContact) {
						type = "device";
						searchItembynumber(textLength, Dev_Cont, searchString);
					} else {
						type = "appcontact";
						searchItembynumber(textLength, App_Cont, searchString);
					}
				} else {
					if (isDeviceContact) {
						type = "device";
						searchItembyname(textLength, Dev_Cont, searchString);
					} else {
						type = "appcontact";
						searchItembyname(textLength, App_Cont, searchString);
					}
				}

				madapter = new ListAdapter(ContactActivity.this, Search_Cont,
						type, animRotate);
				listView.setAdapter(madapter);
			}
		});
	}

	private Timer timer;
	private TimerTask timerTask;

	/**
	 * The first run comes after 1000 ms and then repeats every 1000 ms. The task only posts to
	 * mainHandler, so the dialog and the lists are touched on the main thread.
	 */
	public void startTimer() {
		timer = new Timer();
		initializeTimerTask();
		timer.schedule(timerTask, 1000, 1000);
	}

	public void stoptimertask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// Once the sync flag clears, the cached rows are dropped so the next tab
						// click re-reads the provider; then the dialog is hidden and the timer is
						// cancelled.
						if(!PreferenceConstants.iscontactSyncRunning){
							DeviceContacts.clear();
							TelvariaContacts.clear();
							HideProgressDialog();
							try {
							stoptimertask();
							} catch (Exception e) {
							}	
						}
					}
				});
			}
		};
	}

	/**
	 * Appends to Search_Cont, so the caller must create that list first. Names shorter than the
	 * search are skipped: with "an", "Anna" matches because substring(0, 2) is "An", while "A" is
	 * skipped because 2 > 1. A null name throws inside the empty catch, which ends the loop and
	 * leaves the items after it unchecked.
	 */
	protected void searchItembyname(int textLength, List<ContactItem> DeviceContacts,
			String searchString) {
		try{
			
			for (int i = 0; i < DeviceContacts.size(); i++) {
				String name = DeviceContacts.get(i).getName();
				if (textLength <= name.length()) {
					if (searchString.equalsIgnoreCase(name.substring(0,
							textLength))) {
						Search_Cont.add(DeviceContacts.get(i));
					}
				}
			}
		}catch (Exception e) {
		}
	}

	/**
	 * Same prefix rule as searchItembyname, applied to getMobile. For example "98" against "9876"
	 * gives substring(0, 2) "98", which matches, and a null mobile ends the loop.
	 */
	protected void searchItembynumber(int textLength,
			List<ContactItem> DeviceContacts, String searchString) {

		try{
			for (int i = 0; i < DeviceContacts.size(); i++) {
				String name = DeviceContacts.get(i).getMobile();
				if (textLength <= name.length()) {
					if (searchString.equalsIgnoreCase(name.substring(0,
							textLength))) {
						Search_Cont.add(DeviceContacts.get(i));
					}
				}
			}
		}catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The receiver matches the action string below and is unregistered in onDestroy.
		IntentFilter intentfilterAddnewcontact = new IntentFilter(
				"com.telvaria.Addnewconatct");
		registerReceiver(AddnewContact, new IntentFilter(
				intentfilterAddnewcontact));
	}

	/**
	 * Only an ACTION_SEND launch shows the choose-contact prompt, both as a toast and as the
	 * title.
	 */
	public void handleSendIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_SEND)) {
			showToastNotification(R.string.chooseContact);
			setTitle(R.string.chooseContact);
		}
	}

	/**
	 * Acts only on ACTION_SENDTO with a data URI whose host is "jabber"; it logs the first path
	 * segment and reloads the roster. A URI without path segments makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public void handleJabberIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();
		if (action != null && action.equals(Intent.ACTION_SENDTO)
				&& data != null) {
			if (data.getHost().equals("jabber")) {
				String p = data.getPathSegments().get(0);
				Log.d(TAG, "handleJabberIntent: " + p);
				getRosterContacts();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}

	/**
	 * False before the XMPP service is bound, since serviceAdapter is null until
	 * onServiceConnected.
	 */
	private boolean isConnected() {
		return serviceAdapter != null && serviceAdapter.isAuthenticated();
	}

	private boolean isConnecting() {
		return serviceAdapter != null
				&& serviceAdapter.getConnectionState() == ConnectionState.CONNECTING;
	}

	/**
	 * Runs on the main thread through mainHandler. It does nothing while the sync flag is set, so
	 * provider changes made during a sync are picked up only by a later change or by onResume.
	 */
	private class ContactObserver extends ContentObserver {

		public ContactObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			if(!PreferenceConstants.iscontactSyncRunning) {
			Dev_Cont = getDeviceContacts();
			App_Cont = getAppContacts();
			if (madapter != null) {
				// a search keeps its own results; a tab shows the lists just read
				if (madapter.mList != Search_Cont)
					madapter.setItemList(isDeviceContact ? Dev_Cont : App_Cont);
				madapter.notifyDataSetChanged();
			}
			}

		}

	}

	/**
	 * Repeats getRosterContacts on the main thread and then redraws the rows, so each presence
	 * icon follows the new status_mode.
	 */
	private class RosterObserver extends ContentObserver {

		public RosterObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "RosterObserver.onChange: " + selfChange);
			RosterMAP.clear();

			Cursor cursor = getContentResolver().query(
					RosterProvider.CONTENT_URI, ROSTER_QUERY, null, null,
					"alias");
			// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
			// skipped and RosterMAP stays empty.
			int JIDIdx = cursor.getColumnIndex("jid");
			int MODE_IDX = cursor
					.getColumnIndex("status_mode");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String jid = cursor.getString(JIDIdx);
				int status_mode = cursor.getInt(MODE_IDX);
				RosterMAP.put(Utils.RemoveJid(jid), String.valueOf(status_mode));
				cursor.moveToNext();
			}
			cursor.close();
			if (madapter != null) {
				madapter.notifyDataSetChanged();
			}

		}
	}

	MyContentObserver observer;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private BroadcastReceiver AddnewContact = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
		}
	};

	private void updateConnectionState(ConnectionState cs) {
		Log.d(TAG, "updateConnectionState: " + cs);
	}

	public void updateRoster() {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Marks only incoming messages (from_me = 0) that are still unread for the given JID.
	 */
	void doMarkAllAsRead(String JID) {
		ContentValues values = new ContentValues();
		values.put("read", Integer.valueOf(1));
		getContentResolver().update(ChatProvider.CONTENT_URI, values,
				"jid = ? AND from_me = 0 AND read = 0", new String[] { JID });
	}

	/**
	 * Deletes every chat row for the JID, in both directions.
	 */
	void removeChatHistory(String JID) {
		getContentResolver().delete(ChatProvider.CONTENT_URI,
				"jid = ?", new String[] { JID });
	}

	/**
	 * Deletion happens only when the user confirms; the negative button just closes the dialog.
	 */
	void removeChatHistoryDialog(final String JID, final String userName) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.deleteChatHistory_title)
				.setMessage(
						getString(R.string.deleteChatHistory_text, userName,
								JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removeChatHistory(JID);
							}
						}).setNegativeButton(android.R.string.no, null)
				.create().show();
	}

	/**
	 * The yes handler calls serviceAdapter directly, so the XMPP service must be bound by the time
	 * the user confirms.
	 */
	void removeRosterItemDialog(final String JID, final String userName) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.deleteRosterItem_title)
				.setMessage(
						getString(R.string.deleteRosterItem_text, userName, JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								serviceAdapter.removeRosterItem(JID);
							}
						}).setNegativeButton(android.R.string.no, null)
				.create().show();
	}

	private void startChatActivity(String userID, String Number,
			String userName, String message) {
		// The data URI is userID with a fixed host suffix appended, while INTENT_EXTRA_JID carries
		// userID without that suffix.
		Intent chatIntent = new Intent(this, ChatWindow.class);
		Uri userNameUri = Uri.parse(userID + "@203.0.113.10");
		chatIntent.setData(userNameUri);
		chatIntent.putExtra(ChatWindow.INTENT_EXTRA_PHONENUMBER, Number);
		chatIntent.putExtra(ChatWindow.INTENT_EXTRA_JID, userID);
		chatIntent.putExtra(ChatWindow.INTENT_EXTRA_USERNAME, userName);
		chatIntent.putExtra(ChatWindow.INTENT_EXTRA_MESSAGE, message);
		startActivity(chatIntent);

	}

	/**
	 * One adapter class serves both tabs and the search results. A checkNameOfView that contains
	 * "device" hides the message controls and presence icon; any other value looks each row's
	 * presence up in RosterMAP.
	 */
	public class ListAdapter extends BaseAdapter {
		Context context;
		ArrayList<ContactItem> mList;
		private LayoutInflater inflater;
		String checkNameOfView;
		Bitmap my_btmp;
		String StatusMode, NAME_, Number, JID[], message;
		Animation animRotate;
		ImageLoader imageLoader;
		DisplayImageOptions doption = null;
		private ImageLoadingListener animateFirstListener = null;

		public ListAdapter(Context activity, ArrayList<ContactItem> list,
				String nameOfView, Animation animation) {

			inflater = LayoutInflater.from(activity);
			mList = list;
			context = activity;
			checkNameOfView = nameOfView;
			animRotate = animation;
			initImageLoader(context);

			doption = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.trans)
					.showImageOnFail(R.drawable.trans).resetViewBeforeLoading(true)
					.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			animateFirstListener = new AnimateFirstDisplayListener();

			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids change whenever the list is replaced or
			// reordered.
			return position;
		}

		/**
		 * Swaps the backing list without notifying; the caller must follow with
		 * notifyDataSetChanged, as ContactObserver does.
		 */
		public void setItemList(ArrayList<ContactItem> itemList) {
			mList = itemList;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			ViewHolder viewHolder;
			// A new row view is inflated only when no recycled view is offered. Its child views
			// are cached in a ViewHolder tag so later binds skip findViewById.
			if (view == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				view = inflater.inflate(R.layout.chat_contact_custom_list,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.contact_name = (TextView) view
						.findViewById(R.id.contact_name);
				viewHolder.contact_number = (TextView) view
						.findViewById(R.id.contact_number);
				viewHolder.Contact_image = (ImageButton) view
						.findViewById(R.id.contact_image);
				viewHolder.relative_call = (RelativeLayout) view
						.findViewById(R.id.relative_call);
				viewHolder.relative_msg = (RelativeLayout) view
						.findViewById(R.id.relative_msg);
				viewHolder.btn_call = (ImageButton) view
						.findViewById(R.id.select_call);
				viewHolder.btn_msg = (ImageButton) view
						.findViewById(R.id.select_message);
				viewHolder.relative = (RelativeLayout) view
						.findViewById(R.id.relative);
				viewHolder.presence = (ImageView) view
						.findViewById(R.id.presence);
				viewHolder.loading = (ImageView) view
						.findViewById(R.id.loading);

				viewHolder.contact_name.setTypeface(font);

				view.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) view.getTag();

			// Nothing is bound for a null item or for the user's own JID, so the returned view
			// keeps whatever it already showed.
			if (mList.get(position) != null) {
				if (!mList.get(position).getJid().equals(MyJID)) {

					viewHolder.contact_name.setText(mList.get(position)
							.getName());
					viewHolder.contact_name.setTag(mList.get(position)
							.getName());
					viewHolder.contact_number.setText(mList.get(position)
							.getMobile());
					viewHolder.contact_number.setTag(mList.get(position)
							.getMobile());

					if (checkNameOfView.contains("device")) {
						viewHolder.relative_msg.setVisibility(View.GONE);
						viewHolder.btn_msg.setVisibility(View.GONE);
						viewHolder.presence.setVisibility(View.GONE);
					}
					try {
						if (!checkNameOfView.contains("device")) {

							try {

								viewHolder.presence.setTag(mList.get(position)
										.getJid());
								// A JID missing from RosterMAP makes get return null and toString
								// throw; the catch then shows the offline icon. The value "4"
								// picks the online icon, "3" the away icon, and any other value
								// the offline icon.
								StatusMode = RosterMAP.get(
										mList.get(position).getJid())
										.toString();
								if (StatusMode.equals("4")) {
									viewHolder.presence
											.setBackgroundResource(android.R.drawable.presence_online);
								} else if (StatusMode.equals("3")) {
									viewHolder.presence
											.setBackgroundResource(android.R.drawable.presence_away);
								} else {
									viewHolder.presence
											.setBackgroundResource(android.R.drawable.presence_offline);
								}

							} catch (Exception e) {
								e.printStackTrace();
								viewHolder.presence
										.setBackgroundResource(android.R.drawable.presence_offline);
							}
						}

						// The bitmap is decoded synchronously through MediaStore on every bind. A
						// failed decode leaves the image view as it was; a null URI shows the
						// unknown_small drawable.
						if (mList.get(position).getImage_uri() != null) {
							try {

								my_btmp = MediaStore.Images.Media.getBitmap(
										getContentResolver(), Uri.parse(mList
												.get(position).getImage_uri()));
								viewHolder.Contact_image.setImageBitmap(my_btmp);

							} catch (Exception e) {

							}
						} else {
							viewHolder.Contact_image
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.unknown_small));
						}

					} catch (Exception e1) {
					}

					viewHolder.relative.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (act_from.equals("direct")) {
								final String name = mList.get(position)
										.getName();
								final String number;
								if (checkNameOfView.contains("device")) {
									number = mList.get(position).getMobile();
								} else {
									number = mList.get(position).getJid();
								}
							}

						}
					});

					// The call starts only when checkNET finds a network. The position is stored
					// first so onResume can scroll back to it after the call.
					viewHolder.relative_call.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(checkNET()){
							Listshowpos = position;
							dialCall(arg0, position);
							}
						}

					});

					final ViewHolder holder = viewHolder;
					// The message button and the whole message area both open the chat for this
					// position.
					viewHolder.btn_msg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							btn_msg(position, holder.contact_name.getText()
									.toString());
						}
					});

					viewHolder.relative_msg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							btn_msg(position, holder.contact_name.getText()
									.toString());
						}
					});
				}
			}
			return view;
		}

		/**
		 * Uses the activity's isDeviceContact rather than checkNameOfView. The device tab dials
		 * the stored mobile number, and the app tab dials the contact's JID behind a fixed prefix
		 * string, with the video option set to false.
		 */
		protected void dialCall(View view, int position) {
			Bundle b = new Bundle();
			b.putBoolean("opt_call_video", false);
			if(isDeviceContact){
				placeCall(mList.get(position).getMobile(), b);
				}else{
					placeCall("00011"+mList.get(position).getJid(), b);
				}
			
		}

		/**
		 * The push notification and Utils.Placecall are set before the service check, so onResume
		 * restores the tab even when no call is placed.
		 */
		public void placeCall(String callee, Bundle b) {

			SipHome.push_notification(getApplicationContext(), callee);
			Utils.Placecall = true;
			if (service != null) {
				String toCall = callee;

				Long accountToUse = -1L;

				// The last active SIP profile is the one used for the call
				SipProfile acc = null;
				// All active accounts are looped over and the last row wins. With no active
				// account, accountToUse stays at -1 and neither branch below places a call.
				Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, ACC_PROJECTION,
						"active=?", new String[] { "1" }, null);

				try {
					if (c != null && c.getCount() > 0) {
						try {
							for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
								acc = new SipProfile(c);
								accountToUse = acc.id;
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

				if (acc != null) {
					accountToUse = acc.id;
				}

				if (!TextUtils.isEmpty(toCall)) {

					// First case, sip profile is valid, perform the call
					if (accountToUse >= 0) {
						try {
							service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
						} catch (RemoteException e) {
							Log.e(THIS_FILE, "Service can't be called to make the call");
						}
					}
					// Other cases, make a plugin call to check if we should
					// handle it
					else if (accountToUse.longValue() != -1L) {
						CallHandlerPlugin ch = new CallHandlerPlugin(ContactActivity.this);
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
		 * The next-excluded number is passed to ignoreNextOutgoingCallFor before the plugin's
		 * pending intent is sent. A cancelled pending intent is only logged.
		 */
		private void placePluginCall(CallHandlerPlugin ch) {
			try {
				String nextExclude = ch.getNextExcludeTelNumber();
				if (service != null && nextExclude != null) {
					try {
						service.ignoreNextOutgoingCallFor(nextExclude);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
					}
				}
				ch.getIntent().send();
				return;
			} catch (PendingIntent.CanceledException e) {
				Log.e(THIS_FILE, "Pending intent cancelled", e);
				return;
			}
		}

		/**
		 * Opens the chat for the row at this position with a fixed message extra; the name
		 * argument is not read.
		 */
		public void btn_msg(int position, String name) {
			startChatActivity(mList.get(position).getJid(), mList.get(position)
					.getMobile(), mList.get(position).getName(), "Telvaria");
		}

	}

	/**
	 * Holds the child views of one row layout so that getView finds them once per inflated view.
	 */
	static class ViewHolder {
		ImageButton Contact_image;
		RelativeLayout relative, relative_call, relative_msg;
		ImageView user_status, presence, loading;
		ImageButton btn_call, btn_msg;
		TextView contact_name, contact_number;
	}

	/**
	 * Binds a new adapter over Dev_Cont with type "device". It sets both the static Utils flag,
	 * which onResume reads after a call, and the instance flag, which the search watcher and
	 * dialCall read.
	 */
	private void CreateDeviceContactList() {

		try {
			madapter = new ListAdapter(this, Dev_Cont, "device", animRotate);
			listView.setAdapter(madapter);
			Utils.Isdevicecontact = true;
			isDeviceContact = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts as false, so a search typed before any tab click filters the app contacts.
	 */
	private Boolean isDeviceContact = false;

	private void CreateTelvariaContactList() {

		try {
			// The type "contact" does not contain "device", so these rows show presence icons and
			// message buttons.
			madapter = new ListAdapter(this, App_Cont, "contact", animRotate);
			listView.setAdapter(madapter);
			Utils.Isdevicecontact = false;
			isDeviceContact = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number in upper case as EXTRA_PHONE_NUMBER with RESULT_OK and then finishes. A
	 * null number throws on toUpperCase.
	 */
	private void sendPositiveResult(String Number, String Name) {

		Utils.GetcontactfromList = false;
		Intent resultValue = new Intent();
		resultValue.putExtra(Intent.EXTRA_PHONE_NUMBER,
				Number.toUpperCase());
		setResult(RESULT_OK, resultValue);
		finish();
	}

	// on click add_contacts
	public void Add_TO_contactlist() {
		// Opens the contacts app's show-or-create action with an empty tel URI, and FORCE_CREATE
		// makes it go straight to a new contact form.
		Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
				Uri.parse("tel: "));
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		startActivity(intent);

	}


	/**
	 * Reads every ContactProvider row, sorted by name, with no filter. Each item gets an empty JID
	 * and "0" in the fifth field. Refilling DeviceContacts makes its size non-zero, so later
	 * device-tab clicks reuse the list. There is no catch here, unlike getAppContacts.
	 */
	public ArrayList<ContactItem> getDeviceContacts() {

		DeviceContacts.clear();
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		Cursor cursor = getContentResolver().query(
				ContactProvider.CONTENT_URI, PROJECTION_FROM, null, null,
				"name");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			String name = cursor.getString(cursor.getColumnIndex("name"));
			String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
			String imageuri = cursor.getString(cursor
					.getColumnIndex("image_uri"));

			ContactItem Dev_Cont_item;
			Dev_Cont_item = new ContactItem("", name, mobile, "", "0", imageuri);
			list.add(Dev_Cont_item);
			DeviceContacts.add(new String[] { name, mobile, "", "" });
			cursor.moveToNext();
		}
		cursor.close();
		return list;

	}

	/**
	 * Reads only rows with contact_type '1', sorted by name. On an exception the rows read so far
	 * are returned. MyJID is non-null once onCreate has run, so the equals call cannot throw on
	 * it.
	 */
	public ArrayList<ContactItem> getAppContacts() {
		TelvariaContacts.clear();
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		try {
			String selection = "contact_type='1'";
			Cursor cursor = getContentResolver().query(
					ContactProvider.CONTENT_URI, PROJECTION_FROM, selection,
					null, "name");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				String name = cursor
						.getString(cursor.getColumnIndex("name"));
				String mobile = cursor.getString(cursor
						.getColumnIndex("mobile"));
				String jid = cursor.getString(cursor.getColumnIndex("jid"));
				String sip_number = cursor.getString(cursor
						.getColumnIndex("sipnumber"));
				String imageuri = cursor.getString(cursor
						.getColumnIndex("image_uri"));

				ContactItem App_Cont_item = new ContactItem(jid, name, mobile,
						"", "0", imageuri);

				// The user's own account is left out of the shown list but still recorded in
				// TelvariaContacts.
				if (!MyJID.equals(jid))
					list.add(App_Cont_item);

				TelvariaContacts.add(new String[] { name, mobile, jid,
						sip_number });
				cursor.moveToNext();
			}

			cursor.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Configures the shared ImageLoader with threads below normal priority, one cached size per
	 * image in memory, MD5-named disc cache files, and LIFO order so the most recently requested
	 * images load first.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();

		ImageLoader.getInstance().init(config);
	}

	/**
	 * Does the same as the timer's completion step: it drops the cached rows so the next tab click
	 * re-reads the provider, and closes the sync dialog.
	 */
	public void ContactSyncResponse() {
		DeviceContacts.clear();
		TelvariaContacts.clear();
		HideProgressDialog();
	}

	@Override
	public void onAttachedToWindow() {
		// The type of an attached window can't change, so it stays as it is.
		super.onAttachedToWindow();
	}

	/**
	 * True if any network reported by getAllNetworkInfo is CONNECTED; a null manager or a null
	 * array gives false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private Boolean isInternetPresent = false;

	/**
	 * Also counts a network that is still connecting, unlike isInternetOn.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public boolean hasInternetConnection() {
		boolean result = false;
		// Uses the context field, which onCreate sets, so this must not be called before onCreate.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				result = true;
			}
		}
		return result;
	}

	protected Boolean checkNET() {
		// The result is kept in isInternetPresent; a false result also shows the no-connection
		// alert.
		isInternetPresent = isInternetOn();
		if (isInternetPresent)
			return true;
		else {	
			showAlertDialog(ContactActivity.this, "No Internet Connection",
					"Check Your Internet Connectivity", false);

			return false;
		}
	}

	/*
	 * Checking the mobile and wifi networks
	 **/
	public final boolean isInternetOn() {

		// get Connectivity Manager object to check connection
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections; a device without a mobile or Wi-Fi radio has no info
		// for it
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// True only when the mobile or Wi-Fi network is CONNECTED. A network that is still
		// connecting, or any other network type, gives false.
		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
			return true;

		} else if (mobile != null && mobile.getState() != NetworkInfo.State.DISCONNECTED
				&& wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED) {
		}
		return false;
	}

	/**
	 * Despite its name, this returns true only when the Wi-Fi network reports isConnected.
	 */
	public boolean checkMobileInternetConn() {

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null) {
				if (info.isConnected()) {
					Boolean.valueOf(true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Function to display simple Alert Dialog
	 * 
	 * @param context
	 *            - context the dialog is shown in
	 * @param title
	 *            - alert dialog title
	 * @param message
	 *            - alert message
	 * @param status
	 *            - unused
	 * */
	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// The button needs no action of its own, since AlertDialog closes itself when a button is
		// clicked.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	public void showAlert(Context context, String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialog.show();
	}

	/**
	 * Empty until onCreate reads the account preference and strips its host suffix.
	 */
	String MyJID = "";

	/**
	 * Null until the SIP service binds and again after it disconnects; placeCall and
	 * placePluginCall check it before use.
	 */
	private ISipService service;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;

		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);

		}
	};

	private void registerXMPPService() {
		Log.i(TAG, "called startXMPPService()");
		// The explicit class plus action intent is reused by bindXMPPService and startConnection.
		xmppServiceIntent = new Intent(this, XMPPService.class);
		xmppServiceIntent.setAction("org.chatex.androidclient.XMPPSERVICE");

		xmppServiceConnection = new ServiceConnection() {

			/**
			 * Bind the connection.
			 */
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, "called onServiceConnected()");

				// Wraps the binder and registers rosterCallback so connection changes reach
				// updateConnectionState.
				serviceAdapter = new XMPPRosterServiceAdapter(
						IXMPPRosterService.Stub.asInterface(service));

				serviceAdapter.registerUICallback(rosterCallback);

				Log.i(TAG, "getConnectionState(): "
						+ serviceAdapter.getConnectionState());

				ConnectionState cs = serviceAdapter.getConnectionState();
				updateConnectionState(cs);

				updateRoster();

				// With reconnect_required set and the state ONLINE, the connection is restarted,
				// disconnect first and then connect. Otherwise, with presence_required set and the
				// session authenticated, the configured status is pushed.
				if (mConfig.reconnect_required && cs == ConnectionState.ONLINE) {
					serviceAdapter.disconnect();
					serviceAdapter.connect();
				} else if (mConfig.presence_required && isConnected()) {
					serviceAdapter.setStatusFromConfig();
				}
			}

			/**
			 * Unbind the connection.
			 */
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, "called onServiceDisconnected()");

			}
		};
	}

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound; that case is
	 * caught and only logged.
	 */
	private void unbindXMPPService() {

		try {

			unbindService(xmppServiceConnection);

		} catch (IllegalArgumentException e) {

			Log.e(TAG, "Service wasn't bound!");

		}

	}

	private void bindXMPPService() {
		// BIND_AUTO_CREATE starts the service if it is not running. onResume binds and onPause
		// unbinds.
		bindService(xmppServiceIntent, xmppServiceConnection,
				BIND_AUTO_CREATE);
	}

	private void registerListAdapter() {
	}

	private void createUICallback() {

		// Stub methods run on a binder thread, so the state change is posted to mainHandler.
		rosterCallback = new IXMPPRosterCallback.Stub() {

			@Override
			public void connectionStateChanged(final int connectionstate)
					throws RemoteException {

				mainHandler.post(new Runnable() {

					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						// connectionstate is used as an ordinal into ConnectionState.values(); a
						// value out of range throws ArrayIndexOutOfBoundsException on the main
						// thread.
						ConnectionState cs = ConnectionState
								.values()[connectionstate];
						updateConnectionState(cs);
					}
				});
			}

		};

	}

	protected void showToastNotification(int message) {
		Toast tmptoast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		tmptoast.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return applyMainMenuChoice(item);
	}

	/**
	 * Returning false leaves every menu item unconsumed.
	 */
	private boolean applyMainMenuChoice(MenuItem item) {
		item.getItemId();
		return false;
	}

	/**
	 * Needs registerXMPPService to have run first. The create_account extra stays on the shared
	 * intent and is also carried by later binds.
	 */
	public void startConnection(boolean create_account) {
		xmppServiceIntent.putExtra("create_account", create_account);
		startService(xmppServiceIntent);
	}

	private int getConnectDisconnectIcon() {
		if (isConnected() || isConnecting()) {
		}
		return R.drawable.applogo;
	}

	/**
	 * Both the connected and the connecting state give the disconnect label.
	 */
	private String getConnectDisconnectText() {
		if (isConnected() || isConnecting())
			return getString(R.string.Menu_disconnect);
		else
			return getString(R.string.Menu_connect);
	}

	/**
	 * Clears and refills RosterMAP from every roster row; a null cursor would throw at
	 * getColumnIndex.
	 */
	public void getRosterContacts() {
		RosterMAP.clear();
		Cursor cursor = getContentResolver().query(RosterProvider.CONTENT_URI,
				ROSTER_QUERY, null, null, "alias");
		int JIDIdx = cursor.getColumnIndex("jid");
		int MODE_IDX = cursor.getColumnIndex("status_mode");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String jid = cursor.getString(JIDIdx);
			int status_mode = cursor.getInt(MODE_IDX);
			RosterMAP.put(Utils.RemoveJid(jid), String.valueOf(status_mode));
			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Maps each JID to its count of unread incoming messages; loadUnreadCounters refills it.
	 */
	private HashMap<String, Integer> mUnreadCounters = new HashMap<String, Integer>();

	private void loadUnreadCounters() {
		String[] PROJECTION = new String[] { "jid",
				"count(*)" };
		// The closing and opening parentheses let the selection carry a GROUP BY clause
		String where = "from_me = 0 AND read = 0) GROUP BY (jid";
		// Each result row is one JID and its unread count. A JID with no unread messages gets no
		// entry, so a lookup returns null rather than zero.
		Cursor cursor = getContentResolver().query(ChatProvider.CONTENT_URI,
				PROJECTION, where, null, null);
		// The map is cleared even when the query returns null, so it never holds counts from an
		// earlier load.
		mUnreadCounters.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mUnreadCounters.put(cursor.getString(0), cursor.getInt(1));
			}
			cursor.close();
		}
	}

}
