/*
 * Reads the "active" column of one account row through the content resolver and combines it with
 * the engine-wide SipMessage.isRegistered flag. Each call builds a new display object, which
 * belongs to the caller.
 */
package com.telvaria.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.telvaria.api.SipMessage;
import com.telvaria.api.SipProfile;

/**
 * State of the SIP accounts.
 */
public class AccountListUtils {

	public static class AccountStatusDisplay {
		/** The account is active and the SIP engine has it registered. */
		public boolean availableForCalls = false;
	}

	public static AccountStatusDisplay getAccountDisplay(Context context, long accountId) {
		AccountStatusDisplay display = new AccountStatusDisplay();
		Cursor c = context.getContentResolver().query(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId), new String[] { "active" },
				null, null, null);
		if (c != null) {
			try {
				// The order of the checks matters, since getInt(0) may read the only projected
				// column only after moveToFirst finds a row. For example, "active" 0 gives false
				// whatever the registration state, and a null cursor or an empty one also leaves
				// false.
				display.availableForCalls = c.moveToFirst() && c.getInt(0) == 1 && SipMessage.isRegistered;
			} finally {
				c.close();
			}
		}
		return display;
	}
}
