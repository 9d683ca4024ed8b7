/*
 * Wraps the roster service binder so that screens can call it without handling RemoteException.
 * Each method forwards one call to the stub and logs any RemoteException under TAG. Calls that
 * return nothing simply have no effect on failure. Queries fall back to OFFLINE, null or false.
 */
package org.telvaria.androidclient;

import android.os.RemoteException;
import android.util.Log;

import org.telvaria.androidclient.service.IXMPPRosterService;
import org.telvaria.androidclient.util.ConnectionState;

/**
 * Wraps the roster binder of XMPPService for the screens; a failed remote call is logged and
 * answered with the offline values.
 */
public class XMPPRosterServiceAdapter {

	private static final String TAG = "XMPPRosterServiceAdapter";
	/**
	 * The stub is fixed at construction, so after the service is rebound a new adapter is needed.
	 */
	private IXMPPRosterService xmppServiceStub;

	public XMPPRosterServiceAdapter(IXMPPRosterService xmppServiceStub) {
		this.xmppServiceStub = xmppServiceStub;
	}

	public void registerUICallback(IXMPPRosterCallback uiCallback) {
		try {
			xmppServiceStub.registerRosterCallback(uiCallback);
		} catch (RemoteException e) {
			Log.e(TAG, "registerUICallback", e);
		}
	}

	public void unregisterUICallback(IXMPPRosterCallback uiCallback) {
		try {
			xmppServiceStub.unregisterRosterCallback(uiCallback);
		} catch (RemoteException e) {
			Log.e(TAG, "unregisterUICallback", e);
		}
	}

	public ConnectionState getConnectionState() {
		try {
			// The service sends an int that is used as an index into the declaration order of
			// ConnectionState, so 0 maps to the first constant. The enum order must therefore
			// match the service's numbering. Only RemoteException is caught here.
			return ConnectionState.values()[xmppServiceStub.getConnectionState()];
		} catch (RemoteException e) {
			Log.e(TAG, "getConnectionState", e);
		}
		return ConnectionState.OFFLINE;
	}

	public String getConnectionStateString() {
		try {
			return xmppServiceStub.getConnectionStateString();
		} catch (RemoteException e) {
			Log.e(TAG, "getConnectionStateString", e);
		}
		// Callers get null when the remote call fails.
		return null;
	}

	public boolean isAuthenticated() {
		try {
			return xmppServiceStub.isAuthenticated();
		} catch (RemoteException e) {
			Log.e(TAG, "isAuthenticated", e);
		}
		// A failed call reads as not authenticated.
		return false;
	}

	public void connect() {
		try {
			xmppServiceStub.connect();
		} catch (RemoteException e) {
			Log.e(TAG, "connect", e);
		}
	}

	public void disconnect() {
		try {
			xmppServiceStub.disconnect();
		} catch (RemoteException e) {
			Log.e(TAG, "disconnect", e);
		}
	}

	public void setStatusFromConfig() {
		try {
			xmppServiceStub.setStatusFromConfig();
		} catch (RemoteException e) {
			Log.e(TAG, "setStatusFromConfig", e);
		}
	}

	public void removeRosterItem(String user) {
		try {
			xmppServiceStub.removeRosterItem(user);
		} catch (RemoteException e) {
			Log.e(TAG, "removeRosterItem", e);
		}
	}
}
