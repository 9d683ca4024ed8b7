/*
 * Runs sign-in end to end on a Device. Setup launches SipHome with no login, so it opens Login,
 * and each test signs in a fresh backend user. A correct password must leave SipHome on top, with
 * ISLOGIN true and the chat id and password stored. A wrong password must show the retry alert,
 * store nothing and leave Login on top. stop closes the Device after each test.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvaria.androidclient.telvariaApplication;

/**
 * Sign in end to end: the launcher opens Login, the backend's login, the chat connection to
 * prosody, the 'com.ccd.close' answer, contact and group sync, SipHome.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
	private Application app;
	private Device device;

	@Before
	public void start() {
		app = AppHost.start();
		device = new Device(app, AccountFixture.background());
		device.launch(new Intent(app, SipHome.class));
		device.settle();
	}

	@After
	public void stop() throws Exception {
		device.close();
	}

	@Test
	public void signInGoesOnlineSyncsAndOpensHome() throws Exception {
		User u = AccountFixture.newUser();
		device.signIn(u.userid, u.password);
		device.waitForTop(SipHome.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("ISLOGIN", false));
		// The chat id is built from the user's mobile number, not the user id.
		assertEquals(u.mobile + "@203.0.113.10", prefs.getString("account_jabberID", null));
		// The chat password is stored in the user's md5 form.
		assertEquals(u.md5(), prefs.getString("account_jabberPW", null));
	}

	@Test
	public void wrongPasswordSaysTryAgainAndSavesNothing() throws Exception {
		User u = AccountFixture.newUser();
		device.signIn(u.userid, u.password + "x");
		device.waitFor(() -> "Please try again.".equals(AccountFixture.lastAlert()));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(prefs.getBoolean("ISLOGIN", false));
		assertEquals("", prefs.getString("account_jabberID", ""));
		// After a failed sign-in, the server host preference still holds the loopback address.
		assertEquals("127.0.0.1", app.getSharedPreferences(telvariaApplication.SERVER_PREFERENCES, 0).getString("server_host", null));
		assertTrue(device.top() instanceof Login);
	}
}
