/*
 * Test parties for chat. online brings up the app's own XMPPService for a user and waits until it
 * is authenticated, and stop destroys it and waits for OFFLINE. client logs a user in as a
 * separate Smack connection, and inbox, next and send carry messages over it. waitFor polls a
 * condition while idling the main looper, and count checks what ChatProvider stored. Pair each
 * online with stop.
 */
package com.telvaria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.telvaria.AccountFixture.User;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.MessageEventManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.service.IXMPPChatService;
import org.telvaria.androidclient.service.IXMPPRosterService;
import org.telvaria.androidclient.util.ConnectionState;
import org.telvaria.androidclient.service.XMPPService;

/**
 * The chat tests' parties: the app's own chat service signed in as a user, as Login leaves it,
 * and other users as plain Smack clients on the same prosody.
 */
public final class ChatFixture {

	private ChatFixture() {
	}

	/** Signs the user in, starts XMPPService as Login does and serves its chat binder to the screens. */
	public static ServiceController<XMPPService> online(Application app, User u) throws Exception {
		AccountFixture.signIn(app, u);
		Intent start = new Intent(app, XMPPService.class).setAction("org.chatex.androidclient.XMPPSERVICE")
				.putExtra("create_account", false);
		// startCommand runs onStartCommand, which flags a pending answer and connects on a
		// separate thread.
		final ServiceController<XMPPService> service = Robolectric.buildService(XMPPService.class, start).create()
				.startCommand(0, 1);
		// as the screens bind: the roster binder (Login), the chat binder (chat windows; AddParticipants_Group with data "")
		for (Intent bind : new Intent[] { new Intent(start).setAction("org.chatex.androidclient.XMPPSERVICE"),
				new Intent(app, XMPPService.class).setAction("org.whosthat.androidclient.XMPPSERVICE"),
				new Intent(app, XMPPService.class).setAction("org.whosthat.androidclient.XMPPSERVICE").setData(Uri.parse("")) }) {
			// An intent with data "" differs from one without data, so it needs its own
			// registration.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XMPPService.class),
					service.get().onBind(bind));
		}
		final IXMPPChatService chat = IXMPPChatService.Stub
				.asInterface(service.get().onBind(new Intent("org.whosthat.androidclient.XMPPSERVICE")));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return chat.isAuthenticated();
			}
		});
		return service;
	}

	/** Destroys the chat service and waits until its connection is closed: no roster write outlives the test. */
	public static void stop(ServiceController<XMPPService> service) throws Exception {
		final IXMPPRosterService roster = IXMPPRosterService.Stub
				.asInterface(service.get().onBind(new Intent("org.chatex.androidclient.XMPPSERVICE")));
		service.destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return roster.getConnectionState() == ConnectionState.OFFLINE.ordinal();
			}
		});
	}

	/** The user's chat account as another device uses it: answers 'delivered' for what it receives. */
	public static XMPPConnection client(User u) throws Exception {
		// Security is disabled, so no TLS is negotiated; the service domain differs from the host
		// dialed.
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, "203.0.113.10");
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		// The username is the mobile, the password the same hash the app uses, and the resource
		// "test".
		c.login(u.mobile, u.md5(), "test");
		new MessageEventManager(c).addMessageEventRequestListener(new DefaultMessageEventRequestListener());
		return c;
	}

	public static PacketCollector inbox(XMPPConnection c) {
		return c.createPacketCollector(new PacketTypeFilter(Message.class));
	}

	/** The next message with a body, within 10 s. */
	public static Message next(PacketCollector inbox) {
		// Skips body-less packets such as event notifications; each wait lasts up to 10 s, and
		// fail throws, so null is never returned.
		for (Message m; (m = (Message) inbox.nextResult(10000)) != null;)
			if (m.getBody() != null)
				return m;
		fail("no message arrived");
		return null;
	}

	/** A chat message asking for 'delivered' and 'displayed' events, as the app sends them. */
	public static void send(XMPPConnection from, String to, String body, String subject) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		m.setSubject(subject);
		// Requests delivered and displayed events, not offline or composing ones.
		MessageEventManager.addNotificationsRequests(m, false, true, true, false);
		from.sendPacket(m);
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each wait, and between checks the main looper is idled
		// and background threads get 50 ms. The final idle runs whatever the last step posted.
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("condition not reached");
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Rows of ChatProvider matching the selection. */
	public static int count(Application app, String selection, String... args) {
		// Only the count matters, so _id alone is projected.
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "_id" }, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
