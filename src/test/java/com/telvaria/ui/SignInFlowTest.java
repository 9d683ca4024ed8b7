package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.service.XMPPService;

/**
 * Sign in end to end: Login, the backend's login, the chat connection to prosody, the
 * 'com.ccd.close' answer, contact and group sync, SipHome. One XMPPService serves both binders.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
	private Application app;
	private PausedExecutorService background;
	private ServiceController<XMPPService> xmpp;

	@Before
	public void start() {
		app = AppHost.start();
		background = AccountFixture.background();
		xmpp = Robolectric.buildService(XMPPService.class).create();
		for (String action : new String[] { "org.chatex.androidclient.XMPPSERVICE", "org.whosthat.androidclient.XMPPSERVICE" }) {
			Intent intent = new Intent(app, XMPPService.class).setAction(action);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, XMPPService.class), xmpp.get().onBind(intent));
		}
	}

	@After
	public void stop() {
		if (xmpp != null)
			xmpp.destroy();
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	@Test
	public void signInGoesOnlineSyncsAndOpensHome() throws Exception {
		User u = AccountFixture.newUser();
		signIn(u.userid, u.password);
		Intent home = waitForActivity();
		assertEquals(SipHome.class.getName(), home.getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("ISLOGIN", false));
		assertEquals(u.mobile + "@203.0.113.10", prefs.getString("account_jabberID", null));
		assertEquals(u.md5(), prefs.getString("account_jabberPW", null));
	}

	@Test
	public void wrongPasswordSaysTryAgainAndSavesNothing() throws Exception {
		User u = AccountFixture.newUser();
		signIn(u.userid, u.password + "x");
		for (long end = System.currentTimeMillis() + 10000; !"Please try again.".equals(AccountFixture.lastAlert());) {
			AccountFixture.settle(background);
			if (System.currentTimeMillis() > end)
				fail("no alert");
			Thread.sleep(50);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(prefs.getBoolean("ISLOGIN", false));
		assertEquals("", prefs.getString("account_jabberID", ""));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/** Types the credentials, presses sign in and starts the chat service as the system would. */
	private void signIn(String userid, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edittext_userid)).setText(userid);
		EditText pwd = (EditText) login.findViewById(R.id.edittext_password);
		pwd.setText(password);
		shadowOf(login).setCurrentFocus(pwd);
		login.findViewById(R.id.btn_login).performClick();
		AccountFixture.settle(background);
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(XMPPService.class.getName(), started.getComponent().getClassName());
		xmpp.withIntent(started).startCommand(0, 1);
	}

	private Intent waitForActivity() throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			AccountFixture.settle(background);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next;
		}
		fail("no screen opened");
		return null;
	}
}
