/*
 * Tests the rate check, personal-information update, PIN change and monthly call history screens.
 * Each test signs in a fresh user against the backend replacement. Every button press is followed
 * by AccountFixture.settle on the paused background executor, so the screen's request and its
 * reply have finished before alerts or server state are asserted. The AsyncTask executor override
 * is undone after each test.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.utils.PreferencesProviderWrapper;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.telvariaApplication;

/** The settings tab's account screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
	private Application app;
	private PausedExecutorService background;
	private User user;

	/**
	 * Runs before each test: it builds a new user, so the server-side pins, details and calls of
	 * one test never reach another.
	 */
	@Before
	public void signedIn() throws Exception {
		app = AppHost.start();
		user = AccountFixture.newUser();
		AccountFixture.signIn(app, user);
		background = AccountFixture.background();
	}

	@After
	public void restoreExecutor() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/**
	 * Enters the number, presses the check and returns the alert text the screen showed once the
	 * background work is done.
	 */
	private String checkRate(Checkrate screen, String number) {
		((EditText) screen.findViewById(R.id.edt_destinationnumber)).setText(number);
		screen.findViewById(R.id.ll_chkrate).performClick();
		AccountFixture.settle(background);
		return AccountFixture.lastAlert();
	}

	@Test
	public void checkRateShowsTheDestinationAndCostOfTheNumber() {
		Checkrate screen = Robolectric.buildActivity(Checkrate.class).setup().get();
		// An empty number is rejected in the app with the mandatory-fields message.
		assertEquals("All fields are Mandatory", checkRate(screen, ""));
		// The "+44" and "0091" forms, with their spaces and dashes, both resolve to a destination,
		// so the number is normalised before the lookup.
		assertEquals("Destination:-United Kingdom mobile\nCost:-0.08 USD/min", checkRate(screen, "+44 7700 900123"));
		assertEquals("Destination:-India\nCost:-0.05 USD/min", checkRate(screen, "0091 98765-43210"));
	}

	private String details() throws Exception {
		// Reads the account's stored details straight from the server, independent of what the
		// screen shows.
		return AccountFixture.post("http://" + telvariaApplication.SERVER_HOST + "/mobilink/getaccountdetail", "userid=" + user.userid);
	}

	@Test
	public void personalInformationIsStoredOnTheServer() throws Exception {
		PersonalInformationActivity screen = Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
		EditText mail = (EditText) screen.findViewById(R.id.edt_mailid);
		((EditText) screen.findViewById(R.id.edt_firstname)).setText("Maria");
		((EditText) screen.findViewById(R.id.edt_lastname)).setText("Lopez");
		mail.setText("maria.lopez@");
		screen.findViewById(R.id.ll_update).performClick();
		AccountFixture.settle(background);
		// An address without a domain fails on the field itself, and the next assertion shows the
		// server record still holds the old first name.
		assertEquals("Invalid Email", mail.getError().toString());
		assertTrue(details().contains("<firstname>Ann</firstname>"));

		mail.setText("maria.lopez@example.org");
		screen.findViewById(R.id.ll_update).performClick();
		AccountFixture.settle(background);
		assertEquals("Contact Number :- " + user.userid + "\nFirst Name :- Maria\nLast Name :- Lopez\nEmail :-maria.lopez@example.org",
				AccountFixture.lastAlert());
		assertTrue(details().contains("<firstname>Maria</firstname><lastname>Lopez</lastname><emailaddress>maria.lopez@example.org</emailaddress>"));

		// Points the stored login name at an account the server does not know, so the update on a
		// fresh screen is answered with "Invalid user".
		new PreferencesProviderWrapper(app).setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "nobody" + user.userid);
		screen = Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.edt_firstname)).setText("Maria");
		((EditText) screen.findViewById(R.id.edt_lastname)).setText("Lopez");
		((EditText) screen.findViewById(R.id.edt_mailid)).setText("maria.lopez@example.org");
		screen.findViewById(R.id.ll_update).performClick();
		AccountFixture.settle(background);
		assertEquals("Invalid user", AccountFixture.lastAlert());
	}

	private void changePin(ChangePinActivity screen, String current, String pin, String confirm) {
		((EditText) screen.findViewById(R.id.edt_currentpin)).setText(current);
		((EditText) screen.findViewById(R.id.edt_newpin)).setText(pin);
		((EditText) screen.findViewById(R.id.edt_confirmpin)).setText(confirm);
		screen.findViewById(R.id.ll_save).performClick();
		AccountFixture.settle(background);
	}

	/** Taps the alert's button: it closes and the user stays signed in. */
	private void assertSignedInAfterOkay() {
		// Presses the positive button of the most recent dialog, which is the one the last
		// changePin showed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AccountFixture.settle(background);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(user.userid, new PreferencesProviderWrapper(app).getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, ""));
	}

	private String serverPin(String pin) throws Exception {
		// Sends the same value as pin and newpin. It succeeds only if that value is the current
		// PIN, so the reply tells which PIN the server holds without changing it.
		return AccountFixture.get("http://" + telvariaApplication.SERVER_HOST + "/app1/ws1/server.php?action=changepin&name="
				+ user.userid + "&pin=" + pin + "&newpin=" + pin);
	}

	@Test
	public void changePinChecksThePinsThenChangesItAndSignsOut() throws Exception {
		ChangePinActivity screen = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
		// A wrong current PIN is refused first, then a mismatched confirmation even with the right
		// current PIN (user.md5()).
		changePin(screen, "1111", "2468", "2468");
		assertEquals("Invalid PIN", AccountFixture.lastAlert());
		changePin(screen, user.md5(), "2468", "2460");
		assertEquals("New PIN and Confirm New PIN should be same", AccountFixture.lastAlert());
		assertSignedInAfterOkay();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Removing the active network makes the screen refuse before any request. The saved
		// NetworkInfo is put back afterwards for the successful change.
		shadowOf(network).setActiveNetworkInfo(null);
		changePin(screen, user.md5(), "2468", "2468");
		assertEquals("No Internet Detected. Please check your connection", AccountFixture.lastAlert());
		assertSignedInAfterOkay();
		shadowOf(network).setActiveNetworkInfo(online);

		changePin(screen, user.md5(), "2468", "2468");
		assertEquals("PIN has been changed", AccountFixture.lastAlert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AccountFixture.settle(background);
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);
		// After the success alert is confirmed, the login name falls back to "default" and SipHome
		// is started, meaning the user was signed out.
		assertEquals("default", prefs.getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, ""));
		assertEquals(SipHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The old PIN is now refused while "2468" is accepted.
		assertEquals("{\"status\":\"Invalid PIN\"}", serverPin(user.md5()));
		assertEquals("{\"status\":\"Your pin has been changed\"}", serverPin("2468"));
	}

	/**
	 * Returns a millisecond time monthsBack months before c's month, on the given day, at
	 * 00:00:30.
	 */
	private static long at(Calendar c, int monthsBack, int day) {
		Calendar t = (Calendar) c.clone();
		// Moves to day 1 before stepping back, so the step never depends on today's day of month;
		// the day is set only once the month is right.
		t.set(Calendar.DAY_OF_MONTH, 1);
		t.add(Calendar.MONTH, -monthsBack);
		t.set(Calendar.DAY_OF_MONTH, day);
		t.set(Calendar.HOUR_OF_DAY, 0);
		t.set(Calendar.MINUTE, 0);
		// The 30 seconds put the time well inside the day, clear of the midnight boundary between
		// months.
		t.set(Calendar.SECOND, 30);
		return t.getTimeInMillis();
	}

	/** number, charge and duration of each listed call. */
	private static String rows(AccountHistoryActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.list_history);
		StringBuilder sb = new StringBuilder();
		// Each row's view is built from the adapter, not from the on-screen children, so rows
		// beyond the visible area are read too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.number)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.deduction)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.callduration)).getText()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void accountHistoryListsTheServersCallsOfEachMonth() {
		Calendar now = Calendar.getInstance();
		// One call this month (125 s) and one last month (61 s), so each month page shows exactly
		// one call.
		server.BackendServer.recordCall(user.userid, "447700900123", at(now, 0, 1), 125);
		server.BackendServer.recordCall(user.userid, "919876543210", at(now, 1, 15), 61);
		AccountHistoryActivity screen = Robolectric.buildActivity(AccountHistoryActivity.class).setup().get();
		AccountFixture.settle(background);
		TextView month = (TextView) screen.findViewById(R.id.tv_month);
		String[] names = new DateFormatSymbols().getMonths();
		assertEquals(names[now.get(Calendar.MONTH)] + ", " + now.get(Calendar.YEAR), month.getText().toString());
		// 125 s is shown as 0:2:5. $(0.17) matches 125/60 minutes at the 0.08 per minute rate from
		// checkRate, about 0.167.
		assertEquals("447700900123 $(0.17) 0:2:5;", rows(screen));

		screen.findViewById(R.id.ll_previous).performClick();
		AccountFixture.settle(background);
		// 61 s shows as 0:1:1, and $(0.05) matches 61/60 minutes at India's 0.05 rate.
		assertEquals("919876543210 $(0.05) 0:1:1;", rows(screen));

		// Two steps forward from last month reach next month, which has no calls, so the list is
		// empty.
		screen.findViewById(R.id.ll_next).performClick();
		screen.findViewById(R.id.ll_next).performClick();
		AccountFixture.settle(background);
		assertEquals("", rows(screen));
	}
}
