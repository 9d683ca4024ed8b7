/*
 * Runs the contact sync the way a change in the phone book would, via MyContentObserver.onChange,
 * and reads back what it stored in ContactProvider. Numbers of registered users come back with
 * contact type 1 and their user id as SIP number, other numbers are stored with type 0 and empty
 * ids, and a short number gets no row. The phone book numbers are written in spaced, dashed and
 * trunk-prefixed forms, so the expected rows also show how the sync reduces a number to digits.
 * contact() turns one provider row into a single string so each case is one assertion.
 */
package com.telvaria.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.ui.PhoneBook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.contactsyn.MyContentObserver;

/** The contact sync: the phone book's numbers go to the server, which tells which belong to users. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

	@After
	public void restoreExecutor() {
		// Restores the default AsyncTask executor so the paused one used here does not carry into
		// other tests.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** jid, contact type and SIP number stored for the number, or "none". */
	private static String contact(Application app, String mobile) {
		Cursor c = app.getContentResolver().query(ContactProvider.CONTENT_URI, null, "mobile = ?", new String[] { mobile }, null);
		try {
			if (!c.moveToFirst()) {
				// "none" cannot clash with a real row, because the joined form always contains two
				// spaces.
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
		PhoneBook.install();
		// Writes the friend's number in international form with a plus, a space and a dash; the
		// row is expected under the bare friend.mobile, so the sync must strip these.
		PhoneBook.add(1, "Friend", "+" + friend.mobile.substring(0, 2) + " " + friend.mobile.substring(2, 7) + "-" + friend.mobile.substring(7), Phone.TYPE_MOBILE);
		// Writes a local form, "(0" plus the third to fifth digits and ")" then the rest; the row
		// is expected under "0" plus every digit after the first two.
		PhoneBook.add(2, "Colleague", "(0" + colleague.mobile.substring(2, 5) + ") " + colleague.mobile.substring(5), Phone.TYPE_WORK);
		PhoneBook.add(3, "Shop", "555 0100 200", Phone.TYPE_WORK);
		PhoneBook.add(4, "Voicemail", "12345", Phone.TYPE_OTHER);
		// Clears the static sync flag so a value left by an earlier test does not carry into this
		// run.
		telvariaApplication.Iscontactsyn = false;
		PausedExecutorService background = AccountFixture.background();

		new MyContentObserver(app).onChange(false);
		// onChange only queues the sync on the paused executor; settle runs it and the server
		// round trip.
		AccountFixture.settle(background);

		assertEquals(friend.mobile + " 1 " + friend.userid, contact(app, friend.mobile));
		assertEquals(colleague.mobile + " 1 " + colleague.userid, contact(app, "0" + colleague.mobile.substring(2)));
		// Empty jid and SIP number with type 0: the spaced non-user number is stored as digits
		// only.
		assertEquals(" 0 ", contact(app, "5550100200"));
		// The five-digit number gets no row at all.
		assertEquals("none", contact(app, "12345"));
	}
}
