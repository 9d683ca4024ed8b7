/*
 * Tests the dialler tab on SipHome: typed numbers go to the SIP engine, which records each call in
 * the DBAdapter log. That same log feeds both the history tab and CallHistoryActivity. A further
 * test creates a real backend account to check the balance and the rate lookup shown on the
 * numpad.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.db.DBAdapter;
import com.telvaria.utils.PreferencesProviderWrapper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.activities_and_fragments.CallHistoryActivity;
import org.telvaria.activities_and_fragments.LogsGetterSetter;

/** The dialler tab places calls through the SIP engine and shows credit and rate. */
@RunWith(RobolectricTestRunner.class)
public class DialTest {
	private Application app;
	private PausedExecutorService background;

	@Before
	public void setUp() {
		app = AppHost.start();
		background = HomeFixture.background();
		PhoneBook.install();
		PhoneBook.add(1, "Bob Stone", "5551234", Phone.TYPE_MOBILE);
		HomeFixture.signIn(app, "alice");
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	@Test
	public void typedNumberIsCalledAndShownInTheHistoryTabAndTheCallLog() {
		// Creates a SIP account for the user before opening home; without one no call is placed,
		// as the next test shows.
		HomeFixture.createAccount(app, "alice");
		SipHome home = HomeFixture.home(background);
		HomeFixture.dial(home, "5551234");

		List<LogsGetterSetter> logs = new DBAdapter(app).getAllLogs();
		assertEquals(1, logs.size());
		// The log keeps the full SIP address built from the typed digits and the local engine's
		// host and port.
		assertEquals("<sip:5551234@127.0.0.1:5060>", logs.get(0).getNumber());
		assertEquals(2, logs.get(0).getType());
		assertEquals(0, logs.get(0).getDuration());

		home.findViewById(R.id.tab_history).performClick();
		HomeFixture.settle(background);
		ListView history = (ListView) home.findViewById(R.id.list_history);
		View row = history.getAdapter().getView(0, null, history);
		// The row shows the phone book's name for 5551234 instead of the raw address.
		assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// A call that was never answered has a duration of 0, shown as 00:00:00.
		assertEquals("00:00:00", ((TextView) row.findViewById(R.id.callduration)).getText().toString());

		// The call log is reached through the options menu. The activity intent it records is then
		// built into the real screen.
		shadowOf(home).clickMenuItem(R.id.menu_call_log);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CallHistoryActivity.class.getName(), intent.getComponent().getClassName());
		CallHistoryActivity callLog = Robolectric.buildActivity(CallHistoryActivity.class, intent).setup().get();
		ListView calls = (ListView) callLog.findViewById(R.id.historyList);
		assertEquals(1, calls.getAdapter().getCount());
		row = calls.getAdapter().getView(0, null, calls);
		assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
	}

	@Test
	public void nothingIsCalledWithoutAnActiveAccountOrForAnEmptyNumber() {
		SipHome home = HomeFixture.home(background);
		// Dialling before any account exists logs nothing.
		HomeFixture.dial(home, "5551234");
		assertTrue(new DBAdapter(app).getAllLogs().isEmpty());

		HomeFixture.createAccount(app, "alice");
		// A number of only spaces counts as empty and is not called.
		HomeFixture.dial(home, "  ");
		assertTrue(new DBAdapter(app).getAllLogs().isEmpty());
		HomeFixture.dial(home, "5551234");
		assertEquals(1, new DBAdapter(app).getAllLogs().size());
	}

	@Test
	public void dialerShowsTheCreditAndTheRateFromTheBackend() throws Exception {
		// Both values come from nanoTime modulo 10^9. For example 42 gives the user "dial42" and
		// the mobile "7000000042", the 7 followed by nine zero-padded digits.
		String user = "dial" + System.nanoTime() % 1000000000L;
		String mobile = String.format("7%09d", System.nanoTime() % 1000000000L);
		InputStream created = new URL("http://127.0.0.1/mobilink/createaccount?firstname=Al&lastname=Ice&emailaddress="
				+ user + "@mail.example&mobile=" + mobile + "&userid=" + user).openStream();
		// Reads the whole reply so the account is created before credit is added.
		created.readAllBytes();
		created.close();
		server.BackendServer.credit(user, 12.5);
		HomeFixture.signIn(app, user);

		SipHome home = HomeFixture.home(background);
		// A credit of 12.5 is shown with two decimals and a dollar sign, and is also stored as
		// "12.50" for the numpad.
		assertEquals("$12.50", ((TextView) home.findViewById(R.id.numpad_balance)).getText().toString());
		assertEquals("12.50",
				new PreferencesProviderWrapper(app).getPreferenceStringValue(SipManager.NUMPAD_BALANCE, ""));

		home.findViewById(R.id.numpad_check_rate).performClick();
		HomeFixture.settle(background);
		// With no number typed, the rate check leaves the rate text empty.
		assertEquals("", ((TextView) home.findViewById(R.id.numpad_rate)).getText().toString());
		((EditText) home.findViewById(R.id.numpad_number)).setText("4471234567");
		home.findViewById(R.id.numpad_check_rate).performClick();
		HomeFixture.settle(background);
		assertEquals("Destination:-United Kingdom mobile\nCost:-0.08 USD/min",
				((TextView) home.findViewById(R.id.numpad_rate)).getText().toString());
	}
}
