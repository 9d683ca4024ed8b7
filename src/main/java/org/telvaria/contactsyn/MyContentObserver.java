/*
 * Starts a contact sync task when a watched content change is reported, but skips the change if a
 * sync is flagged as running or one was started within the threshold window.
 */
package org.telvaria.contactsyn;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.preference.PreferenceManager;

import com.telvaria.utils.TelvariaContactSyncing;

import org.telvaria.androidclient.telvariaApplication;

public class MyContentObserver extends ContentObserver {
	Context context;
	SharedPreferences sharedPreferences;
	long lastTimeofCall = 0;
	long lastTimeofUpdate = 0;
	/**
	 * Minimum gap in milliseconds between sync starts: a change 5 s after a started sync is
	 * dropped, and one at 11 s starts another.
	 */
	long threshold_time = 10000;

	public MyContentObserver(Context c) {
		// With a null handler, onChange runs on a binder thread instead of being posted to a
		// looper.
		super(null);
		context = c;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		try {
			lastTimeofCall = System.currentTimeMillis();
			// Start a sync only when none is running and the last one was started long enough ago
			if (!telvariaApplication.Iscontactsyn) {
				if ((lastTimeofCall - lastTimeofUpdate) > threshold_time) {
					new TelvariaContactSyncing(context).execute("contactobserver");
					lastTimeofUpdate = System.currentTimeMillis();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
