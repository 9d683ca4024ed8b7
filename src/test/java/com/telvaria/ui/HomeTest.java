/*
 * Exercises SipHome against a stored login and a fake phone book. Signed out, it hands over to
 * Login. Signed in, it starts the connectivity service, loads contacts and shows each tab's
 * fragment; its options menu starts the expected screens with their extras, and the active-call
 * screen's pick fills the dialler. setUp installs PhoneBook and routes AsyncTasks to a paused
 * executor, so each test must settle before it sees background results. tearDown removes the
 * override so that later tests run tasks normally.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.model.ContactItem;
import com.telvaria.utils.contacts.SharedAppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.activities_and_fragments.CallHistoryActivity;
import org.telvaria.activities_and_fragments.ChatHistoryFragment;
import org.telvaria.activities_and_fragments.ContactActivity;
import org.telvaria.activities_and_fragments.NewsFeedsScreen;
import org.telvaria.activities_and_fragments.ProfileScreen;
import org.telvaria.activities_and_fragments.SettingScreen;
import org.telvaria.activities_and_fragments.WebViewScreen;

/** The launcher, its tabs, the phone book and the screens of its menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Application app;
	private PausedExecutorService background;

	@Before
	public void setUp() {
		app = AppHost.start();
		background = HomeFixture.background();
		PhoneBook.install();
		PhoneBook.add(2, "Carol King", "5557777", Phone.TYPE_MOBILE);
		PhoneBook.add(1, "Bob Stone", "5551234", Phone.TYPE_MOBILE);
		// Contact 1 has two numbers, so the contact list must merge rows by contact id. It is
		// added after contact 2, so the expected order comes from the name sort, not the insertion
		// order.
		PhoneBook.add(1, "Bob Stone", "5550001", Phone.TYPE_HOME);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	@Test
	public void signedOutItOpensLoginAndCloses() {
		Activity home = Robolectric.buildActivity(SipHome.class).setup().get();
		// With no stored login, SipHome finishes itself during setup, and the activity it starts
		// is Login.
		assertTrue(home.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInItReadsThePhoneBookAndShowsEachTab() {
		HomeFixture.signIn(app, "alice");
		SipHome home = HomeFixture.home(background);
		assertEquals(InternetConnectivityService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Two items come from three phone rows: the rows of one contact id merge into one item
		// whose numbers are keyed by phone type.
		assertEquals(2, SharedAppData.contactList.size());
		ContactItem bob = (ContactItem) SharedAppData.contactList.get(0);
		assertEquals("Bob Stone", bob.getFullName());
		assertEquals("5550001", bob.getNumberListForIndex().get(Phone.TYPE_HOME));
		assertEquals("5551234", bob.getNumberListForIndex().get(Phone.TYPE_MOBILE));

		Class<?>[] tabs = { NumpadFragment.class, ContactsFragment.class, HistoryFragment.class,
				ChatHistoryFragment.class, SettingsFragment.class, ConnectFragment.class };
		for (int tab = 0; tab < tabs.length; tab++) {
			home.setCurrentTab(tab);
			HomeFixture.settle(background);
			// Tab 3 holds a framework fragment, so it is found through getFragmentManager; the
			// other tabs use support fragments.
			Object shown = tab == 3 ? home.getFragmentManager().findFragmentById(R.id.tab_content)
					: home.getSupportFragmentManager().findFragmentById(R.id.tab_content);
			assertEquals(tabs[tab], shown.getClass());
		}
	}

	@Test
	public void itsMenuStartsTheScreensNothingElseStarts() {
		HomeFixture.signIn(app, "alice");
		SipHome home = HomeFixture.home(background);
		// Each row holds the menu item id, the expected activity and, optionally, an extra key
		// with its expected value.
		Object[][] items = { { R.id.menu_profile, ProfileScreen.class, null, null },
				{ R.id.menu_settings, SettingScreen.class, null, null },
				{ R.id.menu_call_log, CallHistoryActivity.class, null, null },
				{ R.id.menu_active_call, ActiveCallActivity.class, null, null },
				{ R.id.menu_new_chat, ContactActivity.class, "from", "direct" },
				{ R.id.menu_my_account, WebViewScreen.class, "screen_key", "my_acc" },
				{ R.id.menu_order_services, WebViewScreen.class, "screen_key", "Order Services" },
				{ R.id.menu_club, WebViewScreen.class, "screen_key", "moboclub" },
				{ R.id.menu_news, NewsFeedsScreen.class, null, null },
				{ R.id.menu_faq, ReadAsset.class, null, null } };
		for (Object[] item : items) {
			// clickMenuItem returns true only when the activity handled the item, so an unhandled
			// id fails here.
			assertTrue(shadowOf(home).clickMenuItem((Integer) item[0]));
			// getNextStartedActivity pops the queue, so each item is checked against the intent
			// its own click started.
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
			if (item[2] != null) {
				assertEquals(item[3], started.getStringExtra((String) item[2]));
			}
		}
	}

	@Test
	public void activeCallScreenHandsAPickedContactToTheDialler() {
		HomeFixture.signIn(app, "alice");
		ActivityController<SipHome> controller = Robolectric.buildActivity(SipHome.class).setup();
		SipHome home = controller.get();
		HomeFixture.settle(background);
		shadowOf(home).clickMenuItem(R.id.menu_active_call);
		// Builds ActiveCallActivity from the intent the menu started, so it gets the extras
		// SipHome passed.
		Activity inCall = Robolectric.buildActivity(ActiveCallActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) inCall.findViewById(R.id.listview_incalllcard_activecall);
		// There are two rows, one per contact. Position 1 is contact 2, second in name order, and
		// its single number is the one expected in the dialler.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(inCall).getResultCode());
		assertTrue(inCall.isFinishing());
		// No result is delivered to SipHome by hand here; the pause and resume cycle is what must
		// bring the picked number into the dialler.
		controller.pause().resume();
		HomeFixture.settle(background);
		assertEquals("5557777", ((EditText) home.findViewById(R.id.numpad_number)).getText().toString());
	}

	@Test
	public void passwordAndTimesComeInTheFormsTheirCallersRead() {
		// Pins the digest form: lowercase hex, 32 characters, for the same wrapped text signIn
		// hashes.
		assertEquals("c3753d22780b7166ae2084fffaf851b4", SipHome.md5("#alice_secret*"));
		String[] time = SipHome.getTimeString(System.currentTimeMillis()).split(" ");
		// getTimeString must give three space-separated parts, and the first must be today's date
		// string.
		assertEquals(3, time.length);
		assertEquals(SipHome.getTodayDateString(), time[0]);
		// The user part is the text between 'sip:' and '@', without the angle brackets, host or
		// port.
		assertEquals("00011777", SipHome.getUsernameFromAddress("<sip:00011777@127.0.0.1:5060>"));
	}
}
