package com.telvaria.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telvaria.R;

/**
 * Settings screen for the action com.telvaria.ui.action.PREFS_GLOBAL (opened by SettingScreen).
 * The values live in the default shared preferences.
 */
public class PrefsGlobal extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_global);
	}
}
