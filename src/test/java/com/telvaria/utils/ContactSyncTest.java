package com.telvaria.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.contactsyn.MyContentObserver;

/** The contact sync: the phone book's numbers go to the server, which tells which belong to users. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

	/** The phone's contacts as the sync reads them: one number per contact. */
	public static class Phones extends ContentProvider {
		static final List<String[]> CONTACTS = new ArrayList<String[]>(); // name, number

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "photo_uri", "has_phone_number" });
				for (int i = 0; i < CONTACTS.size(); i++) {
					c.addRow(new Object[] { String.valueOf(i), CONTACTS.get(i)[0], null, "1" });
				}
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "contact_id", "data1" });
			String[] contact = CONTACTS.get(Integer.parseInt(args[0]));
			c.addRow(new Object[] { args[0], contact[1] });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void restoreExecutor() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** jid, contact type and SIP number stored for the number, or "none". */
	private static String contact(Application app, String mobile) {
		Cursor c = app.getContentResolver().query(ContactProvider.CONTENT_URI, null, "mobile = ?", new String[] { mobile }, null);
		try {
			if (!c.moveToFirst()) {
				return "none";
			}
			return c.getString(c.getColumnIndex("jid")) + " " + c.getString(c.getColumnIndex("contact_type")) + " "
					+ c.getString(c.getColumnIndex("sipnumber"));
		} finally {
			c.close();
		}
	}

	@Test
	public void phoneBookNumbersOfUsersBecomeAppContacts() throws Exception {
		Application app = AppHost.start();
		User me = AccountFixture.newUser();
		User friend = AccountFixture.newUser();
		User colleague = AccountFixture.newUser();
		AccountFixture.signIn(app, me);
		Phones.CONTACTS.clear();
		Phones.CONTACTS.add(new String[] { "Friend", "+" + friend.mobile.substring(0, 2) + " " + friend.mobile.substring(2, 7) + "-" + friend.mobile.substring(7) });
		Phones.CONTACTS.add(new String[] { "Colleague", "(0" + colleague.mobile.substring(2, 5) + ") " + colleague.mobile.substring(5) });
		Phones.CONTACTS.add(new String[] { "Shop", "555 0100 200" });
		Phones.CONTACTS.add(new String[] { "Voicemail", "12345" });
		Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
		telvariaApplication.Iscontactsyn = false;
		PausedExecutorService background = AccountFixture.background();

		new MyContentObserver(app).onChange(false);
		AccountFixture.settle(background);

		assertEquals(friend.mobile + " 1 " + friend.userid, contact(app, friend.mobile));
		assertEquals(colleague.mobile + " 1 " + colleague.userid, contact(app, "0" + colleague.mobile.substring(2)));
		assertEquals(" 0 ", contact(app, "5550100200"));
		assertEquals("none", contact(app, "12345"));
	}
}
