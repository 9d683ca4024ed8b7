/*
 * Runs the chat connection as an Android service around one SmackableImp built in onCreate. Every
 * state change SmackableImp reports goes to roster clients as an ordinal, and it settles a start's
 * single answer broadcast when one is pending. A start runs the connect on a fresh thread. Both
 * binders forward to the same SmackableImp, which holds all connection state. onDestroy
 * unregisters the relay before asking for OFFLINE.
 */
package org.telvaria.androidclient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.telvaria.R;

import org.telvaria.androidclient.IXMPPRosterCallback;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.data.telvariaConfiguration;
import org.telvaria.androidclient.exceptions.telvariaXMPPException;
import org.telvaria.androidclient.util.ConnectionState;

/**
 * Holds the chat connection. Bound with the action org.whosthat.androidclient.XMPPSERVICE it hands
 * out the chat binder, with any other the roster binder. A start (boolean extra "create_account")
 * connects with the stored account and answers with the broadcast "com.ccd.close", extra "Value":
 * "Success" once online, "Failed" when the connection could not be made; only holders of
 * CLOSE_PERMISSION send and receive it. Stopping disconnects.
 */
public class XMPPService extends Service {

	private static final String TAG = "XMPPService";
	/** The app's own signature permission that guards the "com.ccd.close" answer. */
	public static final String CLOSE_PERMISSION = "com.telvaria.permission.CLOSE";

	private telvariaConfiguration mConfig;
	private SmackableImp mSmackable;
	/** A start asked for a connection and still owes its "com.ccd.close" answer. */
	private volatile boolean mConnectRequested = false;
	/**
	 * Remote roster clients to notify; RemoteCallbackList drops entries whose process has died.
	 */
	private final RemoteCallbackList<IXMPPRosterCallback> mRosterCallbacks = new RemoteCallbackList<IXMPPRosterCallback>();

	@Override
	public void onCreate() {
		super.onCreate();
		mConfig = telvariaApplication.getConfig(this);
		mSmackable = new SmackableImp(mConfig, getContentResolver(), this);
		mSmackable.registerCallback(new XMPPServiceCallback() {
			public void connectionStateChanged() {
				ConnectionState cs = mSmackable.getConnectionState();
				broadcastConnectionState(cs);
				// CONNECTING is a step, not an outcome, so it never settles a start; any other
				// state does, with ONLINE giving "Success" and every other state "Failed". The
				// flag is cleared before sending, so each start gets one answer: CONNECTING, then
				// ONLINE, then OFFLINE answers "Success" once.
				if (mConnectRequested && cs != ConnectionState.CONNECTING) {
					mConnectRequested = false;
					sendBroadcast(new Intent("com.ccd.close").putExtra("Value",
							cs == ConnectionState.ONLINE ? "Success" : "Failed"), CLOSE_PERMISSION);
				}
			}
		});
		// With autoConnect set the service goes online on creation alone; this owes no answer
		// because the flag is still false.
		if (mConfig.autoConnect)
			mSmackable.requestConnectionState(ConnectionState.ONLINE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final boolean create_account = intent.getBooleanExtra("create_account", false);
		// Set before the thread starts so the first state change of this attempt already sees it;
		// volatile because the callback may run on another thread.
		mConnectRequested = true;
		// doConnect runs on its own thread so onStartCommand returns at once; a connect exception
		// is only logged, and the answer then rests on the state callbacks.
		new Thread("XMPPService connect") {
			public void run() {
				try {
					mSmackable.doConnect(create_account);
				} catch (telvariaXMPPException e) {
					Log.e(TAG, "connect failed", e);
				}
			}
		}.start();
		// After the process is killed the system redelivers this intent, so a restart connects
		// again with the same create_account value.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only an exact match of the chat action gets the chat binder; a null or any other action
		// gets the roster binder.
		if ("org.whosthat.androidclient.XMPPSERVICE".equals(intent.getAction()))
			return mChatBinder;
		return mRosterBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered first so the move to OFFLINE below neither reaches roster clients nor sends
		// a pending answer; kill then drops every remaining client.
		mSmackable.unRegisterCallback();
		mSmackable.requestConnectionState(ConnectionState.OFFLINE);
		mRosterCallbacks.kill();
	}

	/**
	 * Synchronized because RemoteCallbackList allows one broadcast at a time, and callers on
	 * different threads would otherwise nest beginBroadcast. A client that throws RemoteException
	 * is logged and skipped, and the rest still get the ordinal.
	 */
	private synchronized void broadcastConnectionState(ConnectionState cs) {
		int n = mRosterCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				mRosterCallbacks.getBroadcastItem(i).connectionStateChanged(cs.ordinal());
			} catch (RemoteException e) {
				Log.e(TAG, "connectionStateChanged", e);
			}
		}
		mRosterCallbacks.finishBroadcast();
	}

	/**
	 * What Login and VarificationScreen compare with R.string.conn_connecting to learn whether the
	 * connection they started went wrong: that text while connecting or online (a state read after
	 * the callback may already be ONLINE), otherwise the state's own text, with the last error once
	 * a connection failed or broke.
	 */
	private String getConnectionStateString() {
		switch (mSmackable.getConnectionState()) {
		case CONNECTING:
		case ONLINE:
			return getString(R.string.conn_connecting);
		case OFFLINE:
			return getString(R.string.conn_offline);
		case DISCONNECTING:
			return getString(R.string.conn_disconnecting);
		default:
			return getString(R.string.conn_failed, mSmackable.getLastError());
		}
	}

	private final IXMPPRosterService.Stub mRosterBinder = new IXMPPRosterService.Stub() {
		public int getConnectionState() {
			return mSmackable.getConnectionState().ordinal();
		}

		public String getConnectionStateString() {
			return XMPPService.this.getConnectionStateString();
		}

		public boolean isAuthenticated() {
			return mSmackable.isAuthenticated();
		}

		public void connect() {
			mSmackable.requestConnectionState(ConnectionState.ONLINE);
		}

		public void disconnect() {
			mSmackable.requestConnectionState(ConnectionState.OFFLINE);
		}

		public void setStatusFromConfig() {
			mSmackable.setStatusFromConfig();
		}

		public void removeRosterItem(String user) {
			try {
				mSmackable.removeRosterItem(user);
			} catch (telvariaXMPPException e) {
				Log.e(TAG, "removeRosterItem", e);
			}
		}

		public void registerRosterCallback(IXMPPRosterCallback callback) {
			if (callback != null)
				mRosterCallbacks.register(callback);
		}

		public void unregisterRosterCallback(IXMPPRosterCallback callback) {
			if (callback != null)
				mRosterCallbacks.unregister(callback);
		}
	};

	private final IXMPPChatService.Stub mChatBinder = new IXMPPChatService.Stub() {
		public void sendMessage(String user, String message) {
			mSmackable.sendMessage(user, message);
		}

		public void sendImage(String toJid, String message, String requestId, long insertId, String content_type,
				String content_length) {
			// Adds the signed-in user's jabberID as sender; sendVideo does the same, and
			// sendDcomentFile and sendGroupRequest reorder their arguments for SmackableImp.
			mSmackable.sendImage(toJid, mConfig.jabberID, message, requestId, insertId, content_type, content_length);
		}

		public void sendVideo(String toJid, String message, String requestId, long insertId, String content_type,
				String content_length) {
			mSmackable.sendVideo(toJid, mConfig.jabberID, message, requestId, insertId, content_type, content_length);
		}

		public void sendDcomentFile(String toJid, String message, String extension, long packetID) {
			mSmackable.sendDcomentFile(extension, toJid, mConfig.jabberID, message, packetID);
		}

		public void sendGroupRequest(String toJid, String body, String type) {
			mSmackable.sendGroupRequest(type, toJid, body);
		}

		public boolean isAuthenticated() {
			return mSmackable.isAuthenticated();
		}
	};
}
