/*
 * Wraps the context's default SharedPreferences with string and boolean getters and setters, and
 * adds an incoming-call rule built from two boolean keys. getAllIncomingNetworks turns those keys
 * into a set of network kinds, and isValidConnectionForIncoming checks the current active network
 * against that set. Every write goes through commit, so it is stored before the setter returns.
 */
package com.telvaria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the application preferences (the default SharedPreferences). Besides the
 * plain values, it holds the two settings that say on which networks incoming calls are taken:
 * "use_wifi_in" and "use_mobile_in" (both true by default).
 */
public class PreferencesProviderWrapper {
	private static final String USE_WIFI_IN = "use_wifi_in";
	private static final String USE_MOBILE_IN = "use_mobile_in";
	private static final boolean DEFAULT_USE_WIFI_IN = true;
	private static final boolean DEFAULT_USE_MOBILE_IN = true;

	/**
	 * The context is kept for the connectivity lookup, while prefs is fetched once in the
	 * constructor.
	 */
	private Context context;
	private SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setPreferenceStringValue(String key, String value) {
		// Each setter opens its own editor, so two setter calls make two separate writes.
		prefs.edit().putString(key, value).commit();
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * Networks ("wifi", "mobile") on which incoming calls are taken.
	 */
	public Set<String> getAllIncomingNetworks() {
		// A new set is built on every call. When both keys are false it is empty, and no network
		// is accepted.
		Set<String> networks = new HashSet<String>();
		if (prefs.getBoolean(USE_WIFI_IN, DEFAULT_USE_WIFI_IN)) {
			networks.add("wifi");
		}
		if (prefs.getBoolean(USE_MOBILE_IN, DEFAULT_USE_MOBILE_IN)) {
			networks.add("mobile");
		}
		return networks;
	}

	/**
	 * True when the active network is connected and incoming calls are taken on its kind.
	 */
	public boolean isValidConnectionForIncoming() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both lead to false below.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		// Any type other than Wi-Fi counts as mobile, so for example an Ethernet link is checked
		// against "use_mobile_in".
		String kind = (info.getType() == ConnectivityManager.TYPE_WIFI) ? "wifi" : "mobile";
		return getAllIncomingNetworks().contains(kind);
	}

	/**
	 * Puts the settings this class has defaults for back to those defaults. Login values and
	 * flags are left as they are.
	 */
	public void resetAllDefaultValues() {
		// Both keys go into one edit with a single commit, so they change together.
		prefs.edit().putBoolean(USE_WIFI_IN, DEFAULT_USE_WIFI_IN)
				.putBoolean(USE_MOBILE_IN, DEFAULT_USE_MOBILE_IN).commit();
	}
}
