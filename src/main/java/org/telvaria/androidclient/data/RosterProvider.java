/*
 * Declares the roster table for TableProvider. The UNIQUE jid lets SmackableImp update a contact's
 * row in place and insert a row only when no row matched.
 */
package org.telvaria.androidclient.data;

import android.net.Uri;

/**
 * The chat roster with presence: status_mode is a StatusMode ordinal.
 */
public class RosterProvider extends TableProvider {

	public static final String AUTHORITY = "org.telvaria.androidclient.data.RosterProvider";
	public static final String TABLE_NAME = "roster";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public RosterProvider() {
		super("roster.db", TABLE_NAME, "jid TEXT UNIQUE, alias TEXT, status_mode INTEGER, status_message TEXT, "
				+ "roster_group TEXT");
	}
}
