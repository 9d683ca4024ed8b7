// Plain stand-in for the SIP calling engine, which is not rebuilt: a placed call is only recorded
// in the app's call log (outgoing, now, 0 s, the number); nothing is dialled.
package com.telvaria.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;

import com.telvaria.api.ISipService;
import com.telvaria.api.SipMessage;
import com.telvaria.api.SipProfile;
import com.telvaria.db.DBAdapter;

public class SipService extends Service {

	private final BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SipMessage.isRegistered = false;
		}
	};

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCallWithOptions(String number, int accountId, Bundle opts) {
			// the account's registrar host, e.g. "sip:127.0.0.1:5060"
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
					new String[] { "reg_uri" }, null, null, null);
			String host = null;
			if (c != null) {
				if (c.moveToFirst()) {
					host = c.getString(0).replace("sip:", "");
				}
				c.close();
			}
			if (host == null) {
				return;
			}
			String address = "<sip:" + number + "@" + host + ">";
			DBAdapter db = new DBAdapter(SipService.this);
			db.insertLog(address, address, System.currentTimeMillis(), CallLog.Calls.OUTGOING_TYPE, 0, "Not connected");
			db.close();
		}

		@Override
		public void ignoreNextOutgoingCallFor(String number) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(unregisterReceiver, new IntentFilter("com.telvaria.service.ACTION_OUTGOING_UNREGISTER"));
	}

	/** Started with the accounts set: an active account counts as registered. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "id" }, "active=?",
				new String[] { "1" }, null);
		if (c != null) {
			SipMessage.isRegistered = c.getCount() > 0;
			c.close();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(unregisterReceiver);
		super.onDestroy();
	}
}
