/*
 * Checks CallHistoryActivity's all and missed views, single and full deletion, and HistoryInfo's
 * dial-back, chat and add-contact actions. setUp leaves a log of two calls: one from dialing a
 * phone-book number through SipHome, and one missed call written straight through DBAdapter as the
 * engine would. Rows are read by asking the list's adapter for fresh views, so the tests do not
 * depend on what the ListView has laid out. The background executor is paused; tearDown restores
 * the default so it does not affect later tests.
 */
package org.telvaria.activities_and_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.db.DBAdapter;
import com.telvaria.ui.HomeFixture;
import com.telvaria.ui.PhoneBook;
import com.telvaria.ui.SipHome;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.chat.ChatWindow;

/** The call log screen (all, missed, delete one, delete all) and its call details. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
	private Application app;
	private PausedExecutorService background;

	@Before
	public void setUp() {
		app = AppHost.start();
		background = HomeFixture.background();
		PhoneBook.install();
		PhoneBook.add(1, "Bob Stone", "5551234", Phone.TYPE_MOBILE);
		HomeFixture.signIn(app, "alice");
		HomeFixture.createAccount(app, "alice");
		SipHome home = HomeFixture.home(background);
		// Dialing the phone-book number writes the first of the two log rows the tests count.
		HomeFixture.dial(home, "5551234");
		// the engine's record of a missed call from the app user 777
		DBAdapter db = new DBAdapter(app);
		// One minute in the past, so in the newest-first list this missed call sits below the call
		// just dialed.
		db.insertLog("<sip:00011777@127.0.0.1:5060>", "<sip:00011777@127.0.0.1:5060>", System.currentTimeMillis() - 60000,
				3, 0, "Missed");
		db.close();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private View row(CallHistoryActivity log, int position) {
		ListView calls = (ListView) log.findViewById(R.id.historyList);
		// Passing null as convertView inflates a new row each call; clicks on it still go to the
		// adapter's handlers.
		return calls.getAdapter().getView(position, null, calls);
	}

	private int rows(CallHistoryActivity log) {
		return ((ListView) log.findViewById(R.id.historyList)).getAdapter().getCount();
	}

	@Test
	public void allAndMissedCallsThenDeleteOneAndDeleteAll() {
		CallHistoryActivity log = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
		// The dialed call and the missed call.
		assertEquals(2, rows(log));
		log.findViewById(R.id.missedCalls).performClick();
		assertEquals(1, rows(log));
		// No phone-book entry matches, so the row shows 777 taken from the SIP URI.
		assertEquals("777", ((TextView) row(log, 0).findViewById(R.id.contact_name)).getText().toString());
		log.findViewById(R.id.allCalls).performClick();
		assertEquals(2, rows(log));

		log.findViewById(R.id.edit).performClick();
		// Row 0 is the dialed call, named from the phone book.
		assertEquals("Bob Stone", ((TextView) row(log, 0).findViewById(R.id.contact_name)).getText().toString());
		row(log, 0).findViewById(R.id.delete_log).performClick();
		assertEquals(1, rows(log));
		assertEquals("777", ((TextView) row(log, 0).findViewById(R.id.contact_name)).getText().toString());

		log.findViewById(R.id.deleteAll).performClick();
		// Delete-all empties the table, and the empty-state view appears.
		assertTrue(new DBAdapter(app).getAllLogs().isEmpty());
		assertEquals(View.VISIBLE, log.findViewById(R.id.noCallHistory).getVisibility());
	}

	@Test
	public void aNameWithAPercentSignIsListedAsItIs() {
		DBAdapter db = new DBAdapter(app);
		// One second in the future, so this call is newest and becomes row 0.
		db.insertLog("<sip:5550100@127.0.0.1:5060>", "50% Club", System.currentTimeMillis() + 1000, 2, 0, "Answered");
		db.close();
		CallHistoryActivity log = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
		// The percent sign must reach the screen unchanged.
		assertEquals("50% Club", ((TextView) row(log, 0).findViewById(R.id.contact_name)).getText().toString());
	}

	@Test
	public void theMissedViewStaysFilteredOnReturnAndAfterADelete() {
		ActivityController<CallHistoryActivity> controller = Robolectric.buildActivity(CallHistoryActivity.class).setup();
		CallHistoryActivity log = controller.get();
		log.findViewById(R.id.missedCalls).performClick();
		// Pausing and resuming is what a return from HistoryInfo does; the missed filter must
		// still apply afterwards.
		controller.pause().resume(); // back from HistoryInfo
		assertEquals(1, rows(log));
		log.findViewById(R.id.edit).performClick();
		row(log, 0).findViewById(R.id.delete_log).performClick();
		assertEquals(0, rows(log));
		// In the missed view the empty-state view is the missed one, not the all-calls one.
		assertEquals(View.VISIBLE, log.findViewById(R.id.noMissedCallHistory).getVisibility());
		// Only the missed call was deleted; the dialed call stays in the table.
		assertEquals(1, new DBAdapter(app).getAllLogs().size());
	}

	@Test
	public void infoOpensTheCallDetailsWhichDialBackChatAndAddTheContact() {
		CallHistoryActivity log = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
		// Row 1 is the older, missed call.
		row(log, 1).findViewById(R.id.info).performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(HistoryInfo.class.getName(), details.getComponent().getClassName());
		assertEquals("Missed", details.getStringExtra("CallType"));
		HistoryInfo info = Robolectric.buildActivity(HistoryInfo.class, details).setup().get();
		HomeFixture.idle();

		info.findViewById(R.id.dialBack).performClick();
		List<LogsGetterSetter> logs = new DBAdapter(app).getAllLogs();
		// Dial-back adds a third row that becomes newest, of type 2 and with the missed call's
		// URI.
		assertEquals(3, logs.size());
		assertEquals(2, logs.get(0).getType());
		assertEquals("<sip:00011777@127.0.0.1:5060>", logs.get(0).getNumber());

		info.findViewById(R.id.chat).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
		// The chat target is the bare number at the chat server's domain.
		assertEquals("777@203.0.113.10", chat.getData().toString());

		info.findViewById(R.id.addToContacts).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
		// Add-to-contacts passes the bare number as a tel: URI.
		assertEquals("tel:777", add.getData().toString());
	}
}
