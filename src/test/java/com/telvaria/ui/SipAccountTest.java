/*
 * Checks that a signed-in user ends up with one active SIP account row built from the stored login
 * and a registered engine, and covers two ways PingService can stop short. Each test starts a
 * fresh app host with a paused background executor and an installed phone book. Each also resets
 * the static SipMessage.isRegistered flag, so a registration left by an earlier test cannot
 * satisfy a wait. The private helper triggers SipMessage.obj.callNow() and builds the PingService
 * from the intent that call starts, so a test can hand a server reply straight to update().
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.Device;
import com.telvaria.api.SipMessage;
import com.telvaria.api.SipProfile;
import com.telvaria.utils.AccountListUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Once the chat is online the SIP account is written from the stored login and the engine
 * started. (A later user replacing row 1: SignOutTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SipAccountTest {
	/**
	 * Columns read back from SipProfile.ACCOUNT_URI; assertRow reads them by index, so reordering
	 * this array changes what each index means there.
	 */
	private static final String[] ROW = { "id", "active", "username", "data", "reg_uri", "acc_id" };
	private Application app;
	private PausedExecutorService background;

	@Before
	public void setUp() {
		app = AppHost.start();
		background = HomeFixture.background();
		PhoneBook.install();
		SipMessage.isRegistered = false;
	}

	@After
	public void tearDown() {
		// Passing null undoes any AsyncTask executor override made during the test, so the paused
		// executor does not leak into the next test.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Plays what PingService's ping task does with the stored login once the server answers. */
	private PingService pingServiceStartedByCallNow() {
		HomeFixture.signIn(app, "alice");
		HomeFixture.home(background);
		// Drops the services started while signing in and opening home, so the next started
		// service below can only come from callNow.
		shadowOf(app).clearStartedServices();
		SipMessage.obj.callNow();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PingService.class.getName(), started.getComponent().getClassName());
		// Only create() is run, not onStartCommand, so no ping task starts and the test drives
		// update() itself.
		return Robolectric.buildService(PingService.class, started).create().get();
	}

	@Test
	public void signInWritesTheAccountFromTheLoginAndStartsTheEngine() throws Exception {
		User u = AccountFixture.newUser();
		Device device = new Device(app, background);
		try {
			device.launch(new Intent(app, SipHome.class));
			device.settle();
			device.signIn(u.userid, u.password);
			// ONLINE -> callNow -> PingService pings the server -> no account yet: BasePrefsWizard -> engine
			device.waitFor(() -> SipMessage.isRegistered);
			// The data column must hold the MD5 form of the password, not the plain one.
			assertRow(u.userid, u.md5());
			assertTrue(AccountListUtils.getAccountDisplay(app, 1).availableForCalls);
		} finally {
			device.close();
		}
	}

	@Test
	public void noAccountIsWrittenWhenTheServerHasNoneLeft() {
		PingService ping = pingServiceStartedByCallNow();
		// A 200 reply with this body must lead to no wizard activity, no further service and no
		// account row.
		ping.update(200, "All users are alloted", "x");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, ROW, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void aSecondStartStopsTheRunningPingAndPingsAgain() throws Exception {
		// The stored login reads false while both starts happen and turns true only after the
		// first task is cancelled, so only the second task can reach isSipConnected.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ISLOGIN", false).commit();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// startCommand(flags 0, start id 1); the second start below uses start id 2, as a repeated
		// startService would.
		ServiceController<PingService> controller = Robolectric.buildService(PingService.class).create().startCommand(0, 1);
		PingService ping = controller.get();
		AsyncTask<?, ?, ?> first = ping.pingTask;
		controller.startCommand(0, 2);
		// The second start must cancel the task the first one left in pingTask.
		assertTrue(first.isCancelled());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ISLOGIN", true).commit();
		// Settles the background executor until isSipConnected turns true or 10 seconds pass; a
		// timeout is caught by the assertion below, not here.
		for (long end = System.currentTimeMillis() + 10000; !ping.isSipConnected && System.currentTimeMillis() < end;)
			HomeFixture.settle(background);
		// Destroys the service before asserting, so it is torn down whether or not the check
		// passes.
		controller.destroy();
		assertTrue(ping.isSipConnected); // the second ping reads its own output
	}

	private void assertRow(String user, String password) {
		// Only rows with active = 1 are counted, and exactly one must exist.
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, ROW, "active=?", new String[] { "1" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals(user, c.getString(2));
		assertEquals(password, c.getString(3));
		// The registrar URI is host and port only, while acc_id adds the user name in front of the
		// host.
		assertEquals("sip:127.0.0.1:5060", c.getString(4));
		assertEquals("sip:" + user + "@127.0.0.1", c.getString(5));
		c.close();
	}
}
