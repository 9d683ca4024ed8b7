/*
 * Builds the starting state for the home-screen tests through the app's own classes: it stores a
 * login in preferences, creates the SIP account through the wizard activity, and launches SipHome.
 * AsyncTasks are sent to the paused executor that background() installs, so their work runs only
 * when settle() drains it between two main-looper idles. background() must be called before any
 * activity starts a task, and the caller must clear the executor override afterwards. signIn and
 * createAccount derive the password with the same md5 of the user name in fixed text, so the two
 * agree for one user.
 */
package com.telvaria.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.wizards.BasePrefsWizard;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The state the home tests start from, made the way the app makes it.
 */
public final class HomeFixture {

	private HomeFixture() {
	}

	/** The app's AsyncTasks run when the test calls runAll(). */
	public static PausedExecutorService background() {
		PausedExecutorService background = new PausedExecutorService();
		// Every AsyncTask started after this call queues on this executor and waits for runAll.
		// The override stays in place until a test resets it with null.
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	public static void idle() {
		// Runs the main-looper messages that are already due, without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The login as Login stores it once the chat connection is online. */
	public static void signIn(Context context, String user) {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
		prefs.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, user);
		// The account number is stored equal to the user name.
		prefs.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, user);
		prefs.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, SipHome.md5("#" + user + "_secret*"));
	}

	/** The SIP account as BasePrefsWizard creates it when PingService finds none. */
	public static void createAccount(Context context, String user) {
		Intent wizard = new Intent(context, BasePrefsWizard.class).putExtra("UserName", user).putExtra("pass",
				SipHome.md5("#" + user + "_secret*"));
		// setup() runs the wizard through to resumed, so whatever it does in those callbacks has
		// happened when this returns.
		Robolectric.buildActivity(BasePrefsWizard.class, wizard).setup();
	}

	/** SipHome as the launcher starts it, its phone book read and its first tab shown. */
	public static SipHome home(PausedExecutorService background) {
		SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		settle(background);
		return home;
	}

	public static void settle(PausedExecutorService background) {
		// Idles first so posted work starts its tasks, then runs the tasks, then idles again so
		// their results posted back to the main looper are delivered. Tasks started during that
		// last idle stay queued, so callers that face chains of tasks call settle more than once.
		idle();
		background.runAll();
		idle();
	}

	/** Types the number into the dialler and presses call. */
	public static void dial(SipHome home, String number) {
		((EditText) home.findViewById(R.id.numpad_number)).setText(number);
		// The click reaches the call button's listener with whatever text the field holds.
		home.findViewById(R.id.numpad_call).performClick();
	}
}
