package org.telvaria.activities_and_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.ui.Login;
import com.telvaria.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Sign-up, forgotten password and profile against the backend replacement and the chat server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private Application app;
	private PausedExecutorService background;

	@Before
	public void start() {
		app = AppHost.start();
		background = AccountFixture.background();
	}

	@After
	public void restoreExecutor() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void createAccountSignsUpAndOpensVerificationWithTheMailedPassword() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_create_account).performClick();
		Activity form = AppHost.next(app);
		assertTrue(form instanceof CreateAccountScreen);
		String mobile = "8" + String.valueOf(System.currentTimeMillis()).substring(3);
		type(form, R.id.edittext_firstname, "Ravi");
		type(form, R.id.edittext_lastname, "Kumar");
		type(form, R.id.edittext_emailid, "ravi" + mobile + "@example");
		type(form, R.id.edittext_mobileno, mobile);
		type(form, R.id.edittext_userid, "Ravi" + mobile);
		form.findViewById(R.id.btn_create_account).performClick();
		AccountFixture.settle(background);
		assertEquals("Invalid Email", ((EditText) form.findViewById(R.id.edittext_emailid)).getError().toString());
		assertNull(server.BackendServer.lastMail("Ravi" + mobile));

		type(form, R.id.edittext_emailid, "ravi" + mobile + "@example.org");
		form.findViewById(R.id.btn_create_account).performClick();
		AccountFixture.settle(background);
		Intent verification = shadowOf(app).getNextStartedActivity();
		assertEquals(VarificationScreen.class.getName(), verification.getComponent().getClassName());
		assertEquals(mobile, SipHome.registration.getMobileno());
		String password = AccountFixture.mailedPassword("Ravi" + mobile);
		assertTrue(AccountFixture.chatLogin(mobile, SipHome.md5("#Ravi" + mobile + "_" + password + "*")));

		type(form, R.id.edittext_mobileno, mobile + "1");
		type(form, R.id.edittext_emailid, "other" + mobile + "@example.org");
		form.findViewById(R.id.btn_create_account).performClick();
		AccountFixture.settle(background);
		assertEquals("User id already exists", AccountFixture.lastAlert());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private String forgotPassword(ResetPasswordScreen screen, String userid) {
		type(screen, R.id.edittext_userid, userid);
		screen.findViewById(R.id.btn_resend_password).performClick();
		AccountFixture.settle(background);
		return AccountFixture.lastAlert();
	}

	@Test
	public void forgotPasswordMailsTheUsersPassword() throws Exception {
		User user = AccountFixture.newUser();
		ResetPasswordScreen screen = Robolectric.buildActivity(ResetPasswordScreen.class).setup().get();
		assertNull(forgotPassword(screen, ""));
		assertEquals("Please enter your registered telvaria userid.",
				((EditText) screen.findViewById(R.id.edittext_userid)).getError().toString());

		assertEquals("Invalid User ID", forgotPassword(screen, "nobody" + user.mobile));
		assertEquals("Your password has been sent to " + user.email + ". \nPlease check your Email.",
				forgotPassword(screen, user.userid.toUpperCase()));
		assertTrue(server.BackendServer.lastMail(user.userid).contains("Subject: Your TelvaRia password"));
		assertEquals(user.password, AccountFixture.mailedPassword(user.userid));
	}

	@Test
	public void profileShowsTheServersDetailsAndChangesThePassword() throws Exception {
		User user = AccountFixture.newUser();
		AccountFixture.signIn(app, user);
		server.BackendServer.credit(user.userid, 12.5);
		ProfileScreen screen = Robolectric.buildActivity(ProfileScreen.class).setup().get();
		AccountFixture.settle(background);
		assertEquals(user.mobile, ((TextView) screen.findViewById(R.id.textview_mobileno)).getText().toString());
		assertEquals(user.email, ((TextView) screen.findViewById(R.id.textview_emailid)).getText().toString());
		assertEquals("12.5 USD", ((TextView) screen.findViewById(R.id.textview_balance)).getText().toString());

		screen.findViewById(R.id.btn_edit).performClick();
		type(screen, R.id.edittext_current_password, "wrong");
		type(screen, R.id.edittext_new_password, "n3w-secret");
		screen.findViewById(R.id.btn_save_edit).performClick();
		AccountFixture.settle(background);
		assertEquals("Previous password did not match", AccountFixture.lastAlert());
		assertTrue(AccountFixture.chatLogin(user.mobile, user.md5()));

		type(screen, R.id.edittext_current_password, user.password);
		screen.findViewById(R.id.btn_save_edit).performClick();
		AccountFixture.settle(background);
		assertEquals("Password updated successfully", AccountFixture.lastAlert());
		user.password = "n3w-secret";
		assertEquals(user.md5(), PreferenceManager.getDefaultSharedPreferences(app).getString("account_jabberPW", ""));
		assertTrue(AccountFixture.chatLogin(user.mobile, user.md5()));
		assertFalse(AccountFixture.chatLogin(user.mobile, SipHome.md5("#" + user.userid + "_wrong*")));
	}
}
