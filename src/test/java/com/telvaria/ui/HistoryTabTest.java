/*
 * Tests the history tab on SipHome. Two dialled calls fill the log, and tapping a row returns its
 * number to the dialler without the host part. A long press asks for confirmation, and only the
 * positive button removes the entry, from both the list and the DBAdapter log. The paused executor
 * and idle() control when the list is refreshed.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.data.HistoryRecord;
import com.telvaria.db.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The history tab lists the call log; a tap hands the number to the dialler, a long press deletes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
	private Application app;
	private PausedExecutorService background;

	@Before
	public void setUp() {
		app = AppHost.start();
		background = HomeFixture.background();
		PhoneBook.install();
		PhoneBook.add(1, "Bob Stone", "5551234", Phone.TYPE_MOBILE);
		HomeFixture.signIn(app, "alice");
		// Creates the SIP account up front, since calls are logged only when one exists.
		HomeFixture.createAccount(app, "alice");
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/**
	 * Switches to the history tab and fetches the list again after settling, so it reflects the
	 * current log.
	 */
	private ListView showHistory(SipHome home) {
		home.findViewById(R.id.tab_history).performClick();
		HomeFixture.settle(background);
		return (ListView) home.findViewById(R.id.list_history);
	}

	@Test
	public void tapDialsAgainAndLongPressDeletesOnlyWhenConfirmed() {
		SipHome home = HomeFixture.home(background);
		HomeFixture.dial(home, "5551234");
		HomeFixture.dial(home, "00011777");
		ListView list = showHistory(home);
		assertEquals(2, list.getAdapter().getCount());
		// The newest call comes first, so the second dial is at position 0.
		assertEquals("00011777@127.0.0.1:5060", ((HistoryRecord) list.getAdapter().getItem(0)).getPhoneNumber());

		list.performItemClick(null, 0, 0);
		HomeFixture.settle(background);
		// Only the digits before the host part go into the number field.
		assertEquals("00011777", ((EditText) home.findViewById(R.id.numpad_number)).getText().toString());

		// Opens the tab again after the tap before using the list for the long presses.
		list = showHistory(home);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling keeps both rows; idle() runs any pending main-looper work first.
		HomeFixture.idle();
		assertEquals(2, list.getAdapter().getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HomeFixture.idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("5551234@127.0.0.1:5060", ((HistoryRecord) list.getAdapter().getItem(0)).getPhoneNumber());
		// The delete also removed the row from the database, not only from the list.
		assertEquals(1, new DBAdapter(app).getAllLogs().size());
	}
}
