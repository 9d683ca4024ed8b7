package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.telvaria.AppHost;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipMessage;
import com.telvaria.api.SipProfile;
import com.telvaria.service.SipService;
import com.telvaria.utils.AccountListUtils;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.wizards.BasePrefsWizard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 10: once the chat is online the SIP account is written from the stored login and the engine started. */
@RunWith(RobolectricTestRunner.class)
public class SipAccountTest {
	private static final String[] ROW = { "id", "active", "username", "data", "reg_uri", "acc_id" };
	private Application app;
	private PausedExecutorService background;
	private PreferencesProviderWrapper prefs;

	@Before
	public void setUp() {
		app = AppHost.start();
		background = HomeFixture.background();
		PhoneBook.install();
		HomeFixture.signIn(app, "alice");
		prefs = new PreferencesProviderWrapper(app);
		SipMessage.isRegistered = false;
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Plays what PingService's ping task does with the stored login once the server answers. */
	private PingService pingServiceStartedByCallNow() {
		HomeFixture.home(background);
		shadowOf(app).clearStartedServices();
		SipMessage.obj.callNow();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PingService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(PingService.class, started).create().get();
	}

	private void startEngine() {
		Intent engine = shadowOf(app).getNextStartedService();
		assertEquals("com.telvaria.service.SipService", engine.getAction());
		Robolectric.buildService(SipService.class, engine).create().startCommand(0, 1);
	}

	@Test
	public void accountIsCreatedThenUpdatedFromTheStoredLoginAndTheEngineStarted() {
		PingService ping = pingServiceStartedByCallNow();
		String password = prefs.getPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");
		ping.update(200, prefs.getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default"), password);

		Intent wizard = shadowOf(app).getNextStartedActivity();
		assertEquals(BasePrefsWizard.class.getName(), wizard.getComponent().getClassName());
		assertEquals("alice", wizard.getStringExtra("UserName"));
		Robolectric.buildActivity(BasePrefsWizard.class, wizard).setup();
		assertRow("alice", password);
		startEngine();
		assertTrue(SipMessage.isRegistered);
		assertTrue(AccountListUtils.getAccountDisplay(app, 1).availableForCalls);

		// a new password (ProfileScreen) reaches row 1 on the next update
		String newPassword = SipHome.md5("#alice_changed*");
		ping.update(200, "alice", newPassword);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertRow("alice", newPassword);
		startEngine();
	}

	@Test
	public void noAccountIsWrittenWhenTheServerHasNoneLeft() {
		PingService ping = pingServiceStartedByCallNow();
		ping.update(200, "All users are alloted", "x");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, ROW, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	private void assertRow(String user, String password) {
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, ROW, "active=?", new String[] { "1" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals(user, c.getString(2));
		assertEquals(password, c.getString(3));
		assertEquals("sip:127.0.0.1:5060", c.getString(4));
		assertEquals("sip:" + user + "@127.0.0.1", c.getString(5));
		c.close();
	}
}
