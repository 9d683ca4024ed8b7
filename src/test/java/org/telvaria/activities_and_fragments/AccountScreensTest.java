/*
 * Walks the account screens against the backend and chat servers. It covers sign-up after a failed
 * sign-in through verification to a registered SipHome, the verification screen's offline and
 * failing-sync paths, the forgotten-password mail, and the profile's balance and password change.
 * Each test gets a fresh app and a paused background executor; screen actions only queue work,
 * which runs when the test calls settle or waitFor, so every assertion follows one of those calls.
 * Sign-up data passes between screens in the static SipHome.registration, and mailed passwords and
 * balances are read or set through server.BackendServer and AccountFixture.
 */
package org.telvaria.activities_and_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mobilinkui.generics.Registration;
import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.Device;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipMessage;
import com.telvaria.ui.HomeFixture;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.PreferencesProviderWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.telvaria.androidclient.telvariaApplication;

/** Sign-up to home, forgotten password and profile against the backend replacement and the chat server. */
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

	/**
	 * Throws ClassCastException if the id names a view that is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void createAccountAfterAFailedSignInVerifiesWithTheMailedPasswordAndRegistersSip() throws Exception {
		Device device = new Device(app, background);
		// Clears the static flag so the final wait can only be met by this sign-up's registration.
		SipMessage.isRegistered = false;
		try {
			device.launch(new Intent(app, SipHome.class)); // a new install: it opens Login
			device.settle();
			User known = AccountFixture.newUser();
			// A known user with a changed password, so the login fails and the alert appears
			// before the create-account button is used.
			device.signIn(known.userid, known.password + "x");
			device.waitFor(() -> "Please try again.".equals(AccountFixture.lastAlert()));
			device.top().findViewById(R.id.btn_create_account).performClick();
			device.settle();
			Activity form = device.top();
			assertTrue(form instanceof CreateAccountScreen);
			// A mobile number that differs per run: "8" then the clock in milliseconds without its
			// first three digits, e.g. 1234567890123 gives "84567890123".
			String mobile = "8" + String.valueOf(System.currentTimeMillis()).substring(3);
			type(form, R.id.edittext_firstname, "Ravi");
			type(form, R.id.edittext_lastname, "Kumar");
			type(form, R.id.edittext_emailid, "ravi" + mobile + "@example");
			type(form, R.id.edittext_mobileno, mobile);
			// Another user's existing id, so the second submit ends in the duplicate-id alert.
			type(form, R.id.edittext_userid, AccountFixture.newUser().userid);
			form.findViewById(R.id.btn_create_account).performClick();
			device.settle();
			// An address with no dot after the at sign is refused on the field itself, before any
			// request is sent.
			assertEquals("Invalid Email", ((EditText) form.findViewById(R.id.edittext_emailid)).getError().toString());
			type(form, R.id.edittext_emailid, "ravi" + mobile + "@example.org");
			form.findViewById(R.id.btn_create_account).performClick();
			device.settle();
			assertEquals("User id already exists", AccountFixture.lastAlert());
			// No verification mail goes out for the id that was refused.
			assertNull(server.BackendServer.lastMail("Ravi" + mobile));

			type(form, R.id.edittext_userid, "Ravi" + mobile);
			form.findViewById(R.id.btn_create_account).performClick();
			device.settle();
			Activity verification = device.top();
			assertTrue(verification instanceof VarificationScreen);
			// The static registration now carries the mobile typed on the form into the
			// verification screen.
			assertEquals(mobile, SipHome.registration.getMobileno());
			verification.findViewById(R.id.btn_resend_password).performClick();
			device.settle();
			assertEquals("Varification password has been resent. \nPlease check your mail or spam for account varification password.",
					ShadowToast.getTextOfLatestToast());

			EditText password = (EditText) verification.findViewById(R.id.edittext_password);
			shadowOf(verification).setCurrentFocus(password);
			password.setText("wrong");
			verification.findViewById(R.id.btn_create_account).performClick();
			// the screen's own alert
			device.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
					&& ((ContextWrapper) d.getContext()).getBaseContext() == verification
					&& "Please try again.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
			assertTrue(device.top() instanceof VarificationScreen);

			password.setText(AccountFixture.mailedPassword("Ravi" + mobile));
			verification.findViewById(R.id.btn_create_account).performClick();
			device.waitForTop(SipHome.class);
			// The chat id is the mobile number at the chat server, while the SIP username and
			// account number below are the user id.
			assertEquals(mobile + "@203.0.113.10",
					PreferenceManager.getDefaultSharedPreferences(app).getString("account_jabberID", ""));
			PreferencesProviderWrapper login = new PreferencesProviderWrapper(app);
			assertEquals("Ravi" + mobile, login.getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, ""));
			assertEquals("Ravi" + mobile, login.getPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, ""));
			device.waitFor(() -> SipMessage.isRegistered);
		} finally {
			device.close();
		}
	}

	@Test
	public void verificationEndsItsWaitWhenOfflineAndWhenTheSyncsKeepFailing() throws Exception {
		// Fills the static registration directly, so the verification screen opens without the
		// sign-up steps.
		SipHome.registration = new Registration();
		SipHome.registration.setUserid("Ravi1");
		SipHome.registration.setMobileno("81234567");
		VarificationScreen screen = Robolectric.buildActivity(VarificationScreen.class).setup().visible().get();
		EditText password = (EditText) screen.findViewById(R.id.edittext_password);
		shadowOf(screen).setCurrentFocus(password);
		password.setText("secret");
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network makes the screen see no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btn_create_account).performClick();
		// The first dialog shown is the wait dialog that the click opened; it must be closed once
		// the offline alert appears.
		Dialog wait = ShadowDialog.getShownDialogs().get(0);
		assertEquals("No Internet Detected. Please check your connection", AccountFixture.lastAlert());
		assertFalse(wait.isShowing());

		shadowOf(network).setActiveNetworkInfo(online);
		// A .invalid host never resolves, so the syncs started by this click fail.
		telvariaApplication.SERVER_HOST = "server.invalid";
		screen.findViewById(R.id.btn_create_account).performClick();
		wait = ShadowDialog.getLatestDialog();
		// Delivers the failure answer straight to the screen's callback.
		screen.ContactSyncResponseis("Fail"); // as the sync task answers when the server cannot be reached
		// Five settle rounds let the screen's repeated attempts run out; after them the wait
		// dialog must be gone and the alert shown.
		for (int i = 0; i < 5; i++)
			HomeFixture.settle(background);
		assertFalse(wait.isShowing());
		assertEquals("Please try again.", AccountFixture.lastAlert());
	}

	/**
	 * Returns the last alert after submitting, or null when the click raised none.
	 */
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
		// An empty id raises no alert, only an error on the field.
		assertNull(forgotPassword(screen, ""));
		assertEquals("Please enter your registered telvaria userid.",
				((EditText) screen.findViewById(R.id.edittext_userid)).getError().toString());

		assertEquals("Invalid User ID", forgotPassword(screen, "nobody" + user.mobile));
		assertEquals("Your password has been sent to " + user.email + ". \nPlease check your Email.",
				forgotPassword(screen, user.userid.toUpperCase()));
		assertEquals(1, ShadowToast.shownToastCount()); // the refused id's alone
		assertTrue(server.BackendServer.lastMail(user.userid).contains("Subject: Your TelvaRia password"));
		// The mail carries the user's current plain password.
		assertEquals(user.password, AccountFixture.mailedPassword(user.userid));
	}

	@Test
	@Config(qualifiers = "de")
	public void profileShowsTheBalanceWhereTheLocaleWritesADecimalComma() throws Exception {
		User user = AccountFixture.newUser();
		AccountFixture.signIn(app, user);
		server.BackendServer.credit(user.userid, 7.25);
		TextView balance = (TextView) Robolectric.buildActivity(ProfileScreen.class).setup().get().findViewById(R.id.textview_balance);
		// The balance is filled by background work, so it is read only after settling.
		AccountFixture.settle(background);
		assertEquals("7.25 USD", balance.getText().toString());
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
		// After the refused change the chat server still takes the hash of the old password.
		assertTrue(AccountFixture.chatLogin(user.mobile, user.md5()));

		type(screen, R.id.edittext_current_password, user.password);
		screen.findViewById(R.id.btn_save_edit).performClick();
		AccountFixture.settle(background);
		assertEquals("Password updated successfully", AccountFixture.lastAlert());
		// Updating the stored password makes md5() return the new hash for the checks that follow.
		user.password = "n3w-secret";
		assertEquals(user.md5(), PreferenceManager.getDefaultSharedPreferences(app).getString("account_jabberPW", ""));
		assertTrue(AccountFixture.chatLogin(user.mobile, user.md5()));
		// A hash of a different string is refused, so the chat server checks the value itself.
		assertFalse(AccountFixture.chatLogin(user.mobile, SipHome.md5("#" + user.userid + "_wrong*")));
	}
}
