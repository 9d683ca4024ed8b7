/*
 * Keeps one Smack connection for the service and turns its events into rows of the chat, roster
 * and room providers. Connect and disconnect requests are queued on one worker thread. doConnect
 * builds the connection, logs in, registers the listeners and only then sends the first presence,
 * reporting each state change through the registered callback. All outgoing messages pass through
 * send, which spreads group jids out to the members and reports whether it was signed in; a send
 * that could not be made marks its row through Utils.updateDB. Screens acknowledge messages they
 * have shown through acknowledge, which sends displayed events and sets read to 1.
 */
package org.telvaria.androidclient.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.example.mobilinkui.generics.ContactItem;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.ChatProvider.ChatConstants;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.data.RosterProvider;
import org.telvaria.androidclient.data.telvariaConfiguration;
import org.telvaria.androidclient.exceptions.telvariaXMPPException;
import org.telvaria.androidclient.util.ConnectionState;
import org.telvaria.androidclient.util.GroupSyncAsyncTask;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.StatusMode;
import org.telvaria.androidclient.util.Utils;

/**
 * The chat connection, with Smack, to the server and port of the configuration (SASL PLAIN, no TLS).
 * The roster and its presence are mirrored into RosterProvider, incoming messages are stored in
 * ChatProvider. Delivery and display of sent messages come back as message events and are written
 * to the read column of their rows (1 delivered, 2 displayed). A message to a group's broadcast jid
 * (group id + BROADCAST + domain) goes to each member listed in RoomProvider, marked with the
 * packet property "group_jid"; group notices go out the same way, as headline messages.
 */
public class SmackableImp implements Smackable {

	private static final String TAG = "SmackableImp";
	/**
	 * Name of the packet property that carries a group's broadcast jid. It is set on every copy
	 * sent to a member and read back from incoming messages to file them under their group.
	 */
	private static final String GROUP_JID = "group_jid";
	private static final int DELIVERED = 1;
	private static final int DISPLAYED = 2;

	static {
		// Smack's configuration first: it starts ServiceDiscoveryManager before the managers that
		// use it, which would not happen if the identity below loaded it first.
		SmackConfiguration.getVersion();
		// Index 0 puts PLAIN first in Smack's list of preferred mechanisms, so it is tried before
		// any other mechanism the server offers.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		ServiceDiscoveryManager.setIdentityName(telvariaApplication.XMPP_IDENTITY_NAME);
		ServiceDiscoveryManager.setIdentityType(telvariaApplication.XMPP_IDENTITY_TYPE);
	}

	private final telvariaConfiguration mConfig;
	private final ContentResolver mContentResolver;
	private final Service mService;
	/** Runs connect and disconnect requests one after the other, off the caller's thread. */
	private final ExecutorService mConnectionWorker = Executors.newSingleThreadExecutor();
	/**
	 * Packet listeners run on Smack's thread. This handler moves work that has to start on the
	 * main thread, such as an AsyncTask, onto that thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Null whenever offline: closeConnection clears it, and isAuthenticated checks for that.
	 */
	private XMPPConnection mXMPPConnection;
	private Roster mRoster;
	private MessageEventManager mMessageEventManager;
	private XMPPServiceCallback mServiceCallBack;
	private ConnectionState mState = ConnectionState.OFFLINE;
	/**
	 * Text of the last connect or connection error. It is null after a successful connect or
	 * reconnection and is read through getLastError.
	 */
	private String mLastError;

	public SmackableImp(telvariaConfiguration config, ContentResolver contentResolver, Service service) {
		mConfig = config;
		mContentResolver = contentResolver;
		mService = service;
	}

	/* connection */

	public synchronized boolean doConnect(boolean create_account) throws telvariaXMPPException {
		// Synchronized together with disconnect, so a connect and a disconnect never overlap. A
		// failure at any step leaves no connection, the state DISCONNECTED and mLastError set, and
		// is rethrown; on success the method always returns true. Clearing the old error first
		// keeps an earlier failure from being reported for this attempt.
		mLastError = null;
		updateConnectionState(ConnectionState.CONNECTING);
		// Drops any earlier connection and its listeners before a new one is built. It also sets
		// every roster row offline until the new roster is loaded.
		closeConnection();
		try {
			ConnectionConfiguration cc = new ConnectionConfiguration(mConfig.server, mConfig.port, mConfig.service);
			cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// No presence is sent at login. The first one goes out from setStatusFromConfig with
			// the configured mode, after the listeners are in place.
			cc.setSendPresence(false);
			mXMPPConnection = new XMPPConnection(cc);
			mXMPPConnection.connect();
			// The account is created on the open stream before login, because login needs the
			// account to exist.
			if (create_account)
				new AccountManager(mXMPPConnection).createAccount(mConfig.userName, mConfig.password);
			// The resource part of the session jid is XMPP_IDENTITY_NAME.
			mXMPPConnection.login(mConfig.userName, mConfig.password, telvariaApplication.XMPP_IDENTITY_NAME);
		} catch (Exception e) {
			// Some exceptions carry no message, so toString is used to give at least the class
			// name.
			mLastError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			Log.e(TAG, "doConnect: " + mLastError);
			closeConnection();
			updateConnectionState(ConnectionState.DISCONNECTED);
			throw new telvariaXMPPException(mLastError, e);
		}
		mConfig.reconnect_required = false;
		// Listeners are registered before the presence is sent, so the contacts' presences that
		// answer our first presence reach the roster listener.
		registerListeners();
		setStatusFromConfig();
		updateConnectionState(ConnectionState.ONLINE);
		return true;
	}

	public boolean isAuthenticated() {
		// The field is read once into a local, so a concurrent closeConnection that sets it to
		// null cannot slip in between the null check and the call.
		XMPPConnection connection = mXMPPConnection;
		return connection != null && connection.isAuthenticated();
	}

	public void requestConnectionState(ConnectionState connectionstate) {
		requestConnectionState(connectionstate, false);
	}

	/** ONLINE connects unless already online (or always, with force); OFFLINE disconnects. */
	public void requestConnectionState(final ConnectionState connectionstate, final boolean force) {
		mConnectionWorker.execute(new Runnable() {
			public void run() {
				// Only ONLINE and OFFLINE act; any other state is ignored. A request for ONLINE
				// while already signed in does nothing unless force is set. A failed connect is
				// only logged here, and getLastError holds the reason.
				if (connectionstate == ConnectionState.ONLINE && (force || !isAuthenticated())) {
					try {
						doConnect(false);
					} catch (telvariaXMPPException e) {
						Log.e(TAG, "connect failed", e);
					}
				} else if (connectionstate == ConnectionState.OFFLINE) {
					disconnect();
				}
			}
		});
	}

	public String getLastError() {
		return mLastError;
	}

	public ConnectionState getConnectionState() {
		return mState;
	}

	public void sendServerPing() {
		if (!isAuthenticated())
			return;
		// A ping IQ sent to the chat domain. The IQ has the default type get, and no reply is
		// awaited.
		IQ ping = new IQ() {
			public String getChildElementXML() {
				return "<ping xmlns='urn:xmpp:ping'/>";
			}
		};
		ping.setTo(mConfig.service);
		mXMPPConnection.sendPacket(ping);
	}

	private synchronized void disconnect() {
		// DISCONNECTING is reported only when there was a connection; OFFLINE always follows.
		if (mXMPPConnection != null) {
			updateConnectionState(ConnectionState.DISCONNECTING);
			closeConnection();
		}
		updateConnectionState(ConnectionState.OFFLINE);
	}

	private void closeConnection() {
		// The listeners are removed before disconnect, so the closing of this connection never
		// reaches mConnectionListener; the caller sets the state itself.
		if (mRoster != null)
			mRoster.removeRosterListener(mRosterListener);
		if (mXMPPConnection != null) {
			mXMPPConnection.removeConnectionListener(mConnectionListener);
			mXMPPConnection.disconnect();
		}
		mXMPPConnection = null;
		mRoster = null;
		ContentValues values = new ContentValues();
		values.put("status_mode", StatusMode.offline.ordinal());
		// With no selection the update covers every roster row, so all contacts show offline. It
		// runs even when there was no connection.
		mContentResolver.update(RosterProvider.CONTENT_URI, values, null, null);
	}

	private void updateConnectionState(ConnectionState new_state) {
		// The callback runs on the calling thread: the connection worker, or Smack's thread for
		// connection events.
		mState = new_state;
		if (mServiceCallBack != null)
			mServiceCallBack.connectionStateChanged();
	}

	private void registerListeners() {
		mXMPPConnection.addConnectionListener(mConnectionListener);
		mRoster = mXMPPConnection.getRoster();
		// Manual mode leaves subscription requests to mSubscriptionListener instead of letting
		// Smack accept or reject them.
		mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		mRoster.addRosterListener(mRosterListener);
		// The table is emptied and then refilled from the server roster, so entries removed while
		// offline do not stay behind.
		mContentResolver.delete(RosterProvider.CONTENT_URI, null, null);
		for (RosterEntry entry : mRoster.getEntries())
			updateRosterEntryInDB(entry.getUser());
		mXMPPConnection.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
		mXMPPConnection.addPacketListener(mSubscriptionListener, new PacketTypeFilter(Presence.class));
		mMessageEventManager = new MessageEventManager(mXMPPConnection);
		// The default request listener answers the delivery requests of incoming messages.
		mMessageEventManager.addMessageEventRequestListener(new DefaultMessageEventRequestListener());
		mMessageEventManager.addMessageEventNotificationListener(mEventListener);
		// Shared through Utils for use outside this class; it is replaced on each connect.
		Utils.messageEventManager = mMessageEventManager;
	}

	/**
	 * Maps Smack's automatic reconnection onto ConnectionState. It is attached only between
	 * registerListeners and closeConnection.
	 */
	private ConnectionListener mConnectionListener = new ConnectionListener() {
		public void connectionClosed() {
			updateConnectionState(ConnectionState.OFFLINE);
		}

		public void connectionClosedOnError(Exception e) {
			mLastError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			updateConnectionState(ConnectionState.RECONNECT_NETWORK);
		}

		public void reconnectingIn(int seconds) {
			// reconnectingIn is called repeatedly during the countdown, so the callback is told
			// only on the first call.
			if (mState != ConnectionState.RECONNECT_DELAYED)
				updateConnectionState(ConnectionState.RECONNECT_DELAYED);
		}

		public void reconnectionSuccessful() {
			mLastError = null;
			// Presence is sent again because the connection was configured not to send one when it
			// logs in again.
			setStatusFromConfig();
			updateConnectionState(ConnectionState.ONLINE);
		}

		public void reconnectionFailed(Exception e) {
			mLastError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			updateConnectionState(ConnectionState.RECONNECT_DELAYED);
		}
	};

	/* presence */

	public void setStatusFromConfig() {
		// Does nothing while offline, and presence_required then stays set.
		if (!isAuthenticated())
			return;
		// StatusMode names have to match Presence.Mode names. For example, "away" gives an
		// available presence with mode away, "offline" an unavailable presence, and "subscribe" an
		// available presence with no mode.
		StatusMode mode = StatusMode.fromString(mConfig.statusMode);
		Presence presence = new Presence(Presence.Type.available);
		if (mode == StatusMode.offline)
			presence.setType(Presence.Type.unavailable);
		else if (mode != StatusMode.subscribe)
			presence.setMode(Presence.Mode.valueOf(mode.name()));
		mXMPPConnection.sendPacket(presence);
		mConfig.presence_required = false;
	}

	/** type is a presence type name: subscribe, subscribed, unsubscribe, unsubscribed. */
	public void sendPresenceRequest(String jabberID, String type) {
		// Presence.Type.valueOf throws IllegalArgumentException for any name not listed above.
		Presence presence = new Presence(Presence.Type.valueOf(type));
		presence.setTo(jabberID);
		mXMPPConnection.sendPacket(presence);
	}

	/** A subscription request is granted, and answered with one of ours unless we already see them. */
	private PacketListener mSubscriptionListener = new PacketListener() {
		public void processPacket(Packet packet) {
			Presence presence = (Presence) packet;
			if (presence.getType() != Presence.Type.subscribe)
				return;
			// The bare address drops the resource so that it matches roster entries.
			String from = StringUtils.parseBareAddress(presence.getFrom());
			sendPresenceRequest(from, "subscribed");
			RosterEntry entry = mRoster.getEntry(from);
			// Types to and both mean we already receive their presence. With no entry, or an entry
			// of type from, we also ask to subscribe.
			if (entry == null || (entry.getType() != RosterPacket.ItemType.to
					&& entry.getType() != RosterPacket.ItemType.both))
				sendPresenceRequest(from, "subscribe");
		}
	};

	/* roster */

	private RosterListener mRosterListener = new RosterListener() {
		// Every change is written through updateRosterEntryInDB, which reads the current state
		// from the roster rather than from the event.
		public void entriesAdded(Collection<String> entries) {
			for (String jid : entries)
				updateRosterEntryInDB(jid);
		}

		public void entriesUpdated(Collection<String> entries) {
			for (String jid : entries)
				updateRosterEntryInDB(jid);
		}

		public void entriesDeleted(Collection<String> entries) {
			for (String jid : entries)
				mContentResolver.delete(RosterProvider.CONTENT_URI, "jid = ?", new String[] { jid });
		}

		public void presenceChanged(Presence presence) {
			String jid = StringUtils.parseBareAddress(presence.getFrom());
			// Presences of jids outside the roster are skipped, because updateRosterEntryInDB
			// needs their entry.
			if (mRoster.getEntry(jid) != null)
				updateRosterEntryInDB(jid);
		}
	};

	private void updateRosterEntryInDB(String jid) {
		// The update is tried first and an insert follows only when 0 rows were updated, which
		// keeps one row per jid. Only the first roster group is stored, and the alias falls back
		// to the jid.
		RosterEntry entry = mRoster.getEntry(jid);
		Presence presence = mRoster.getPresence(jid);
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("alias", entry.getName() != null ? entry.getName() : jid);
		values.put("status_mode", getStatusFromPresence(presence).ordinal());
		values.put("status_message", presence.getStatus());
		Collection<RosterGroup> groups = entry.getGroups();
		values.put("roster_group", groups.isEmpty() ? "" : groups.iterator().next().getName());
		if (mContentResolver.update(RosterProvider.CONTENT_URI, values, "jid = ?", new String[] { jid }) == 0)
			mContentResolver.insert(RosterProvider.CONTENT_URI, values);
	}

	private StatusMode getStatusFromPresence(Presence presence) {
		// Unavailable, or any other type that is not available, counts as offline. Available with
		// no mode is plain available; otherwise the mode maps by name, for example dnd to dnd.
		if (presence.getType() != Presence.Type.available)
			return StatusMode.offline;
		if (presence.getMode() == null)
			return StatusMode.available;
		return StatusMode.valueOf(presence.getMode().name());
	}

	/** fromJid is the own jid, which the server sets anyway. */
	public void addRosterItem(String alias, String jabberID, String fromJid) throws telvariaXMPPException {
		try {
			// Null groups leave the new entry ungrouped. Its row appears when the server's roster
			// push reaches entriesAdded.
			getRoster().createEntry(jabberID, alias, null);
		} catch (XMPPException e) {
			throw new telvariaXMPPException("addRosterItem " + jabberID, e);
		}
	}

	public void removeRosterItem(String user) throws telvariaXMPPException {
		// A user who is not in the roster is ignored without an error.
		RosterEntry entry = getRoster().getEntry(user);
		try {
			if (entry != null)
				getRoster().removeEntry(entry);
		} catch (XMPPException e) {
			throw new telvariaXMPPException("removeRosterItem " + user, e);
		}
	}

	public void renameRosterItem(String jabberID, String newName) throws telvariaXMPPException {
		RosterEntry entry = getRoster().getEntry(jabberID);
		if (entry == null)
			throw new telvariaXMPPException("not in the roster: " + jabberID);
		entry.setName(newName);
	}

	public void moveRosterItemToGroup(String user, String group) throws telvariaXMPPException {
		RosterEntry entry = getRoster().getEntry(user);
		if (entry == null)
			throw new telvariaXMPPException("not in the roster: " + user);
		try {
			// The entry first leaves all its groups. An empty group name then leaves it ungrouped,
			// and a group that does not exist yet is created.
			for (RosterGroup old : entry.getGroups())
				old.removeEntry(entry);
			if (group.length() > 0) {
				RosterGroup newGroup = mRoster.getGroup(group);
				if (newGroup == null)
					newGroup = mRoster.createGroup(group);
				newGroup.addEntry(entry);
			}
		} catch (XMPPException e) {
			throw new telvariaXMPPException("moveRosterItemToGroup " + user, e);
		}
	}

	public void addRosterGroup(String group) {
		mRoster.createGroup(group);
	}

	public void renameRosterGroup(String group, String newGroup) {
		RosterGroup groupToRename = mRoster.getGroup(group);
		if (groupToRename != null)
			groupToRename.setName(newGroup);
	}

	private Roster getRoster() throws telvariaXMPPException {
		// Turns a roster operation attempted while offline into a telvariaXMPPException.
		if (mRoster == null)
			throw new telvariaXMPPException("not connected");
		return mRoster;
	}

	public String getNameForJID(String jid) {
		// Falls back to the jid itself when offline, when the jid is not in the roster, or when
		// the entry has no name.
		RosterEntry entry = mRoster == null ? null : mRoster.getEntry(jid);
		return entry != null && entry.getName() != null ? entry.getName() : jid;
	}

	/* sending */

	/** Sends the text and stores it as an outgoing row (text URL-encoded, as the chat list reads it). */
	public void sendMessage(String jabberID, String message) {
		// One packet id ties the row to the message: delivery events and error answers find the
		// row by it.
		String packetID = Packet.nextID();
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("from_me", 1);
		values.put("jid", jabberID);
		values.put("jid_name", getNameForJID(jabberID));
		// For example, "hi there" is stored as "hi+there".
		values.put("message", urlEncode(message));
		values.put("pid", packetID);
		values.put("read", 0);
		// A group send stores the broadcast jid in group_jid, which is the column the group
		// acknowledge selects on.
		if (jabberID.contains(PreferenceConstants.BROADCAST))
			values.put("group_jid", jabberID);
		// The row is inserted before sending, so a send made while offline can still mark it
		// failed by its pid.
		mContentResolver.insert(ChatProvider.CONTENT_URI, values);
		sendOrMarkFailed(jabberID, Message.Type.chat, message, null, packetID);
		mService.sendBroadcast(new Intent("New_Message"));
	}

	/** A message of the given type (a Smack message type name, e.g. "chat"). */
	public void sendPacket(String from, String type, String content) {
		// from is used as the recipient. No row is stored, and a send made while offline is not
		// reported.
		send(from, Message.Type.fromString(type), content, null, Packet.nextID());
	}

	/**
	 * Sends body with content_type as subject for the ChatProvider row insertId, which gets the
	 * packet id (requestId, or a new one). The own jid (from, login_user) is set by the server; the
	 * file address travels in the body, so content_length and content_url are not sent.
	 */
	public void sendIM(String requestId, String toJid, String body, String msgType, String content_type,
			String from, String content_length, String content_url, String login_user, long insertId) {
		// A null or empty requestId gets a fresh id.
		String packetID = requestId == null || requestId.length() == 0 ? Packet.nextID() : requestId;
		ContentValues values = new ContentValues();
		values.put("pid", packetID);
		// The existing row insertId takes the id, so that delivery events can find it.
		mContentResolver.update(ChatProvider.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(insertId) });
		sendOrMarkFailed(toJid, Message.Type.fromString(msgType), body, content_type, packetID);
	}

	public void sendImage(String toJid, String fromJid, String message, String requestId, long insertId,
			String content_type, String content_length) {
		sendIM(requestId, toJid, message, "chat", content_type, fromJid, content_length, message, fromJid, insertId);
	}

	public void sendVideo(String toJid, String fromJid, String message, String requestId, long insertId,
			String content_type, String content_length) {
		sendIM(requestId, toJid, message, "chat", content_type, fromJid, content_length, message, fromJid, insertId);
	}

	/** Sends a document's address (subject "DOC"); packetID is the pid of its row. */
	public void sendDcomentFile(String extension, String toJid, String fromJid, String message, long packetID) {
		// The row number doubles as the packet id, so events for this message carry it back as
		// text.
		sendOrMarkFailed(toJid, Message.Type.chat, message, "DOC", String.valueOf(packetID));
	}

	/**
	 * A group notice of the given type (e.g. "13", members added) with the given body. The
	 * members just added (telvariaApplication.selected_contact) are not in RoomProvider yet, so
	 * they are sent it too.
	 */
	public void sendGroupRequest(String type, String toJid, String body) {
		// The extra copies go out only when the group send was made, that is, when signed in. Each
		// carries the group property and its own packet id. For example, with stored members a and
		// b and newly selected c, a and b are reached through RoomProvider and c through
		// selected_contact.
		if (send(toJid, Message.Type.headline, body, type, Packet.nextID()))
			for (ContactItem added : telvariaApplication.selected_contact)
				mXMPPConnection.sendPacket(newMessage(Utils.adddomain_username(added.getJid()), Message.Type.headline,
						body, type, Packet.nextID(), toJid));
	}

	public void updateGroupREquest(String type, String toJid, String body) {
		// The notice goes only to the members stored in RoomProvider.
		send(toJid, Message.Type.headline, body, type, Packet.nextID());
	}

	private void sendOrMarkFailed(String toJid, Message.Type type, String body, String subject, String packetID) {
		// send returns false only when not signed in. The row with this packet id is then marked
		// through Utils.updateDB.
		if (!send(toJid, type, body, subject, packetID))
			Utils.updateDB(toJid, packetID, mService);
	}

	/** False when not signed in. A group's broadcast jid is sent to each other member of the group. */
	private boolean send(String toJid, Message.Type type, String body, String subject, String packetID) {
		if (!isAuthenticated())
			return false;
		if (!toJid.contains(PreferenceConstants.BROADCAST)) {
			mXMPPConnection.sendPacket(newMessage(toJid, type, body, subject, packetID, null));
			return true;
		}
		// For example, "g1" + BROADCAST + domain gives the group id "g1". A members value of "a,
		// b" becomes two jids with the domain added. All copies share one packet id, so events
		// from any member resolve to the same row. The method returns true even when no room row
		// matches.
		String groupJid = toJid.substring(0, toJid.indexOf(PreferenceConstants.BROADCAST));
		Cursor cursor = mContentResolver.query(RoomProvider.CONTENT_URI, new String[] { "members" }, "group_jid = ?",
				new String[] { groupJid }, null);
		while (cursor.moveToNext()) {
			for (String member : cursor.getString(0).split(",")) {
				String memberJid = Utils.adddomain_username(member.trim());
				// Empty entries and our own jid, compared ignoring case, are skipped.
				if (member.trim().length() > 0 && !memberJid.equalsIgnoreCase(mConfig.jabberID))
					mXMPPConnection.sendPacket(newMessage(memberJid, type, body, subject, packetID, toJid));
			}
		}
		cursor.close();
		return true;
	}

	private Message newMessage(String to, Message.Type type, String body, String subject, String packetID,
			String groupJid) {
		Message msg = new Message(to, type);
		// The caller's id is used, so that replies and events can be matched to rows.
		msg.setPacketID(packetID);
		msg.setBody(body);
		msg.setSubject(subject);
		if (groupJid != null)
			msg.setProperty(GROUP_JID, groupJid);
		// Requests delivered and displayed events, with offline and composing left off; headline
		// notices request no events.
		if (type != Message.Type.headline)
			MessageEventManager.addNotificationsRequests(msg, false, true, true, false);
		return msg;
	}

	private static String urlEncode(String text) {
		try {
			// UTF-8 is always supported in Java, so the fallback only serves to handle the checked
			// exception.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/* receiving */

	/**
	 * A message with a body becomes an incoming row (status "received", read 0) and counts as
	 * unread; an error answer marks the sent row failed; a headline (group notice) starts a group
	 * sync.
	 */
	private PacketListener mMessageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			// Runs on Smack's thread for every message packet.
			Message msg = (Message) packet;
			String fromJID = StringUtils.parseBareAddress(msg.getFrom());
			if (msg.getType() == Message.Type.error) {
				// The error answer carries the packet id of the failed message, so this marks that
				// row.
				Utils.updateDB(fromJID, msg.getPacketID(), mService);
				return;
			}
			if (msg.getType() == Message.Type.headline) {
				// GroupSyncAsyncTask is started on the main thread; the headline's body is not
				// stored.
				mMainHandler.post(new Runnable() {
					public void run() {
						new GroupSyncAsyncTask(mService).execute("ChatHistory");
					}
				});
				return;
			}
			// Messages without a body, such as those carrying only event notifications, are not
			// stored.
			if (msg.getBody() == null)
				return;
			String groupJid = (String) msg.getProperty(GROUP_JID);
			ContentValues values = new ContentValues();
			values.put("date", System.currentTimeMillis());
			values.put("from_me", 0);
			values.put("jid", fromJID);
			values.put("jid_name", getNameForJID(fromJID));
			values.put("message", msg.getBody());
			values.put("pid", msg.getPacketID());
			values.put("subject", msg.getSubject());
			values.put("status", "received");
			values.put("read", 0);
			values.put("group_jid", groupJid != null ? groupJid : "");
			// Only one-to-one messages add to the unread counts; for example, a second unread
			// message from u1 makes its count 2.
			if (groupJid == null) {
				String key = Utils.RemoveJid(fromJID);
				Integer count = ChatConstants.unreadChatCount.get(key);
				ChatConstants.unreadChatCount.put(key, count == null ? 1 : count + 1);
				ChatConstants.totalUnreadChatCount++;
			}
			mContentResolver.insert(ChatProvider.CONTENT_URI, values);
			mService.sendBroadcast(new Intent("New_Message"));
		}
	};

	private MessageEventNotificationListener mEventListener = new MessageEventNotificationListener() {
		public void deliveredNotification(String from, String packetID) {
			// Sets read to 1 on the row with this packet id; from is reduced to the bare jid
			// first.
			Utils.changeMessageDeliveryStatus(packetID, DELIVERED, StringUtils.parseBareAddress(from), mService);
		}

		public void displayedNotification(String from, String packetID) {
			Utils.changeMessageDeliveryStatus(packetID, DISPLAYED, StringUtils.parseBareAddress(from), mService);
		}

		// Composing, offline and cancelled events are ignored.
		public void composingNotification(String from, String packetID) {
		}

		public void offlineNotification(String from, String packetID) {
		}

		public void cancelledNotification(String from, String packetID) {
		}
	};

	/* acknowledgements: 'displayed' for incoming rows, which then count as read */

	/** Acknowledges the newest incoming message from the jid content_string. */
	public void AcknowledgepacketOfLastChat(ChatWindow chatWindow, String content_string) {
		// Only the newest row is acknowledged, but the update in acknowledge marks every incoming
		// row from the jid as read.
		acknowledge(chatWindow, "jid = ? AND from_me = 0", content_string, true);
	}

	/** Acknowledges every unread incoming message from the jid contentString. */
	public void AcknowledgepacketForChatWindow(ChatWindow chatWindow, String contentString) {
		acknowledge(chatWindow, "jid = ? AND from_me = 0 AND read = 0", contentString, false);
	}

	/** Acknowledges every unread incoming message of the group whose broadcast jid is contentString. */
	public void AcknowledgepacketForGroupChatWindow(GroupChatWindow chatWindow, String contentString) {
		acknowledge(chatWindow, "group_jid = ? AND from_me = 0 AND read = 0", contentString, false);
	}

	private void acknowledge(Context ctx, String selection, String arg, boolean lastOnly) {
		// While offline nothing is sent and the rows stay unread.
		if (!isAuthenticated())
			return;
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI, new String[] { "jid", "pid" }, selection,
				new String[] { arg }, "date DESC");
		while (cursor.moveToNext()) {
			mMessageEventManager.sendDisplayedNotification(cursor.getString(0), cursor.getString(1));
			if (lastOnly)
				break;
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Read is set only after the events are sent, using the same selection as the query.
		mContentResolver.update(ChatProvider.CONTENT_URI, values, selection, new String[] { arg });
		// The unread entry is dropped, while totalUnreadChatCount is left as it is.
		ChatConstants.unreadChatCount.remove(Utils.RemoveJid(arg));
		ctx.sendBroadcast(new Intent("New_Message"));
	}

	/* callback */

	public void registerCallback(XMPPServiceCallback callBack) {
		// Only one callback is held; a new registration replaces the old one.
		mServiceCallBack = callBack;
	}

	public void unRegisterCallback() {
		mServiceCallBack = null;
	}
}
