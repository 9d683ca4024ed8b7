/*
 * Stands in for the contacts provider under ContactsContract's authority and answers queries from
 * a static list filled by add. query branches on the first path segment: 'contacts' yields one row
 * per contact id, 'phone_lookup' keeps only the rows whose number equals the last segment, and any
 * other path returns phone rows. install must run before the code under test queries, and it
 * clears the rows left by earlier tests. Inserts, deletes and updates throw.
 */
package com.telvaria.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider as the tests fill it: contacts (one row per contact id), phone
 * numbers (data/phones, sorted by name, optionally of the contact id given as selection argument)
 * and the number lookup (phone_lookup/NUMBER).
 */
public class PhoneBook extends ContentProvider {
	/** contact id, name, number, phone type */
	private static final List<Object[]> PHONES = new ArrayList<Object[]>();

	/** Empties the phone book and registers it as the contacts provider. */
	public static void install() {
		// The list is static and so outlives each test; clearing it here keeps tests independent.
		PHONES.clear();
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	public static void add(long contactId, String name, String number, int type) {
		PHONES.add(new Object[] { contactId, name, number, type });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPathSegments().get(0);
		boolean contacts = path.equals("contacts");
		// A null projection gets default columns for its kind: id, name and photo for contacts;
		// contact id, name, number and type otherwise.
		if (projection == null) {
			projection = contacts ? new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.PHOTO_URI } : new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE };
		}
		MatrixCursor c = new MatrixCursor(projection);
		// Sorts a copy, so PHONES keeps add order while every query returns rows in name order.
		// Equal names keep their add order because List.sort is stable.
		List<Object[]> phones = new ArrayList<Object[]>(PHONES);
		phones.sort((a, b) -> ((String) a[1]).compareTo((String) b[1]));
		Set<Object> listed = new HashSet<Object>();
		for (Object[] phone : phones) {
			// A row is skipped when a lookup number differs, when a selection argument is given
			// and the contact id differs, or when 'contacts' has already listed this id. The
			// selection text itself is ignored. For example, contact 1 added twice comes back once
			// from 'contacts', taken from its first row after sorting.
			if (path.equals("phone_lookup") && !phone[2].equals(uri.getLastPathSegment())
					|| selectionArgs != null && !String.valueOf(phone[0]).equals(selectionArgs[0])
					|| contacts && !listed.add(phone[0])) {
				continue;
			}
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Column names map onto the stored row. Contacts._ID shares its name with
				// PhoneLookup._ID, so it also gets the contact id. Unknown columns such as the
				// photo come back null.
				switch (projection[i]) {
				case ContactsContract.CommonDataKinds.Phone.CONTACT_ID:
				case ContactsContract.PhoneLookup._ID:
					row[i] = phone[0];
					break;
				case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
					row[i] = phone[1];
					break;
				case ContactsContract.CommonDataKinds.Phone.NUMBER:
				case ContactsContract.PhoneLookup.NUMBER:
					row[i] = phone[2];
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE:
					row[i] = phone[3];
					break;
				default:
					row[i] = null;
				}
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
