/*
 * Settings screen with two rows: one opens the global call-preferences screen after a confirmation
 * dialog, the other signs the user out. Sign-out clears saved login state and local chat, contact,
 * room and call-log data, stops the XMPP service and sends a SIP unregister broadcast before
 * returning to SipHome. The activity binds to XMPPService in onResume, and the resulting
 * serviceAdapter stays null until onServiceConnected runs. Every adapter use therefore depends on
 * that binding having completed, and the roster callback it registers reports connection changes
 * back on the main thread.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipMessage;
import com.telvaria.customdialog.QustomDialogBuilder;
import com.telvaria.db.DBAdapter;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.telvaria.androidclient.IXMPPRosterCallback;
import org.telvaria.androidclient.XMPPRosterServiceAdapter;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.data.telvariaConfiguration;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.IXMPPRosterService;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.ConnectionState;
import org.telvaria.androidclient.util.StatusMode;

public class SettingScreen extends Activity {
	private static final String BLUE = "#2D5872";
	private static final String TAG = "SettingActivity";
	ImageView applogo, backbtn;
	/**
	 * Row labels for the list; onItemClick handles them by index, so position 0 is the
	 * call-setting dialog and position 1 is sign-out, and reordering this array changes which
	 * action each row runs.
	 */
	String[] aboutItems = { "Call setting", "Sign out" };
	private IXMPPRosterCallback.Stub rosterCallback;
	private telvariaConfiguration mConfig;
	private ServiceConnection xmppServiceConnection;

	private XMPPRosterServiceAdapter serviceAdapter;
	private Intent xmppServiceIntent;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	ListView listView;
	private StatusMode status_mode;
	List<StatusMode> modes;
	int Statuspostition;
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Created while the activity is being constructed on the main thread, so it posts to the main
	 * looper; the binder callback relies on this to reach the UI thread.
	 */
	private Handler mainHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default uncaught exception handler for every thread in the process, not
		// just this screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.xml_call_setting_screen);
		initializeAllControls();
		setActionForAllComponents();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		mConfig = telvariaApplication.getConfig(this);
		createUICallback();
		registerXMPPService();
		// Status list built from the enum minus four values and sorted in reverse natural order;
		// the loop below records the index of the configured mode, keeping the last match, and
		// leaves 0 if none matches.
		status_mode = StatusMode.fromString(mConfig.statusMode);
		modes = new ArrayList<StatusMode>(Arrays.asList(StatusMode.values()));
		modes.remove(StatusMode.subscribe);
		modes.remove(StatusMode.dnd);
		modes.remove(StatusMode.xa);
		modes.remove(StatusMode.chat);
		Collections.sort(modes, new Comparator<StatusMode>() {
			@Override
			public int compare(StatusMode object1, StatusMode object2) {
				return object2.compareTo(object1);
			}
		});
		for (int i = 0; i < modes.size(); i++) {
			if (modes.get(i).equals(status_mode)) {
				Statuspostition = i;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, aboutItems);
		listView.setAdapter(adapter);
	}

	private void initializeAllControls() {
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
		listView = (ListView) findViewById(R.id.listView);

	}

	private void setActionForAllComponents() {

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

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					showAlertDialog(getApplicationContext().getResources().getString(R.string.telvaria_alert),
							getApplicationContext().getResources().getString(R.string.setting_alert));
				} else if (position == 1) {
					exitapplictaion();
					Toast.makeText(SettingScreen.this, "Successfully Sign Out", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Only a positive button is set; Proceed starts the global preferences action with request
	 * code 1 and then dismisses the dialog.
	 */
	public void showAlertDialog(String title, String message) {
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this).setTitle(title).setTitleColor(BLUE)
				.setDividerColor(BLUE).setMessage(message);
		qustomDialogBuilder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("com.telvaria.ui.action.PREFS_GLOBAL");
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});

		qustomDialogBuilder.show();

	}

	protected void goBack() {
		finish();

	}

	protected void changeStatusDialog() {
		final CharSequence[] statusOptions = { "Online", "Away", "Offline" };
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingScreen.this);
		builder.setTitle("Set your status");
		// No item is preselected (-1); the tapped index is used directly as an index into modes,
		// so the labels only match if modes has the same order and at least three entries.
		builder.setSingleChoiceItems(statusOptions, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				StatusMode status = modes.get(position);
				setAndSaveStatus(status);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The chosen mode is committed as status_mode by name. The connection is then reconciled:
	 * offline while authenticated disconnects; a non-offline mode while the state is OFFLINE
	 * connects; otherwise, if authenticated, the saved status is pushed to the server.
	 */
	public void setAndSaveStatus(StatusMode statusMode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefedit = prefs.edit();

		if (statusMode != StatusMode.offline) {
			prefedit.putString("status_mode", statusMode.name());
			prefedit.commit();
		} else {
			prefedit.putString("status_mode", statusMode.name());
			prefedit.commit();
		}

		boolean needToDisconnect = statusMode == StatusMode.offline && isConnected();
		// Unlike isConnected, this reads serviceAdapter directly, so it needs the service to have
		// been bound first.
		boolean needToConnect = statusMode != StatusMode.offline
				&& serviceAdapter.getConnectionState() == ConnectionState.OFFLINE;

		if (needToConnect || needToDisconnect) {
			toggleConnection();
		} else if (isConnected()) {
			serviceAdapter.setStatusFromConfig();
		}
	}

	private void toggleConnection() {
		// If currently connected or connecting, disconnect
		// Otherwise start connecting
		boolean oldState = isConnected() || isConnecting() ? true : false;

		// connstartup is stored as the opposite of the current state: true when a connection is
		// about to start, false when disconnecting.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("connstartup", oldState ? false : true)
				.commit();

		if (oldState) {
			serviceAdapter.disconnect();
			stopService(xmppServiceIntent);
		} else {
			// Starting the service with create_account false asks it to log in with an existing
			// account rather than register one.
			startConnection(false);
		}
	}

	public void startConnection(boolean create_account) {
		xmppServiceIntent.putExtra("create_account", create_account);
		startService(xmppServiceIntent);
	}

	/**
	 * Sign-out order: clear login flags, drop the XMPP connection and stop its service, reset the
	 * SIP credentials and unregister, then delete the contact, room, chat and call-log data.
	 */
	public void exitapplictaion() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("connstartup", false).commit();
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Getcontact", "false").commit();
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ISLOGIN", false).commit();
		// Before onServiceConnected has run there is no adapter to disconnect; the service stopped
		// below ends the connection when it is destroyed.
		if (serviceAdapter != null)
			serviceAdapter.disconnect();
		editor.putString("account_jabberID", "");
		editor.putString("account_jabberPW", "");
		// clear wipes every key in the default preferences on commit, including the three flags
		// committed above. SharedPreferences applies the clear before the puts from the same edit,
		// so the two account keys end up stored as empty strings.
		editor.clear().commit();

		// Stopping the service after the disconnect call means a started, unbound service will not
		// keep the XMPP session alive.
		stopService(xmppServiceIntent);

		Disconnetformserver();
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, "default");
		getApplicationContext().getContentResolver().delete(ContactProvider.CONTENT_URI, null, null);
		getApplicationContext().getContentResolver().delete(RoomProvider.CONTENT_URI, null, null);
		getApplicationContext().getContentResolver().delete(ChatProvider.CONTENT_URI, null, null);
		DBAdapter db = new DBAdapter(this);
		db.deleteAllLogs();
		db.close();
	}

	/**
	 * Resets the SIP login to the "default" placeholder values, marks the app as quit, resets the
	 * activation-attempt flag, and then unregisters and leaves through disconnect(true).
	 */
	public void Disconnetformserver() {

		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
		prefProviderWrapper.setPreferenceBooleanValue("hasTriedOnceActivateAcc", false);

		boolean currentlyActiveForIncoming = prefProviderWrapper.isValidConnectionForIncoming();
		boolean futureActiveForIncoming = prefProviderWrapper.getAllIncomingNetworks().size() > 0;
		if (currentlyActiveForIncoming || futureActiveForIncoming) {
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
			disconnect(true);
		} else {
			disconnect(true);
		}
	}

	public void disconnect(boolean quit) {
		// The unregister broadcast carries SipHome as the outgoing activity component. The static
		// isRegistered flag is cleared right away instead of waiting for a reply.
		Intent intent = new Intent("com.telvaria.service.ACTION_OUTGOING_UNREGISTER");
		intent.putExtra("outgoing_activity", new ComponentName(SettingScreen.this, SipHome.class));
		sendBroadcast(intent);
		SipMessage.isRegistered = false;
		// With quit set, this screen finishes and SipHome is started in its place.
		if (quit) {
			Intent myIntent = new Intent(SettingScreen.this, SipHome.class);
			sendBroadcast(myIntent);
			finish();
			startActivity(myIntent);
		}
	}

	/**
	 * Only prepares the intent and connection object; the actual bind happens in onResume.
	 * bindXMPPService and unbindXMPPService both need these fields to be set first.
	 */
	private void registerXMPPService() {
		Log.i(TAG, "called startXMPPService()");
		xmppServiceIntent = new Intent(this, XMPPService.class);
		xmppServiceIntent.setAction("org.chatex.androidclient.XMPPSERVICE");

		xmppServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, "called onServiceConnected()");
				// The adapter is built from the binder and the roster callback is registered at
				// once, so state changes arrive through connectionStateChanged from then on.
				serviceAdapter = new XMPPRosterServiceAdapter(IXMPPRosterService.Stub.asInterface(service));
				serviceAdapter.registerUICallback(rosterCallback);
				Log.i(TAG, "getConnectionState(): " + serviceAdapter.getConnectionState());
				invalidateOptionsMenu();
				ConnectionState cs = serviceAdapter.getConnectionState();
				updateConnectionState(cs);
				// When the config asks for a reconnect and the session is ONLINE, the connection
				// is cycled. Otherwise, if presence must be refreshed and the session is
				// authenticated, the stored status is re-sent.
				if (mConfig.reconnect_required && cs == ConnectionState.ONLINE) {
					serviceAdapter.disconnect();
					serviceAdapter.connect();
				} else if (mConfig.presence_required && isConnected()) {
					serviceAdapter.setStatusFromConfig();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, "called onServiceDisconnected()");
			}
		};
	}

	private void createUICallback() {
		rosterCallback = new IXMPPRosterCallback.Stub() {

			@Override
			public void connectionStateChanged(final int connectionstate) throws RemoteException {
				mainHandler.post(new Runnable() {
					public void run() {
						ConnectionState cs = ConnectionState.values()[connectionstate];
						updateConnectionState(cs);
						invalidateOptionsMenu();
					}
				});
			}
		};
	}

	private void updateConnectionState(ConnectionState cs) {
		Log.d(TAG, "updateConnectionState: " + cs);
		switch (cs) {

		}
	}

	private void unbindXMPPService() {
		// unbindService throws IllegalArgumentException when no binding exists, such as when the
		// activity is destroyed before onResume ever bound it; here that is only logged.
		try {
			unbindService(xmppServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		// BIND_AUTO_CREATE creates XMPPService if it is not already running, so merely showing
		// this screen brings the service up.
		bindService(xmppServiceIntent, xmppServiceConnection, BIND_AUTO_CREATE);
	}

	private boolean isConnected() {
		// Returns false until onServiceConnected has set the adapter, then reports whether the
		// session is authenticated.
		return serviceAdapter != null && serviceAdapter.isAuthenticated();
	}

	private boolean isConnecting() {
		return serviceAdapter != null && serviceAdapter.getConnectionState() == ConnectionState.CONNECTING;
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindXMPPService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter may still be null if the service never connected, so the callback is only
		// unregistered when one exists.
		if (serviceAdapter != null)
			serviceAdapter.unregisterUICallback(rosterCallback);
		unbindXMPPService();
	}
}
