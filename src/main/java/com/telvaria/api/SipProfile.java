/*
 * Wraps the accounts provider's uris and reads a row id from a cursor the caller has already
 * positioned; the constructor never moves the cursor.
 */
package com.telvaria.api;

import android.database.Cursor;
import android.net.Uri;

/**
 * One SIP account row of com.telvaria.db.DBProvider.
 */
public class SipProfile {
	public static final Uri ACCOUNT_URI = Uri.parse("content://com.telvaria.db/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.telvaria.db/accounts/");

	/** -1 when the cursor holds no id. */
	public long id = -1;

	/**
	 * Reads the current row; every projection used by the callers holds the "id" column.
	 */
	public SipProfile(Cursor c) {
		// getColumnIndex gives -1 when the projection lacks the column, which leaves id at -1.
		int index = c.getColumnIndex("id");
		if (index != -1) {
			id = c.getLong(index);
		}
	}
}
