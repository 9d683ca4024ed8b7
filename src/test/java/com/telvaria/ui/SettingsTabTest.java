/*
 * Tests the settings tab's balance box and rows, and the connect tab's links, by tapping SipHome's
 * tab views. The dialler tab fetches the balance from the backend and stores it. The settings tab
 * then reads it and picks a background drawable by amount, which balanceShown reports as the
 * amount plus the drawable's entry name. tab() builds home on first use, after the test has stored
 * a login, and opened() reads the next started intent. AsyncTasks queue on AccountFixture's paused
 * executor and are settled after each tap.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings tab of SipHome, its balance box and its rows; the connect tab's links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
	private Application app;
	private PausedExecutorService background;
	private SipHome home;

	@Before
	public void start() {
		app = AppHost.start();
		background = AccountFixture.background();
		PhoneBook.install();
	}

	@After
	public void restoreExecutor() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Opens a tab of SipHome (the launcher, opened first) as a user's tap does. */
	private View tab(int tabId) {
		if (home == null) {
			// Built on first use, so the test can store its login before SipHome starts.
			home = Robolectric.buildActivity(SipHome.class).setup().get();
			AccountFixture.settle(background);
		}
		home.findViewById(tabId).performClick();
		AccountFixture.settle(background);
		// Looks the fragment up through the support manager only.
		return home.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView();
	}

	/** The dialler fetches the credit and stores it; then the settings tab shows it. */
	private String balanceShown() {
		// The dialler tab comes first because it is the one that fetches and stores the credit.
		tab(R.id.tab_dialer);
		View settings = tab(R.id.tab_settings);
		// getCreatedFromResId gives the drawable resource the background was made from, so the
		// colour is compared by its entry name.
		int colour = shadowOf(settings.findViewById(R.id.ll_doller).getBackground()).getCreatedFromResId();
		return ((TextView) settings.findViewById(R.id.userbalance)).getText() + " "
				+ app.getResources().getResourceEntryName(colour);
	}

	@Test
	public void theStoredBalanceShowsInTheColourOfItsAmount() throws Exception {
		User user = AccountFixture.newUser();
		AccountFixture.signIn(app, user);
		server.BackendServer.credit(user.userid, 20);
		// Credits add up: 20, then 20 − 16.65 = 3.35, then 3.35 − 3 = 0.35, so each step lands in
		// the next colour.
		assertEquals("$20.0 rounded_color_green", balanceShown());
		server.BackendServer.credit(user.userid, -16.65);
		assertEquals("$3.35 rounded_color_amber", balanceShown());
		server.BackendServer.credit(user.userid, -3);
		assertEquals("$0.35 rounded_custom_red", balanceShown());
	}

	@Test
	public void withNoStoredBalanceTheAmountStaysUnshownAndRed() {
		// the server knows no such user, so the dialler stores no credit
		HomeFixture.signIn(app, "nobody");
		// With nothing stored, the amount shows as '-' on red.
		assertEquals("$ - rounded_custom_red", balanceShown());
	}

	@Test
	public void offlineTheTabSaysSoInsteadOfTheBalance() throws Exception {
		User user = AccountFixture.newUser();
		AccountFixture.signIn(app, user);
		server.BackendServer.credit(user.userid, 20);
		tab(R.id.tab_dialer);
		// The network drops after the dialler has stored credit, so the offline check must win
		// over a stored balance.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		View settings = tab(R.id.tab_settings);
		assertEquals("No Internet Detected. Please check your connection", AccountFixture.lastAlert());
		assertEquals("$ -", ((TextView) settings.findViewById(R.id.userbalance)).getText().toString());
	}

	private String opened() {
		AccountFixture.settle(background);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Explicit intents give their component class; implicit ones, such as links, give their
		// action and data.
		return intent == null ? null
				: intent.getComponent() != null ? intent.getComponent().getClassName()
						: intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void eachRowOpensItsScreenAndAddCreditThePortal() {
		HomeFixture.signIn(app, "alice");
		View settings = tab(R.id.tab_settings);
		settings.findViewById(R.id.ll_chkrate).performClick();
		assertEquals(Checkrate.class.getName(), opened());
		settings.findViewById(R.id.ll_personalinfo).performClick();
		assertEquals(PersonalInformationActivity.class.getName(), opened());
		settings.findViewById(R.id.ll_history).performClick();
		assertEquals(AccountHistoryActivity.class.getName(), opened());
		settings.findViewById(R.id.ll_addcredit).performClick();
		assertEquals(Intent.ACTION_VIEW + " https://portal.example/account/customer", opened());

		settings.findViewById(R.id.ll_chngpin).performClick();
		assertEquals("After Changing PIN you will be redirected to the Sign in page", AccountFixture.lastAlert());
		// Cancelling the PIN warning starts nothing; the second press confirms it and must open
		// ChangePinActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(opened());
		settings.findViewById(R.id.ll_chngpin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ChangePinActivity.class.getName(), opened());
	}

	@Test
	public void eachConnectLinkOpensItsAddress() {
		HomeFixture.signIn(app, "alice");
		View connect = tab(R.id.tab_connect);
		int[] links = { R.id.ll_connectsupport, R.id.ll_learnmore, R.id.ll_termsofservice, R.id.ll_connectsocially,
				R.id.iv_facebook, R.id.iv_twitter, R.id.iv_googleplus, R.id.iv_instagram };
		String[] addresses = { "http://www.sampleapp.example/support/", "http://www.sampleapp.example/",
				"http://www.sampleapp.example/terms-of-service/", "http://www.sampleapp.example/contact/",
				"https://www.facebook.com/sampleapp", "https://twitter.com/sampleapp", "https://plus.google.com/+sampleapp",
				"https://instagram.com/sampleapp/" };
		// links and addresses are paired by index, so both arrays must keep the same order and
		// length.
		for (int i = 0; i < links.length; i++) {
			connect.findViewById(links[i]).performClick();
			assertEquals(Intent.ACTION_VIEW + " " + addresses[i], opened());
		}
	}
}
