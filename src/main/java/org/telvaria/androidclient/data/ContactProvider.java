/*
 * Declares the contacts table for TableProvider: the file contact.db, its columns and the URI
 * through which it is read and written. Every row also gets the _id key that the base class adds.
 */
package org.telvaria.androidclient.data;

import android.net.Uri;

/**
 * The phone book merged with the app's users: contact_type '0' device only, '1' app user.
 */
public class ContactProvider extends TableProvider {

	public static final String AUTHORITY = "org.telvaria.androidclient.data.ContactProvider";
	public static final String TABLE_NAME = "contacts";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public ContactProvider() {
		super("contact.db", TABLE_NAME, "jid TEXT, name TEXT, mobile TEXT, status_message TEXT, image_uri TEXT, "
				+ "sipnumber TEXT, contact_type TEXT");
	}
}
