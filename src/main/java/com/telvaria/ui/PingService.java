/*
 * Watches whether the server host answers ping and, once it does while the user counts as logged
 * in, brings up chat and SIP registration. Each start command replaces any running PingTask; the
 * task runs /system/bin/ping in the background, copies its output into a pipe, and the UI thread
 * reads lines from the other end in onProgressUpdate. The first line that is not a known failure
 * prepares the XMPP service intent, starts the SIP service when isRegistered finds no active
 * account available for calls, and stops the task. Starting SIP runs on its own thread, which then
 * stores the login credentials as the account through update or opens the account wizard when no
 * account exists.
 */
package com.telvaria.ui;

import org.telvaria.androidclient.telvariaApplication;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.telvaria.api.SipManager;
import com.telvaria.api.SipProfile;
import com.telvaria.utils.AccountListUtils;
import com.telvaria.utils.CustomDistribution;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.wizards.BasePrefsWizard;
import com.telvaria.wizards.WizardUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.telvaria.androidclient.chat.XMPPChatServiceAdapter;
import org.telvaria.androidclient.service.IXMPPChatService;
import org.telvaria.androidclient.service.XMPPService;

public class PingService extends Service {
	private static final String THIS_FILE = "PING_SERVICE";
	 /**
	  * Host that is pinged; in update the part before its first colon becomes the domain of
	  * acc_id.
	  */
	 String ipAddress =telvariaApplication.SERVER_HOST;
	/**
	 * Set by doInBackground on the worker thread and read by stop on the UI thread; null when no
	 * ping is running.
	 */
	Process mProcess;
	/**
	 * Reads the input end of the pipe; replaced for every new task in onPreExecute.
	 */
	private LineNumberReader mReader;

	private Intent mServiceIntent;
	private ServiceConnection mServiceConnection;
	private XMPPChatServiceAdapter mServiceAdapter;
	/**
	 * Static and set only in onCreate, so isNetworkConnected works only after this service has
	 * been created.
	 */
	public static ConnectivityManager cm;
	private SharedPreferences.Editor editor;
	 /**
	  * isSipConnected starts false and becomes true after the first reachable line, so the
	  * registration step runs once until a failure line clears it.
	  */
	 boolean isLogin, isSipConnected;
	private SharedPreferences sharedPreferences;
	public PingTask pingTask;
	private PreferencesProviderWrapper prefProviderWrapper;
	private PipedOutputStream pipOutStream;
	private PipedInputStream pipedInputStream;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A previous task still running is stopped, killing its ping process, before the new one
		// starts, so the old ping does not keep feeding output.
		if (pingTask != null && pingTask.getStatus() == AsyncTask.Status.RUNNING) {
			pingTask.stop();
			pingTask.cancel(true);
		}
		pingTask = new PingTask();
		pingTask.execute();

		// START_STICKY asks the system to restart the service after it is killed, which runs
		// onStartCommand again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (pingTask.getStatus() == AsyncTask.Status.RUNNING) {
			pingTask.stop();
			pingTask.cancel(true);
		}
		super.onDestroy();
	}

	class PingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the pipe and reader exist before any
			// output is copied; if the pipe cannot be connected the task is cancelled.
			pipOutStream = new PipedOutputStream();
			try {
				pipedInputStream = new PipedInputStream(pipOutStream);
				mReader = new LineNumberReader(new InputStreamReader(pipedInputStream));
			} catch (IOException e) {
				cancel(true);
			}

		}

		public void stop() {
			// Copied to a local because doInBackground sets the field to null on the worker
			// thread; destroying the process ends the blocking read there, and cancel makes the
			// loop stop.
			Process p = mProcess;
			if (p != null) {
				p.destroy();
			}
			cancel(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This task's own pipe: a task started after it replaces the fields in its onPreExecute.
			PipedOutputStream pipOutStream = PingService.this.pipOutStream;
			PipedInputStream pipedInputStream = PingService.this.pipedInputStream;
			try {
				// Merging stderr into stdout lets error messages such as the unknown host line
				// reach the same pipe the UI thread parses; with no count argument the ping keeps
				// running until destroyed or its output ends.
				mProcess = new ProcessBuilder().command("/system/bin/ping", ipAddress).redirectErrorStream(true)
						.start();
				try {

					StringBuffer temp = new StringBuffer();
					InputStream in = mProcess.getInputStream();
					OutputStream out = mProcess.getOutputStream();
					byte[] buffer = new byte[1024];
					// Each chunk is copied into the pipe and then a progress update is posted. The
					// UI thread parses whatever lines are ready at that point. A task stopped before
					// its process was started ends here.
					for (int count; !isCancelled() && (count = in.read(buffer)) != -1;) {
						pipOutStream.write(buffer, 0, count);
						publishProgress();
					}
					// Reached when the process output ends or the task is cancelled; closing the
					// pipe's output end lets the reader see end of stream.
					out.close();
					in.close();

					pipOutStream.close();
					pipedInputStream.close();

				} finally {
					// Runs even if reading throws, so no ping process outlives the task and a
					// later stop finds null.
					mProcess.destroy();
					mProcess = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {

				// Runs on the UI thread after each chunk; ready reports whether pipe data can be
				// read without blocking.
				while (mReader.ready()) {
					// Each ping output line is read once and checked against the known failures
					String line = mReader.readLine().toString().trim();
					// The failure text includes the pinged host, so it must match ipAddress
					// exactly apart from case.
					if (line.equalsIgnoreCase("ping: unknown host " + ipAddress)) {
						isSipConnected = false;
						Log.e("ping: unknown host", line);
					} else if (line.equalsIgnoreCase("ping: sendmsg: Network is unreachable")) {
						Log.e("ping: Network is un", line);
						isSipConnected = false;
					} else { 
						Log.e("ping: Connected", line);
						// A missing ISLOGIN preference counts as logged in.
						Boolean isLoggedin = sharedPreferences.getBoolean("ISLOGIN", true);
						if (isLoggedin && !isSipConnected) { 
							// This only builds the XMPP intent and connection; nothing is bound
							// here.
							registerXMPPService();
							System.out.println("<<--xmpp registraytion");
							// The SIP service is started only when no active account is available
							// for calls.
							if(!(isRegistered())){
								System.out.println("<<--sip registraytion");
								 startSipService();
							}
							isSipConnected = true;
							// Ends this task after the first success, so the rest of the ping
							// output is never read.
							stop();
						}

					}

				}
			} catch (Exception t) {
				t.printStackTrace(); 
			}

		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * True whenever getActiveNetworkInfo returns a network; cm must have been set by onCreate
	 * first, otherwise the static field is null.
	 */
	public static boolean isNetworkConnected() {
		if (cm.getActiveNetworkInfo() != null) {
			return true;
		} else {
			return false;
		}
		 
	}

	/**
	 * Uses the intent and connection built by registerXMPPService, which must run first.
	 */
	private void bindXMPPService() {
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void registerXMPPService() {

		// The intent has an empty data URI and a fixed action; onServiceConnected wraps the binder
		// in an XMPPChatServiceAdapter kept in mServiceAdapter.
		mServiceIntent = new Intent(this, XMPPService.class);
		Uri chatURI = Uri.parse("");
		mServiceIntent.setData(chatURI);
		mServiceIntent.setAction("org.whosthat.androidclient.XMPPSERVICE");

		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				mServiceAdapter = new XMPPChatServiceAdapter(IXMPPChatService.Stub.asInterface(service), "");
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};
	}
	
	private void startSipService() {
		// The start request and the account work in postStartSipService run on a new thread named
		// StartSip, not on the UI thread that calls this from onProgressUpdate.
		Thread t = new Thread("StartSip") {
			public void run() {
				Intent serviceIntent = new Intent("com.telvaria.service.SipService");
				// setPackage limits the implicit SipService intent to this app; the
				// outgoing_activity extra names this service's own component.
				serviceIntent.setPackage(getPackageName());
				serviceIntent.putExtra("outgoing_activity",
						new ComponentName(PingService.this, PingService.class));
				startService(serviceIntent);

				postStartSipService();
			};
		};
		t.start();

	}

	private void postStartSipService() {
		boolean firstCreation = false;

		// Only when the distribution skips its first settings screen: a run where
		// has_already_setup is absent resets all preferences to defaults, and the flag is set so
		// later runs do not.
		if (!CustomDistribution.showFirstSettingScreen()) {
			firstCreation = !prefProviderWrapper.getPreferenceBooleanValue(
					"has_already_setup", false);
			prefProviderWrapper
					.setPreferenceBooleanValue("has_already_setup", true);
			if (firstCreation) {
				prefProviderWrapper.resetAllDefaultValues();
			}
		}

		// The field starts false for each service instance, so the first call per instance also
		// consults the hasTriedOnceActivateAcc preference and skips update when it is set; later
		// calls always call update with the stored login.
		if (!hasTriedOnceActivateAcc) {
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
					new String[] { "id" }, null, null, null);
			if (c != null) {
				try {
					int nbrOfAccounts = c.getCount();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(THIS_FILE, "Something went wrong while retrieving the account", e);
				} finally {
					c.close();
				}
			}
			if(!(prefProviderWrapper.getPreferenceBooleanValue("hasTriedOnceActivateAcc",
					false))){
			String username = prefProviderWrapper.getPreferenceStringValue(
					SipManager.LOGIN_USERNAME_VAL, "default"); 
			String pass = prefProviderWrapper.getPreferenceStringValue(
					SipManager.LOGIN_PASSWORD_VAL, "default"); 
			// The login name is passed as the response, so update compares it against the "All
			// users are alloted" text.
			update(200, username, pass);
			}
			hasTriedOnceActivateAcc = true;

		} else {
			String username = prefProviderWrapper.getPreferenceStringValue(
					SipManager.LOGIN_USERNAME_VAL, "default"); 
			String pass = prefProviderWrapper.getPreferenceStringValue(
					SipManager.LOGIN_PASSWORD_VAL, "default"); 
			update(200, username, pass);
		}
	}

	private boolean isRegistered() {
		boolean retval = false;
		// Only rows whose active column is 1 are read, with the columns in ACC_PROJECTION.
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, ACC_PROJECTION, "active=?",
				new String[] { "1" }, null);
		SipProfile account = null;

		SipProfile toSelectAcc = null;
		SipProfile firstAvail = null;
		boolean retainCurrentAccount = false;
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							SipProfile acc = new SipProfile(c);
							AccountListUtils.AccountStatusDisplay accountStatusDisplay = AccountListUtils.getAccountDisplay(this,
									acc.id);
							// AccountListUtils decides whether the account is usable for calls;
							// the first such row is kept in firstAvail.
							if (accountStatusDisplay.availableForCalls) {
								// Try to stay with previous account if not
								// modified
								if (firstAvail == null) {
									firstAvail = acc;
								}
								// retainCurrentAccount is never set true, so the short-circuit
								// keeps the null account from being read and the loop runs to the
								// last row.
								if (retainCurrentAccount && account.id == acc.id) {
									toSelectAcc = acc;
									break;
								}
							}
						} while (c.moveToNext());
					}
				}
			} catch (Exception e) {
				// An exception ends the loop; an account found before it still counts.
				Log.e("PING_SERVICE", "Error on looping over sip profiles", e);
			} finally {
				c.close();
			}
		}
		// If has not select a current acc, take the first available
		if (toSelectAcc == null) {
			toSelectAcc = firstAvail;
		}

		// True exactly when at least one active account was available for calls; for example two
		// active rows with only the second usable still give true.
		boolean hasAvailableAccount = (toSelectAcc != null);
		if (hasAvailableAccount) {
			retval = true;
		}
		return retval;
	}
	
	/**
	 * As postStartSipService calls it, response carries the login name and pass its password.
	 */
	public void update(int code, String response,String pass) {
		String resFirst = "All users are alloted";
		// A response equal to "All users are alloted" changes nothing and leaves
		// hasTriedOnceActivateAcc as it was.
		if (!resFirst.equals(response)) {
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
					new String[] { "id" }, null, null, null);
			int accountCount = 0;
			if (c != null) {
				try {
					if (c.getCount() > 0) {
						accountCount = c.getCount();

					}
				} catch (Exception e) {
					Log.e("PING_SERVICE", "Something went wrong while retrieving the account", e);
				} finally {
					c.close();
				}
			}

			// No account && need to force_create
			if (accountCount == 0) {
				WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
				Intent accountIntent = null;
				if (distribWizard != null) {
					accountIntent = new Intent(this, BasePrefsWizard.class);
					accountIntent.putExtra("wizard", distribWizard.id);
				} else {
					accountIntent = new Intent(this, BasePrefsWizard.class);
				}
				if (accountIntent != null) {
					accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					accountIntent.putExtra("UserName", response);
					accountIntent.putExtra("pass", pass);
					startActivity(accountIntent);
					hasTriedOnceActivateAcc = true;
					return;
				}
			} else {

				// With at least one row, the row with id 1 is overwritten as an active Digest
				// account for the login, whatever other accounts exist.
				ContentValues cv = new ContentValues();
				cv.put("active", true);
				String username = response; 
				cv.put("username", username);
				String password = pass;
				cv.put("data", password);
				cv.put("realm", "*");
				String regUri = "sip:" + telvariaApplication.SERVER_HOST + ":5060"; 
				cv.put("reg_uri", regUri);
				cv.put("scheme", "Digest");
				cv.put("datatype", 0);
				cv.put("display_name", username);
				String PROXIES_SEPARATOR = "|";
				// Joining a single proxy gives just that string, so proxy equals regUri.
				String joinedProxies = TextUtils.join(PROXIES_SEPARATOR,new String[] { "sip:" + telvariaApplication.SERVER_HOST + ":5060" });
				cv.put("proxy", joinedProxies);
				String serverIp =ipAddress;
				// Only the part of ipAddress before any colon is the acc_id domain: with ipAddress
				// "h:5070" and login "alice", acc_id becomes sip:alice@h.
				String[] serverParts = serverIp.split(":");
				String serverPort = "5060";
				cv.put("acc_id", "sip:" + username + "@" + serverParts[0].trim());
				int id = 1;
				getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id), cv, null, null);
			
				// After the row is written the SIP service is started, naming SipHome as the
				// outgoing activity.
				Intent serviceIntent = new Intent("com.telvaria.service.SipService");
				serviceIntent.putExtra("outgoing_activity",
				new ComponentName(getApplicationContext(), SipHome.class));
				startService(serviceIntent);
				
				}

				hasTriedOnceActivateAcc = true;
			}
	

	}

	/**
	 * Columns handed to SipProfile(c) in isRegistered.
	 */
	private final static String[] ACC_PROJECTION = new String[] { "id", "acc_id",
			"reg_uri", "proxy", "default_uri_scheme",
			"display_name", "wizard" };
	private boolean hasTriedOnceActivateAcc = false;

	

}
