/*
 * Runs without a layout: it builds one account row from the extras of the starting intent and
 * inserts it through the SipProfile account URI. It then starts the SIP service with SipHome as
 * the outgoing-call screen and finishes.
 */
package com.telvaria.wizards;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.telvaria.api.SipProfile;
import com.telvaria.ui.SipHome;

import org.telvaria.androidclient.telvariaApplication;

/**
 * Creates the SIP account from the extras "UserName", "pass" and "wizard" (as PingService starts
 * it), starts the SIP engine and closes.
 */
public class BasePrefsWizard extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String username = intent.getStringExtra("UserName");

		// the same row PingService.update writes
		ContentValues cv = new ContentValues();
		cv.put("active", true);
		cv.put("wizard", intent.getStringExtra("wizard"));
		cv.put("username", username);
		cv.put("data", intent.getStringExtra("pass"));
		cv.put("realm", "*");
		cv.put("reg_uri", "sip:" + telvariaApplication.SERVER_HOST + ":5060");
		cv.put("scheme", "Digest");
		cv.put("datatype", 0);
		cv.put("display_name", username);
		// Joining a one-element array adds no "|", so the proxy is the same single address as
		// reg_uri.
		cv.put("proxy", TextUtils.join("|", new String[] { "sip:" + telvariaApplication.SERVER_HOST + ":5060" }));
		// Only the part of SERVER_HOST before any colon is used, so "h:5080" gives "h", and a host
		// with no colon is used whole.
		cv.put("acc_id", "sip:" + username + "@" + telvariaApplication.SERVER_HOST.split(":")[0].trim());
		getContentResolver().insert(SipProfile.ACCOUNT_URI, cv);

		Intent serviceIntent = new Intent("com.telvaria.service.SipService");
		serviceIntent.putExtra("outgoing_activity", new ComponentName(this, SipHome.class));
		startService(serviceIntent);
		finish();
	}
}
