/*
 * Drives the group features end to end under Robolectric. The app's XMPPService is brought online
 * for one fresh user, while two other fresh users connect as plain chat clients and are inserted
 * as app contacts so they show in member lists. Work the screens queue runs on a paused executor
 * that the tests drain with settle, so server calls and database writes happen only at those
 * points. Helpers read the stored group back as a name|members|admin string, create a group on the
 * backend and sync it in, and tick or inspect rows of the participant list. Each test then checks
 * both the local RoomProvider row and the backend's group_details answer.
 */
package org.telvaria.activities_and_fragments;

import static com.telvaria.AccountFixture.settle;
import static com.telvaria.ChatFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;
import com.telvaria.ChatFixture;
import com.telvaria.R;
import com.telvaria.ui.SipHome;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.AddParticipantsListAdapter;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.GroupSyncAsyncTask;
import org.telvaria.androidclient.util.PreferenceConstants;

/** Groups made, used and changed by the app against prosody and the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	private Application app;
	private ServiceController<XMPPService> service;
	/**
	 * Holds queued background tasks until settle or runAll drains them, which is why every click
	 * that reaches the server is followed by settle.
	 */
	private PausedExecutorService background;
	/**
	 * me is the account the app runs as; ann and bob are reached only through their own XMPP
	 * connections.
	 */
	private User me, ann, bob;
	private XMPPConnection annClient, bobClient;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		me = AccountFixture.newUser();
		ann = AccountFixture.newUser();
		bob = AccountFixture.newUser();
		// The service is brought online for me before the contacts are inserted, and it is stopped
		// again in tearDown.
		service = ChatFixture.online(app, me);
		annClient = ChatFixture.client(ann);
		bobClient = ChatFixture.client(bob);
		// ann and bob as the contact sync leaves app users
		contact(ann, "Ann");
		contact(bob, "Bob");
		background = AccountFixture.background();
	}

	@After
	public void tearDown() throws Exception {
		// Clears the executor override so a paused executor does not carry over into the next test
		// class.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ChatFixture.stop(service);
		annClient.disconnect();
		bobClient.disconnect();
	}

	/**
	 * Stores jid and mobile both as the bare mobile number, so member lists show the given name
	 * for that user.
	 */
	private void contact(User u, String name) {
		ContentValues values = new ContentValues();
		values.put("jid", u.mobile);
		values.put("name", name);
		values.put("mobile", u.mobile);
		values.put("contact_type", "1");
		app.getContentResolver().insert(ContactProvider.CONTENT_URI, values);
	}

	private static String jid(User u) {
		// Full jid for a user: the mobile number followed by the chat server's domain, the form
		// the group rows and backend answers use.
		return u.mobile + "@203.0.113.10";
	}

	/** name|members|admin of the stored group, or null. */
	private String room(String groupJid) {
		// Only the first matching row is read, and null comes back when the group is absent, which
		// the leave step relies on.
		Cursor c = app.getContentResolver().query(RoomProvider.CONTENT_URI, null, "group_jid=?", new String[] { groupJid }, null);
		String r = c.moveToFirst() ? c.getString(c.getColumnIndex("group_name")) + "|" + c.getString(c.getColumnIndex("members"))
				+ "|" + c.getString(c.getColumnIndex("admin_jid")) : null;
		c.close();
		return r;
	}

	/** A group made on the backend by me with ann and bob, and synced in. */
	private String existingGroup(String name) throws Exception {
		// Creates the group as me, so me becomes its admin, then adds ann and bob through the
		// add_member endpoint.
		String base = "http://127.0.0.1:8080/TelvaRia/";
		String created = AccountFixture.post(base + "create_group",
				"<data><creator_jid>" + jid(me) + "</creator_jid><group_name>" + name + "</group_name></data>");
		// Takes the text between the group_id tags of the reply; that id is also the group jid the
		// screens receive.
		String id = created.replaceAll(".*<group_id>(.*)</group_id>.*", "$1");
		AccountFixture.post(base + "add_member", "<data><admin_jid>" + jid(me) + "</admin_jid><group_id>" + id
				+ "</group_id><members>" + ann.mobile + "," + bob.mobile + "</members></data>");
		// Runs the app's own group sync so the backend group is written into RoomProvider; settle
		// then lets the queued task finish before the id is returned.
		new GroupSyncAsyncTask(app).execute("ChatHistory");
		settle(background);
		return id;
	}

	/** Ticks the rows of the participant list whose name is given. */
	private static void tick(Activity screen, String... names) {
		// Builds each row fresh with no convertView and clicks its tick view once per matching
		// name, so naming a row that is already ticked would toggle it off.
		ListView list = screen.findViewById(R.id.ContactList);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (String name : names)
				if (((TextView) row.findViewById(R.id.contact_name)).getText().toString().equals(name))
					row.findViewById(R.id.Tick_image).performClick();
		}
	}

	/** Whether a newly built row of the participant list shows its tick. */
	private static boolean ticked(Activity screen, int position) {
		// A newly built row reflects only the adapter's stored tick state, not a view that was
		// clicked earlier.
		ListView list = screen.findViewById(R.id.ContactList);
		return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.Tick_image)).isChecked();
	}

	private static void pressOk() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void createdGroupGetsItsMembersAndTheyHearOfIt() throws Exception {
		// The inboxes are opened before anything is created, so no notice can arrive before it is
		// being collected.
		PacketCollector annInbox = ChatFixture.inbox(annClient), bobInbox = ChatFixture.inbox(bobClient);
		GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
		EditText name = create.findViewById(R.id.group_name);

		// an empty name is flagged and nothing is sent
		name.setText("  ");
		// A name of only spaces counts as empty.
		create.findViewById(R.id.btn_create_group).performClick();
		assertNotNull(name.getError());
		// runAll returns how many tasks it ran, so 0 proves the click queued no request.
		assertEquals(0, background.runAll());

		// the group is created, its id and details read back, and the member choice opened on it
		name.setText("Weekend Trip");
		create.findViewById(R.id.btn_create_group).performClick();
		settle(background);
		// Creation ends by starting the member choice screen, whose intent carries the new group's
		// jid.
		Intent choose = shadowOf(app).getNextStartedActivity();
		String groupJid = choose.getStringExtra("GROUPJID");
		// The id is the name lowercased without its space, then an underscore and digits: "Weekend
		// Trip" gives weekendtrip_ followed by a number.
		assertTrue(groupJid, groupJid.matches("weekendtrip_[0-9]+"));
		// Straight after creation, the members field and the admin are both just me.
		assertEquals("Weekend Trip|" + jid(me) + "|" + jid(me), room(groupJid));
		AddParticipants_Group add = Robolectric.buildActivity(AddParticipants_Group.class, choose).setup().get();
		// Two rows: the ann and bob contacts inserted in setUp.
		assertEquals(2, ((ListView) add.findViewById(R.id.ContactList)).getCount());

		// no member ticked: the screen asks for one
		add.findViewById(R.id.btn_addparticipants).performClick();
		assertEquals("Please select Group Members.", AccountFixture.lastAlert());

		tick(add, "Ann", "Bob");
		// The first settle sends the addition and brings up the dialog; the second runs whatever
		// pressing OK queued.
		add.findViewById(R.id.btn_addparticipants).performClick();
		settle(background);
		pressOk();
		settle(background);
		// Members are stored in order, with me first, then ann and bob as ticked.
		assertEquals("Weekend Trip|" + jid(me) + "," + jid(ann) + "," + jid(bob) + "|" + jid(me), room(groupJid));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), home.getComponent().getClassName());
		// home opens the new group's chat
		Robolectric.buildActivity(SipHome.class, home).setup();
		assertEquals(groupJid, shadowOf(app).getNextStartedActivity().getStringExtra("GROUPJID"));

		// each member gets the notice, and its group sync finds the group
		for (PacketCollector inbox : new PacketCollector[] { annInbox, bobInbox }) {
			// Each member receives the notice on their own connection, as a headline naming the
			// group.
			Message notice = ChatFixture.next(inbox);
			assertEquals(Message.Type.headline, notice.getType());
			assertEquals("13", notice.getSubject());
			assertTrue(notice.getBody(), notice.getBody().contains("Weekend Trip"));
		}
		// The backend now lists the group for ann as well.
		assertTrue(AccountFixture.get("http://127.0.0.1:8080/TelvaRia/group_details?username=" + jid(ann))
				.contains("<group_id>" + groupJid + "</group_id>"));
	}

	@Test
	public void groupMessagesGoToEveryMemberAndTheirsShowUp() throws Exception {
		String groupJid = existingGroup("Choir");
		// Group messages carry this value in their group_jid property; it joins the group id, the
		// BROADCAST constant and the server domain.
		String broadcast = groupJid + PreferenceConstants.BROADCAST + "203.0.113.10";
		PacketCollector annInbox = ChatFixture.inbox(annClient), bobInbox = ChatFixture.inbox(bobClient);
		GroupChatWindow chat = Robolectric.buildActivity(GroupChatWindow.class,
				new Intent(app, GroupChatWindow.class).putExtra("GROUPJID", groupJid)).setup().get();
		// The header shows the group name taken from the synced row.
		assertEquals("Choir", ((TextView) chat.findViewById(R.id.chat_header)).getText().toString());
		EditText input = chat.findViewById(R.id.chat_input);
		ListView list = chat.findViewById(R.id.chat_list);

		// an empty message goes nowhere
		input.setText(" ");
		chat.findViewById(R.id.btn_send).performClick();
		// A message of only spaces adds no row to the conversation.
		assertEquals(0, list.getCount());

		input.setText("rehearsal at 7");
		chat.findViewById(R.id.btn_send).performClick();
		for (PacketCollector inbox : new PacketCollector[] { annInbox, bobInbox }) {
			Message got = ChatFixture.next(inbox);
			assertEquals("rehearsal at 7", got.getBody());
			assertEquals(broadcast, got.getProperty("group_jid"));
		}

		// ann answers the group: it shows in the window under her name
		Message answer = new Message(jid(me), Message.Type.chat);
		answer.setBody("I'll be there");
		answer.setProperty("group_jid", broadcast);
		annClient.sendPacket(answer);
		// Polls until ann's message has come through the service and been added as the second row.
		waitFor(() -> list.getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		// The sender is shown by the contact name from setUp, not by the jid.
		assertEquals("Ann", ((TextView) row.findViewById(R.id.chat_row_sender)).getText().toString());
		assertEquals("I'll be there", ((TextView) row.findViewById(R.id.chat_row_text)).getText().toString());
		assertEquals("rehearsal at 7",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chat_row_text)).getText().toString());

		// the header opens the group's details
		chat.findViewById(R.id.chat_header).performClick();
		// Clicking the header starts the details screen for the same group.
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(groupJid, detail.getStringExtra("GROUPJID"));
	}

	@Test
	public void detailsRenameRemoveAMemberAndLeave() throws Exception {
		String groupJid = existingGroup("Book+Club");
		GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
				new Intent(app, GroupDetailActivity.class).putExtra("GROUPJID", groupJid)).setup().get();
		EditText name = detail.findViewById(R.id.group_name);
		// The backend name "Book+Club" is shown as "Book Club", so a plus in the synced name is
		// read as a space.
		assertEquals("Book Club", name.getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.group_members)).getText().toString().contains("Ann"));

		// rename: an empty name is flagged, a new one reaches the server and the stored group
		name.setText("");
		// With an empty name the rename is refused and the field is flagged.
		detail.findViewById(R.id.btn_rename_group).performClick();
		assertNotNull(name.getError());
		name.setText("Reading+Circle 100%");
		// The backend stores the name form-encoded: "Reading+Circle 100%" becomes
		// Reading%2BCircle+100%25, while the local row keeps it as typed.
		detail.findViewById(R.id.btn_rename_group).performClick();
		settle(background);
		assertTrue(AccountFixture.get("http://127.0.0.1:8080/TelvaRia/group_details?username=" + jid(me))
				.contains("<group_display_name>Reading%2BCircle+100%25</group_display_name>"));
		assertTrue(room(groupJid).startsWith("Reading+Circle 100%|"));

		// the member screens open on this group
		detail.findViewById(R.id.btn_add_participants).performClick();
		// The add screen gets the same group jid in its intent.
		assertEquals(groupJid, shadowOf(app).getNextStartedActivity().getStringExtra("GROUPJID"));
		detail.findViewById(R.id.btn_delete_participants).performClick();
		Intent remove = shadowOf(app).getNextStartedActivity();
		assertEquals(DeleteParticipants_Group.class.getName(), remove.getComponent().getClassName());

		// bob removed there, on a Wi-Fi-only tablet
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		net.setActiveNetworkInfo(wifi);
		DeleteParticipants_Group delete = Robolectric.buildActivity(DeleteParticipants_Group.class, remove).setup().get();
		tick(delete, "Bob");
		// Bob's row sits at position 1 and stays ticked when rebuilt.
		assertTrue(ticked(delete, 1));
		delete.findViewById(R.id.btn_deleteparticipants).performClick();
		// As with adding, the first settle sends the removal and shows the dialog, and the second
		// runs the work queued by OK.
		settle(background);
		pressOk();
		settle(background);
		// Only bob leaves the stored members; the new name and the admin stay.
		assertEquals("Reading+Circle 100%|" + jid(me) + "," + jid(ann) + "|" + jid(me), room(groupJid));
		// The backend member list seen by ann also drops bob.
		assertTrue(AccountFixture.get("http://127.0.0.1:8080/TelvaRia/group_details?username=" + jid(ann))
				.contains("<group_members>" + jid(me) + "," + jid(ann) + "</group_members>"));
		// home opens the group's chat
		Robolectric.buildActivity(SipHome.class, shadowOf(app).getNextStartedActivity()).setup();
		// As after adding, home opens this group's chat.
		assertEquals(groupJid, shadowOf(app).getNextStartedActivity().getStringExtra("GROUPJID"));

		// leaving: the server drops me, the group goes, and home opens
		detail.findViewById(R.id.btn_leave_group).performClick();
		// Leaving takes effect only once the queued server call has run.
		settle(background);
		assertTrue(AccountFixture.get("http://127.0.0.1:8080/TelvaRia/group_details?username=" + jid(ann))
				.contains("<group_members>" + jid(ann) + "</group_members>"));
		// The local group row is deleted, so the lookup returns null.
		assertNull(room(groupJid));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), home.getComponent().getClassName());
		// The details screen finishes itself after starting home.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void memberChoiceOpensSignedOutAndKeepsTicksWhileSearching() throws Exception {
		// Runs with the stored sign-in flag off, for a group that is not in RoomProvider.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ISLOGIN", false).commit();
		AddParticipants_Group add = Robolectric.buildActivity(AddParticipants_Group.class,
				new Intent(app, AddParticipants_Group.class).putExtra("GROUPJID", "nosuch_1")).setup().get();
		tick(add, "Bob");
		ListView list = add.findViewById(R.id.ContactList);
		((AddParticipantsListAdapter) list.getAdapter()).filter("bo");
		// After filtering on "bo", Bob is the only row, at position 0, and is still ticked, so
		// ticks follow the contact and not the list position.
		assertTrue(ticked(add, 0));
	}
}
