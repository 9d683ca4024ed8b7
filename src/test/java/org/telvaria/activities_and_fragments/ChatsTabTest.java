/*
 * Covers the chats tab of SipHome and ContactActivity. The chats tab tests conversation order,
 * removal of expiring messages by the tab's timer, edit-mode delete, the groups sub-tab and a list
 * that keeps its scroll place; the ContactActivity tests cover sync, filters, search, presence and
 * position. Messages go straight into ChatProvider through message(), groups through a backend
 * POST, and contacts through PhoneBook or ContactProvider; work the screens queue runs on the
 * paused executor when settle is called. controller holds the SipHome that chatsTab builds, so
 * tearDown can pause, stop and destroy it and end its timer. Presence comes from a second, real
 * chat client from ChatFixture.
 */
package org.telvaria.activities_and_fragments;

import static com.telvaria.AccountFixture.settle;
import static com.telvaria.ChatFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.ChatFixture;
import com.telvaria.R;
import com.telvaria.ui.PhoneBook;
import com.telvaria.ui.SipHome;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RosterProvider;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.PreferenceConstants;

/** The chats tab of SipHome (conversations and groups) and ContactActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {

	private Application app;
	private PausedExecutorService background;
	private User me;
	/**
	 * Set only by chatsTab; stays null in tests that never open SipHome, and tearDown then skips
	 * it.
	 */
	private ActivityController<SipHome> controller;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		PhoneBook.install();
		me = AccountFixture.newUser();
		AccountFixture.signIn(app, me);
		background = AccountFixture.background();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (controller != null)
			controller.pause().stop().destroy(); // stops the chats tab's timer
	}

	/**
	 * Inserts one message with from_me 0 under the peer's jid at the chat server's domain; pid is
	 * the key the evaporation map and the count queries use.
	 */
	private void message(String peer, String text, long date, String subject, String pid) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("from_me", 0);
		values.put("jid", peer + "@203.0.113.10");
		values.put("message", text);
		values.put("subject", subject);
		values.put("pid", pid);
		app.getContentResolver().insert(ChatProvider.CONTENT_URI, values);
	}

	private SipHome chatsTab() {
		controller = Robolectric.buildActivity(SipHome.class).setup();
		// Index 3 is the tab this class tests; settle lets the conversation list load.
		controller.get().setCurrentTab(3);
		settle(background);
		return controller.get();
	}

	/** Name and text of each listed conversation, top first. */
	private static List<String> conversations(SipHome home) {
		ListView list = home.findViewById(R.id.chatList);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each entry is "name: text"; the name is the phone-book name when the number matches
			// one, else the number.
			out.add(((TextView) row.findViewById(R.id.mtxt_rosterName)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.mtxt_roster)).getText());
		}
		return out;
	}

	@Test
	public void conversationsNewestFirstDeletedAndEvaporated() throws Exception {
		PhoneBook.add(1, "Ann", "111222333", Phone.TYPE_MOBILE);
		long now = System.currentTimeMillis();
		message("111222333", "see you", now - 7200000, null, "a1");
		message("444555666", "http://127.0.0.1:8080/upload/3_cat.jpg", now - 3600000, "1", "b1");
		message("777888999", "this goes away", now, "3", "c1");
		// The map is keyed by seconds, and one second ago means c1 has already expired; e.g. now =
		// 1000500 ms gives key 999.
		PreferenceConstants.evoprate_msg_list.put(now / 1000 - 1, "c1");
		SipHome home = chatsTab();
		// Newest first; the upload link is listed as "Image", and the first number shows its
		// phone-book name.
		assertEquals("[777888999: this goes away, 444555666: Image, Ann: see you]", conversations(home).toString());

		// the expired message disappears at the next tick of the tab's timer
		waitFor(() -> ChatFixture.count(app, "pid = 'c1'") == 0);
		assertEquals("[444555666: Image, Ann: see you]", conversations(home).toString());

		// edit mode: a row's delete button removes that conversation
		home.findViewById(R.id.edit).performClick();
		ListView list = home.findViewById(R.id.chatList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.mdelete_).performClick();
		assertEquals("[Ann: see you]", conversations(home).toString());
		// Deleting a conversation removes every provider row of that jid, not only the row on
		// screen.
		assertEquals(0, ChatFixture.count(app, "jid = '444555666@203.0.113.10'"));

		// new conversation: the contacts screen
		home.findViewById(R.id.newDiscussion).performClick();
		Intent contacts = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), contacts.getComponent().getClassName());
		// "notdirect" is the extra this path passes to the contacts screen.
		assertEquals("notdirect", contacts.getStringExtra("from"));
	}

	@Test
	public void aDraggedListKeepsItsPlace() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 20; i++)
			message("5550" + (100 + i), "text " + i, now - i * 1000, null, "l" + i);
		ListView list = chatsTab().findViewById(R.id.chatList);
		// Lets the first layout and posted work run before touching the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// a slow drag up by 100 px; the finger rests, then lifts
		long t = SystemClock.uptimeMillis();
		// Down at y 150, ten moves of 10 px over 100 ms up to y 50, a rest there until 1990 ms,
		// then up at 2000 ms; the long rest leaves no fling speed at release.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
		for (int k = 1; k <= 10; k++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 100, 150 - k * 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1990, MotionEvent.ACTION_MOVE, 100, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 50, 0));
		// The offset of the first child right after the drag is the place the next layout must
		// keep.
		int top = list.getChildAt(0).getTop();
		list.requestLayout(); // the next layout pass, as the window or a row asks for one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Both values go into one string so a failure shows position and offset together.
		assertEquals("0 " + top, list.getFirstVisiblePosition() + " " + list.getChildAt(0).getTop());
	}

	@Test
	public void groupsTabRefreshesOpensAndCreates() throws Exception {
		// The "+" in the form body stands for a space, so the group is named "Hiking Club".
		AccountFixture.post("http://127.0.0.1:8080/TelvaRia/create_group", "<data><creator_jid>" + me.mobile
				+ "@203.0.113.10</creator_jid><group_name>Hiking+Club</group_name></data>");
		SipHome home = chatsTab();
		home.findViewById(R.id.tab_groups).performClick();
		settle(background);
		ListView groups = home.findViewById(R.id.groupList);
		assertTrue(home.findViewById(R.id.frame_layout).isShown());
		// The group exists on the server but the list is still empty: it fills only after the
		// group sync.
		assertEquals(0, groups.getCount());
		assertTrue(home.findViewById(R.id.noGroups).isShown());

		// "Refresh Group" runs the group sync, and the list follows it
		home.findViewById(R.id.edit).performClick();
		settle(background);
		assertEquals(1, groups.getCount());
		View row = groups.getAdapter().getView(0, null, groups);
		assertEquals("Hiking Club", ((TextView) row.findViewById(R.id.group_row_name)).getText().toString());

		groups.performItemClick(row, 0, 0);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(GroupChatWindow.class.getName(), chat.getComponent().getClassName());
		// The group jid is the name in lower case without spaces, an underscore and digits.
		assertTrue(chat.getStringExtra("GROUPJID").matches("hikingclub_[0-9]+"));

		home.findViewById(R.id.newDiscussion).performClick();
		assertEquals(GroupCreateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Opening group creation also finishes SipHome.
		assertTrue(home.isFinishing());
	}

	@Test
	public void contactsFindAppUsersAndStartTheirChat() throws Exception {
		User fred = AccountFixture.newUser();
		PhoneBook.add(1, "Fred", fred.mobile, Phone.TYPE_MOBILE);
		PhoneBook.add(2, "Nina", "555-0001", Phone.TYPE_MOBILE);
		ServiceController<XMPPService> service = ChatFixture.online(app, me);
		// The friend is a separate chat connection, so his presence reaches this device through
		// the server.
		XMPPConnection fredClient = ChatFixture.client(fred);
		// Fred adds me: he is online in the roster before the screens open
		fredClient.getRoster().createEntry(me.mobile + "@203.0.113.10", "me", null);
		// Polls until the friend's roster row has status_mode 4, the value the lambda names
		// online.
		waitFor(() -> {
			Cursor c = app.getContentResolver().query(RosterProvider.CONTENT_URI, new String[] { "status_mode" }, "jid = ?",
					new String[] { fred.mobile + "@203.0.113.10" }, null);
			boolean online = c.moveToFirst() && c.getInt(0) == 4;
			c.close();
			return online;
		});
		message(fred.mobile, "hi", System.currentTimeMillis(), null, "f1");
		// Clearing the static map makes the chats list fetch presence itself; it is cleared again
		// below so the later check sees ContactActivity's own fill.
		ContactActivity.RosterMAP.clear();
		ListView chats = chatsTab().findViewById(R.id.chatList);
		// The presence view is checked by the resource its background was created from.
		assertEquals(android.R.drawable.presence_online, shadowOf(chats.getAdapter().getView(0, null, chats)
				.findViewById(R.id.presence).getBackground()).getCreatedFromResId());
		ContactActivity.RosterMAP.clear();
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class,
				new Intent(app, ContactActivity.class).putExtra("from", "notdirect")).setup().get();
		// The map is keyed by the bare mobile number and holds the status as a string.
		assertEquals("4", ContactActivity.RosterMAP.get(fred.mobile));
		ListView list = contacts.findViewById(R.id.listView);

		// refresh runs the contact sync: Fred is an app user, Nina is not
		contacts.findViewById(R.id.refesh_contacts).performClick();
		settle(background);
		contacts.findViewById(R.id.TH_btn).performClick();
		// TH_btn lists app users only, all_btn every contact.
		assertEquals("[Fred]", names(list));
		contacts.findViewById(R.id.all_btn).performClick();
		assertEquals("[Fred, Nina]", names(list));

		// search by name and by number
		EditText search = contacts.findViewById(R.id.number);
		search.setText("ni");
		assertEquals("[Nina]", names(list));
		// The first six digits of the friend's number match his row alone.
		search.setText(fred.mobile.substring(0, 6));
		assertEquals("[Fred]", names(list));
		// Clears the search so the next filter shows every app user.
		search.setText("");

		// the app tab shows Fred online, and its message button opens his chat
		contacts.findViewById(R.id.TH_btn).performClick();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(android.R.drawable.presence_online,
				shadowOf(row.findViewById(R.id.presence).getBackground()).getCreatedFromResId());
		row.findViewById(R.id.relative_msg).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
		assertEquals(fred.mobile + "@203.0.113.10", chat.getDataString());
		assertEquals("Fred", chat.getStringExtra(ChatWindow.INTENT_EXTRA_USERNAME));
		// Stops the service and drops the second client so no connection outlives the test.
		ChatFixture.stop(service);
		fredClient.disconnect();
	}

	@Test
	public void contactsFollowTheProviderAndKeepTheirPlaceOnAWifiOnlyDevice() throws Exception {
		PhoneBook.add(1, "Nina", "555-0001", Phone.TYPE_MOBILE);
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No mobile network and Wi-Fi connected, as on a device without a radio.
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class,
				new Intent(app, ContactActivity.class).putExtra("from", "notdirect")).setup();
		ContactActivity contacts = screen.get();
		ListView list = contacts.findViewById(R.id.listView);
		// refresh runs the contact sync on Wi-Fi alone
		contacts.findViewById(R.id.refesh_contacts).performClick();
		settle(background);
		contacts.findViewById(R.id.all_btn).performClick();
		assertEquals("[Nina]", names(list));

		// a row changed in the provider shows at once
		ContentValues row = new ContentValues();
		row.put("name", "Nina Ray");
		// The provider keeps the number as digits only, though the phone book entry has a dash.
		app.getContentResolver().update(ContactProvider.CONTENT_URI, row, "mobile = ?", new String[] { "5550001" });
		settle(background);
		// The list follows the provider; settle delivers the change notification.
		assertEquals("[Nina Ray]", names(list));

		// app users: the list is where the user left it on return
		row.put("contact_type", "1");
		for (int i = 10; i < 40; i++) {
			row.put("jid", "5550" + i);
			row.put("mobile", "5550" + i);
			app.getContentResolver().insert(ContactProvider.CONTENT_URI, row);
		}
		contacts.findViewById(R.id.TH_btn).performClick();
		// Selects row 20; after a pause and resume the list must still start at 20.
		list.setSelection(20);
		settle(background);
		screen.pause().resume();
		settle(background);
		assertEquals(20, list.getFirstVisiblePosition());
	}

	/**
	 * Contact names of all rows in adapter order, as a list string.
	 */
	private static String names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText().toString());
		return out.toString();
	}
}
