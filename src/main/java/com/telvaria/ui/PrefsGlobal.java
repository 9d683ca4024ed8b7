/*
 * Shows the settings described by R.xml.prefs_global.
 */
package com.telvaria.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telvaria.R;

import org.telvaria.androidclient.telvariaApplication;

/**
 * Settings screen for the action com.telvaria.ui.action.PREFS_GLOBAL (opened by SettingScreen).
 * The values live in telvariaApplication.SERVER_PREFERENCES.
 */
public class PrefsGlobal extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, which binds each preference to the store
		// named at that moment; otherwise they would use the default preferences file.
		getPreferenceManager().setSharedPreferencesName(telvariaApplication.SERVER_PREFERENCES);
		addPreferencesFromResource(R.xml.prefs_global);
	}
}
