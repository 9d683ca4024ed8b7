/*
 * Runs XMPPService under Robolectric against a live XMPP server on this machine, through the
 * service's roster and chat binders and the content providers. setUp registers a fresh account.
 * start() builds the service and binds both interfaces. Each check then polls with waitFor until a
 * provider row or binder state reaches the expected value, idling the main looper so posted work
 * and broadcasts land. The other parties are plain Smack connections made by client(). tearDown
 * stops any service still running.
 */
package org.telvaria.androidclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telvaria.ChatFixture;
import com.telvaria.R;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.MessageEventManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.data.RosterProvider;
import org.telvaria.androidclient.util.ConnectionState;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.StatusMode;

/**
 * XMPPService and SmackableImp against the running prosody (127.0.0.1:5222, host "203.0.113.10"),
 * with accounts registered in-band and other parties played by plain Smack clients.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {

	/**
	 * The XMPP domain in every JID. The socket host is set separately through SERVER_HOST.
	 */
	private static final String DOMAIN = "203.0.113.10";

	private Application app;
	private ServiceController<XMPPService> controller;
	private IXMPPRosterService roster;
	private IXMPPChatService chat;
	private String me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A static field, set before start() builds the service so the sign-in reaches the local
		// server.
		telvariaApplication.SERVER_HOST = "127.0.0.1";
		// A new account for every test, so roster and message state never carries over. Its
		// password is "pw" + name.
		me = register();
	}

	@After
	public void tearDown() throws Exception {
		// The sign-out test destroys the service itself and nulls controller, so the service is
		// not stopped twice.
		if (controller != null)
			ChatFixture.stop(controller);
	}

	@Test
	public void startSignsInAnswersSuccessAndStopSignsOut() throws Exception {
		start(me, "pw" + me);
		waitFor(() -> roster.getConnectionState() == ConnectionState.ONLINE.ordinal());
		assertTrue(roster.isAuthenticated());
		// The test expects the state string to still read "connecting" after the service is
		// ONLINE.
		assertEquals(app.getString(R.string.conn_connecting), roster.getConnectionStateString());
		// closeValue reads the last "com.ccd.close" broadcast, which is expected to carry
		// "Success" after login.
		waitFor(() -> "Success".equals(closeValue()));

		// controller is nulled so tearDown skips the already destroyed service.
		controller.destroy();
		controller = null;
		waitFor(() -> roster.getConnectionState() == ConnectionState.OFFLINE.ordinal());
		assertFalse(roster.isAuthenticated());
	}

	@Test
	public void wrongPasswordAnswersFailureAndReportsTheError() throws Exception {
		start(me, "wrong");
		waitFor(() -> "Failed".equals(closeValue()));
		// A failed login ends in DISCONNECTED rather than OFFLINE, and the state string changes to
		// some other text.
		assertEquals(ConnectionState.DISCONNECTED.ordinal(), roster.getConnectionState());
		assertFalse(roster.isAuthenticated());
		assertNotEquals(app.getString(R.string.conn_connecting), roster.getConnectionStateString());
	}

	@Test
	public void rosterAndPresenceReachRosterProvider() throws Exception {
		String other = register();
		startOnline();
		XMPPConnection b = client(other);
		// b asks to add me. The test then expects b's row in RosterProvider to turn available, so
		// the service side must accept the subscription unprompted.
		b.getRoster().createEntry(me + "@" + DOMAIN, "me", null);
		waitFor(() -> StatusMode.available.ordinal() == statusMode(other + "@" + DOMAIN));
		// b's disconnect sends unavailable presence, which should set the stored status_mode to
		// offline.
		b.disconnect();
		waitFor(() -> StatusMode.offline.ordinal() == statusMode(other + "@" + DOMAIN));
	}

	@Test
	public void messagesGoBothWaysWithDeliveryStatus() throws Exception {
		String other = register();
		String otherJid = other + "@" + DOMAIN;
		startOnline();
		XMPPConnection b = client(other);
		// This makes b answer message event requests. The service relies on that answer to set
		// read=1 on its own sent row (checked below).
		new MessageEventManager(b).addMessageEventRequestListener(new DefaultMessageEventRequestListener());
		// Made before anything is sent, so no message is missed.
		PacketCollector inbox = b.createPacketCollector(new PacketTypeFilter(Message.class));

		Message hello = new Message(me + "@" + DOMAIN, Message.Type.chat);
		hello.setBody("hello from b");
		b.sendPacket(hello);
		waitFor(() -> count("jid = ? AND from_me = 0 AND message = ? AND read = 0", otherJid, "hello from b") == 1);
		// The unread count is keyed by the bare user name, not the full JID.
		assertEquals(Integer.valueOf(1), ChatProvider.ChatConstants.unreadChatCount.get(other));

		chat.sendMessage(otherJid, "hi there b");
		Message got = nextWithBody(inbox);
		assertEquals("hi there b", got.getBody());
		// The body on the wire is plain, but the stored row holds it URL-encoded ("hi+there+b")
		// with pid equal to the packet ID.
		assertEquals(1, count("jid = ? AND from_me = 1 AND message = ? AND pid = ?", otherJid, "hi+there+b",
				got.getPacketID()));
		waitFor(() -> count("jid = ? AND from_me = 1 AND read = 1", otherJid) == 1);
		b.disconnect();
	}

	@Test
	public void groupMessageGoesToEachOtherMember() throws Exception {
		String b = register(), c = register();
		ContentValues group = new ContentValues();
		group.put("group_jid", "team_1");
		// c is listed without a domain, yet c must still receive the message, so bare member names
		// have to be completed with the domain.
		group.put("members", me + "@" + DOMAIN + "," + b + "@" + DOMAIN + "," + c);
		app.getContentResolver().insert(RoomProvider.CONTENT_URI, group);
		startOnline();
		XMPPConnection clientB = client(b), clientC = client(c);
		PacketCollector inboxB = clientB.createPacketCollector(new PacketTypeFilter(Message.class));
		PacketCollector inboxC = clientC.createPacketCollector(new PacketTypeFilter(Message.class));

		String broadcast = "team_1" + PreferenceConstants.BROADCAST + DOMAIN;
		chat.sendMessage(broadcast, "to the team");
		for (PacketCollector inbox : new PacketCollector[] { inboxB, inboxC }) {
			Message got = nextWithBody(inbox);
			assertEquals("to the team", got.getBody());
			// Each member's copy carries the broadcast address in a group_jid property.
			assertEquals(broadcast, got.getProperty("group_jid"));
		}
		// One send stores a single row, with both jid and group_jid set to the broadcast address.
		assertEquals(1, count("jid = ? AND group_jid = ? AND from_me = 1", broadcast, broadcast));
		clientB.disconnect();
		clientC.disconnect();
	}

	/* helpers */

	private void start(String user, String password) {
		// commit() writes synchronously, so the credentials are in place before the service is
		// created and reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("account_jabberID", user + "@" + DOMAIN)
				.putString("account_jabberPW", password).commit();
		Intent intent = new Intent(app, XMPPService.class).setAction("org.chatex.androidclient.XMPPSERVICE")
				.putExtra("create_account", false);
		// create() and then startCommand(flags 0, startId 1) run the service's own start path, as
		// a real start would.
		controller = Robolectric.buildService(XMPPService.class, intent).create().startCommand(0, 1);
		// The test relies on onBind choosing by the intent's action: this action yields the roster
		// interface, and the second one yields the chat interface.
		roster = IXMPPRosterService.Stub.asInterface(controller.get().onBind(intent));
		chat = IXMPPChatService.Stub.asInterface(
				controller.get().onBind(new Intent().setAction("org.whosthat.androidclient.XMPPSERVICE")));
	}

	private void startOnline() throws Exception {
		start(me, "pw" + me);
		waitFor(() -> roster.isAuthenticated());
	}

	private String closeValue() {
		String value = null;
		// The last matching broadcast wins, so the newest close value is returned.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.ccd.close".equals(intent.getAction()))
				value = intent.getStringExtra("Value");
		return value;
	}

	private int statusMode(String jid) {
		Cursor c = app.getContentResolver().query(RosterProvider.CONTENT_URI, new String[] { "status_mode" },
				"jid = ?", new String[] { jid }, null);
		// -1 when there is no row. StatusMode ordinals are never negative, so waitFor keeps
		// polling.
		int mode = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return mode;
	}

	private int count(String selection, String... args) {
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "_id" }, selection, args,
				null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static Message nextWithBody(PacketCollector inbox) {
		// nextResult waits up to 10 s and gives null on timeout. Messages without a body are
		// skipped.
		for (Message m; (m = (Message) inbox.nextResult(10000)) != null;)
			if (m.getBody() != null)
				return m;
		fail("no message arrived");
		return null;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each pass. Each pass idles the main looper so handlers
		// and broadcasts run, fails after 10 s, and sleeps 50 ms so network threads can progress.
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("condition not reached");
			Thread.sleep(50);
		}
	}

	private static XMPPConnection client(String user) throws Exception {
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
		// TLS is off, so the local server needs no certificate.
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		// A null user gives a connection that is not logged in, which is used for in-band
		// registration.
		if (user != null)
			c.login(user, "pw" + user, "test");
		return c;
	}

	/** A new account registered in-band; its password is "pw" + the name. */
	private static String register() throws Exception {
		// A base-36 nanoTime suffix, so each call gives a name not used before.
		String user = "t" + Long.toString(System.nanoTime(), 36);
		XMPPConnection c = client(null);
		new AccountManager(c).createAccount(user, "pw" + user);
		c.disconnect();
		return user;
	}
}
