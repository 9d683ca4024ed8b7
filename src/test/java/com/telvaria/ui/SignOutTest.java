/*
 * Signs out from every place that offers it and checks one end state: Login on top and the three
 * stored login values reset to 'default'. The first test covers four SipHome tabs, the change-PIN
 * screen and SettingScreen, which must also empty the contact, room and chat providers, the call
 * log and the chat id. The second test signs out before XMPPService can be bound. The third shows
 * that a second user can sign in at once and take over SIP account row 1. Before each place,
 * AccountFixture.signIn stores the login again.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.Device;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipMessage;
import com.telvaria.api.SipProfile;
import com.telvaria.db.DBAdapter;
import com.telvaria.utils.PreferencesProviderWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telvaria.activities_and_fragments.SettingScreen;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.XMPPService;

/** Sign-out from each place that offers it, and the next user's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
	private Application app;
	private Device device;
	private PreferencesProviderWrapper prefs;

	@Before
	public void start() {
		app = AppHost.start();
		device = new Device(app, AccountFixture.background());
		prefs = new PreferencesProviderWrapper(app);
	}

	@After
	public void stop() throws Exception {
		device.close();
	}

	private String login(String key) {
		// Missing keys read as an empty string, so a key never written fails the 'default' check.
		return prefs.getPreferenceStringValue(key, "");
	}

	/** The stored login is reset and SipHome has opened Login. */
	private void assertSignedOut() {
		// Settles first so that the Login started by the sign-out is the top activity.
		device.settle();
		assertTrue(device.top() instanceof Login);
		assertEquals("default", login(SipManager.LOGIN_USERNAME_VAL));
		assertEquals("default", login(SipManager.LOGIN_PASSWORD_VAL));
		assertEquals("default", login(SipManager.ACCOUNT_NUMBER_VAL));
	}

	private int rows(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void eachPlaceResetsTheLoginAndReturnsToLogin() throws Exception {
		User u = AccountFixture.newUser();
		// tab, sign-out view: contacts, history, settings, connect (icon and row)
		int[][] tabs = { { 1, R.id.iv_signout }, { 2, R.id.signedout }, { 4, R.id.iv_signout }, { 5, R.id.signout },
				{ 5, R.id.ll_signout } };
		for (int[] tab : tabs) {
			// The login is stored again on every pass because the previous pass reset it.
			AccountFixture.signIn(app, u);
			SipHome home = (SipHome) device.launch(new Intent(app, SipHome.class));
			home.setCurrentTab(tab[0]);
			device.settle();
			home.findViewById(tab[1]).performClick();
			assertSignedOut();
		}

		AccountFixture.signIn(app, u);
		ChangePinActivity pin = (ChangePinActivity) device.launch(new Intent(app, ChangePinActivity.class));
		((EditText) pin.findViewById(R.id.edt_currentpin)).setText(u.md5());
		((EditText) pin.findViewById(R.id.edt_newpin)).setText("2468");
		((EditText) pin.findViewById(R.id.edt_confirmpin)).setText("2468");
		// The current PIN is given in md5 form, and the new and confirm values match, so the save
		// can go ahead.
		pin.findViewById(R.id.ll_save).performClick();
		device.settle();
		assertEquals("PIN has been changed", AccountFixture.lastAlert());
		// Confirming the 'PIN has been changed' alert is the step that signs out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertSignedOut();

		// SettingScreen also wipes the local stores
		AccountFixture.signIn(app, u);
		Uri[] stores = { ContactProvider.CONTENT_URI, RoomProvider.CONTENT_URI, ChatProvider.CONTENT_URI };
		for (Uri store : stores) {
			ContentValues row = new ContentValues();
			// Room rows are keyed on group_jid; the other stores use jid.
			row.put(store == RoomProvider.CONTENT_URI ? "group_jid" : "jid", u.mobile);
			app.getContentResolver().insert(store, row);
		}
		DBAdapter logs = new DBAdapter(app);
		// One call log entry, so an empty log afterwards shows the sign-out removed it.
		logs.insertLog("5551234", "Bob", System.currentTimeMillis(), 2, 0, "");
		SettingScreen settings = (SettingScreen) device.launch(new Intent(app, SettingScreen.class));
		device.settle();
		ListView items = (ListView) settings.findViewById(R.id.listView);
		// Item 1 of the settings list is the sign-out entry.
		shadowOf(items).performItemClick(1);
		assertSignedOut();
		for (Uri store : stores)
			assertEquals(0, rows(store));
		assertEquals(0, logs.getAllLogs().size());
		logs.close();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("account_jabberID", null));
		assertEquals("127.0.0.1", app.getSharedPreferences(telvariaApplication.SERVER_PREFERENCES, 0).getString("server_host", null));
	}

	@Test
	public void settingScreenSignsOutBeforeItsChatServiceIsBound() throws Exception {
		AccountFixture.signIn(app, AccountFixture.newUser());
		// Binding to XMPPService is refused, so the sign-out must complete without a bound chat
		// service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, XMPPService.class)); // no binding yet
		SettingScreen settings = (SettingScreen) device.launch(new Intent(app, SettingScreen.class));
		shadowOf((ListView) settings.findViewById(R.id.listView)).performItemClick(1);
		assertSignedOut();
	}

	/** The username of SIP account row 1. */
	private String sipUser() {
		// Reads SIP account id 1 straight from the provider; the result is null when there is no
		// such row.
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "username" }, "id=1", null, null);
		String user = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return user;
	}

	/**
	 * The first user's chat and SIP sessions end with the sign-out: the next user signs in at the
	 * first press and SIP account row 1 becomes theirs.
	 */
	@Test
	public void aSecondUserSignsInAtTheFirstPress() throws Exception {
		User first = AccountFixture.newUser(), second = AccountFixture.newUser();
		// Cleared so that the wait below sees this sign-in's registration, not one left over from
		// earlier tests.
		SipMessage.isRegistered = false;
		device.launch(new Intent(app, SipHome.class));
		device.settle();
		device.signIn(first.userid, first.password);
		SipHome home = device.waitForTop(SipHome.class);
		device.waitFor(() -> SipMessage.isRegistered);
		assertEquals(first.userid, sipUser());
		home.setCurrentTab(1);
		device.settle();
		home.findViewById(R.id.iv_signout).performClick();
		assertSignedOut();

		device.signIn(second.userid, second.password);
		device.waitForTop(SipHome.class);
		// No shown dialog may be the retry alert, because a failed first press would have shown
		// one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNotEquals("Please try again.", String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		assertEquals(second.mobile + "@203.0.113.10",
				PreferenceManager.getDefaultSharedPreferences(app).getString("account_jabberID", ""));
		assertEquals(second.userid, login(SipManager.LOGIN_USERNAME_VAL));
		// Waits until row 1 holds the second user and SIP is registered again.
		device.waitFor(() -> second.userid.equals(sipUser()) && SipMessage.isRegistered);
	}
}
