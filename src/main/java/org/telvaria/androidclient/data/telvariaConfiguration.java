/*
 * Holds the chat account and status settings as public fields that SmackableImp reads directly.
 * They are filled once in the constructor and filled again whenever any preference changes. The
 * two flags tell the connection code what a change needs, and that code clears them when it is
 * done: doConnect clears reconnect_required and setStatusFromConfig clears presence_required.
 */
package org.telvaria.androidclient.data;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import org.telvaria.androidclient.telvariaApplication;

/**
 * The chat settings, read from the default preferences and read again on every change of them.
 * A changed account asks for a reconnect, a changed status for a new presence.
 */
public class telvariaConfiguration implements OnSharedPreferenceChangeListener {

	public static final int DEFAULT_PORT = 5222;
	private static final String DEFAULT_DOMAIN = "203.0.113.10";

	public String jabberID;
	public String userName;
	/** The chat domain: the part of jabberID after "@". */
	public String service;
	public String password;
	/** The host and port the connection goes to: the server setting and 5222. */
	public String server;
	public int port;
	public String statusMode;
	public boolean autoConnect;

	public boolean reconnect_required = false;
	public boolean presence_required = false;

	private final SharedPreferences prefs;

	public telvariaConfiguration(SharedPreferences _prefs) {
		prefs = _prefs;
		prefs.registerOnSharedPreferenceChangeListener(this);
		loadPrefs(prefs);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these keys set the flags, and they are set before the reload; changes to any other
		// key just reload the fields.
		if ("account_jabberID".equals(key) || "account_jabberPW".equals(key))
			reconnect_required = true;
		if ("status_mode".equals(key))
			presence_required = true;
		loadPrefs(sharedPreferences);
	}

	private void loadPrefs(SharedPreferences prefs) {
		jabberID = prefs.getString("account_jabberID", "");
		password = prefs.getString("account_jabberPW", "");
		statusMode = prefs.getString("status_mode", "available");
		autoConnect = prefs.getBoolean("connstartup", false);
		// The host always comes from telvariaApplication.SERVER_HOST, never from the preferences.
		server = telvariaApplication.SERVER_HOST;
		port = DEFAULT_PORT;
		int at = jabberID.indexOf('@');
		userName = at < 0 ? jabberID : jabberID.substring(0, at);
		service = at < 0 ? DEFAULT_DOMAIN : jabberID.substring(at + 1);
	}
}
