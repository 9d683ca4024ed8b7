/*
 * Exercises one-to-one chat between the app's user and a second user connected as a plain XMPP
 * client, listed in the phone book as "Fred Friend". The service and the client work on other
 * threads, so tests poll the ChatProvider with count and waitFor rather than asserting right after
 * an action. Read receipts are seen through MessageEventManager's displayed event on the friend's
 * connection. File messages are checked by comparing uploaded and downloaded bytes with the
 * originals, and file pickers are answered by feeding a result back to the window.
 */
package org.telvaria.androidclient.chat;

import static com.telvaria.ChatFixture.count;
import static com.telvaria.ChatFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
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

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.telvaria.activities_and_fragments.Recipient_View_Profile;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.service.XMPPService;

/** ChatWindow with a second chat client on prosody and the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

	private Application app;
	private ServiceController<XMPPService> service;
	private User me, friend;
	private XMPPConnection other;
	/**
	 * Kept only when a test builds the home screen, so tearDown can shut it down.
	 */
	private ActivityController<SipHome> home;
	private String friendJid;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		PhoneBook.install();
		me = AccountFixture.newUser();
		friend = AccountFixture.newUser();
		// The phone book name is what the chat list and the window header show for the friend.
		PhoneBook.add(1, "Fred Friend", friend.mobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		friendJid = friend.mobile + "@203.0.113.10";
		service = ChatFixture.online(app, me);
		other = ChatFixture.client(friend);
	}

	@After
	public void tearDown() throws Exception {
		ChatFixture.stop(service);
		other.disconnect();
		if (home != null)
			home.pause().stop().destroy(); // stops the chats tab's timer
	}

	private ChatWindow open() {
		// Opens the window directly on the friend, with the full jid as data and the bare mobile
		// and display name as extras.
		return Robolectric.buildActivity(ChatWindow.class, new Intent(app, ChatWindow.class).setData(Uri.parse(friendJid))
				.putExtra(ChatWindow.INTENT_EXTRA_JID, friend.mobile).putExtra(ChatWindow.INTENT_EXTRA_USERNAME, "Fred Friend"))
				.setup().get();
	}

	private static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.chat_input)).setText(text);
		// The send click is what triggers sending; the text alone sends nothing.
		a.findViewById(R.id.btn_send).performClick();
	}

	/** Text and info line of the conversation's row at position. */
	private static String row(Activity a, int position) {
		ListView list = a.findViewById(R.id.chat_list);
		View row = list.getAdapter().getView(position, null, list);
		// Gives "text | info", so startsWith checks a message's text and endsWith checks its
		// status line.
		return ((TextView) row.findViewById(R.id.chat_row_text)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.chat_row_info)).getText();
	}

	@Test
	public void textGoesBothWaysWithBadgeAndStatus() throws Exception {
		PacketCollector inbox = ChatFixture.inbox(other);
		// An array, so the listener below can set the flag.
		final boolean[] displayed = { false };
		// Only the displayed event matters; the other notifications are ignored.
		new MessageEventManager(other).addMessageEventNotificationListener(new MessageEventNotificationListener() {
			public void displayedNotification(String from, String packetID) {
				displayed[0] = true;
			}

			public void deliveredNotification(String from, String packetID) {
			}

			public void composingNotification(String from, String packetID) {
			}

			public void offlineNotification(String from, String packetID) {
			}

			public void cancelledNotification(String from, String packetID) {
			}
		});

		// the friend writes first: the chats tab lists the conversation with time and unread badge
		ChatFixture.send(other, me.mobile + "@203.0.113.10", "hello from Fred", null);
		// Waits until the service has stored the incoming message as not from me.
		waitFor(() -> count(app, "jid = ? AND from_me = 0", friendJid) == 1);
		home = Robolectric.buildActivity(SipHome.class).setup();
		home.get().setCurrentTab(3);
		// Runs the main looper's posted work so the chats tab loads its list.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView chats = home.get().findViewById(R.id.chatList);
		waitFor(() -> chats.getCount() == 1);
		View entry = chats.getAdapter().getView(0, null, chats);
		assertEquals("Fred Friend", ((TextView) entry.findViewById(R.id.mtxt_rosterName)).getText().toString());
		assertEquals("hello from Fred", ((TextView) entry.findViewById(R.id.mtxt_roster)).getText().toString());
		// The unread badge shows 1 for the single incoming message.
		assertTrue(AppHost.texts(entry).contains("1"));
		assertFalse(((TextView) entry.findViewById(R.id.mtime)).getText().toString().trim().isEmpty());

		// opening it clears the badge and tells the friend it was read
		chats.performItemClick(entry, 0, 0);
		// Clicking the entry starts the chat window, which AppHost.next builds.
		ChatWindow chat = (ChatWindow) AppHost.next(app);
		assertEquals("Fred Friend", ((TextView) chat.findViewById(R.id.chat_header)).getText().toString());
		assertTrue(row(chat, 0).startsWith("hello from Fred | "));
		// Opening the chat removes the friend's entry from the unread counts.
		assertNull(ChatProvider.ChatConstants.unreadChatCount.get(friend.mobile));
		// The friend's connection receives the displayed event for the message just read.
		waitFor(() -> displayed[0]);
		assertEquals(0, count(app, "jid = ? AND read = 0 AND from_me = 0", friendJid));

		// an empty message sends nothing
		type(chat, "   ");
		// A message of only spaces stores no outgoing row.
		assertEquals(0, count(app, "from_me = 1"));

		// a typed reply reaches the friend, and its row turns 'Delivered'
		type(chat, "hi Fred, how are you?");
		Message got = ChatFixture.next(inbox);
		assertEquals("hi Fred, how are you?", got.getBody());
		// An outgoing row with read = 1 is the one the window shows as Delivered.
		waitFor(() -> count(app, "from_me = 1 AND read = 1") == 1);
		assertTrue(row(chat, 1).startsWith("hi Fred, how are you? | "));
		assertTrue(row(chat, 1).endsWith(chat.getString(R.string.chat_status_delivered)));

		// a new message shows at once while the chat is open
		ChatFixture.send(other, me.mobile + "@203.0.113.10", "fine, thanks", null);
		// A message that arrives while the window is open becomes its third row.
		waitFor(() -> ((ListView) chat.findViewById(R.id.chat_list)).getCount() == 3);
		assertTrue(row(chat, 2).startsWith("fine, thanks | "));

		// the header opens the contact's profile, which leads back to the chat
		chat.findViewById(R.id.chat_header).performClick();
		// The header starts the friend's profile, passing the mobile and name.
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(Recipient_View_Profile.class.getName(), profile.getComponent().getClassName());
		assertEquals(friend.mobile, profile.getStringExtra("recipient_mobile"));
		assertEquals("Fred Friend", profile.getStringExtra("recipient_name"));
		// The chat window finishes as the profile opens.
		assertTrue(chat.isFinishing());
	}

	@Test
	public void imageAndDocumentGoUpAndComeDown() throws Exception {
		PacketCollector inbox = ChatFixture.inbox(other);
		ChatWindow chat = open();
		// A small JPEG and a text file in the cache directory serve as the files to send.
		File photo = new File(app.getCacheDir(), "photo.jpg");
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(photo));
		File doc = new File(app.getCacheDir(), "notes.txt");
		Files.write(doc.toPath(), "meeting notes".getBytes("UTF-8"));

		// an image: uploaded, then its address is sent and shown as an image row
		chat.findViewById(R.id.btn_image).performClick();
		pick(chat, photo);
		// Waits for the stored outgoing image row, written once its upload has returned an
		// address.
		waitFor(() -> count(app, "from_me = 1 AND subject = '1'") == 1);
		Message image = ChatFixture.next(inbox);
		assertEquals("1", image.getSubject());
		// The body is the upload address, ending in digits, an underscore and the original file
		// name.
		assertTrue(image.getBody(), image.getBody().matches("http://127\\.0\\.0\\.1:8080/upload/[0-9]+_photo\\.jpg"));
		// Downloading that address gives back exactly the photo's bytes.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), new java.net.URL(image.getBody()).openStream().readAllBytes());
		assertTrue(row(chat, 0).startsWith(chat.getString(R.string.chat_image)));

		// a document: copied, uploaded, and its address sent
		chat.findViewById(R.id.btn_document).performClick();
		pick(chat, doc);
		Message document = ChatFixture.next(inbox);
		assertEquals("DOC", document.getSubject());
		// Fetching the document's address returns its text.
		assertEquals("meeting notes", AccountFixture.get(document.getBody()));

		// an incoming document is downloaded and can be opened
		ChatFixture.send(other, me.mobile + "@203.0.113.10", document.getBody(), "DOC");
		waitFor(() -> count(app, "from_me = 0 AND status = 'downloaded' AND file_path IS NOT NULL") == 1);
		ListView list = chat.findViewById(R.id.chat_list);
		// Row 2 is the incoming document, after the sent image and the sent document.
		list.getAdapter().getView(2, null, list).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent gets a type matching the .txt file and points at the downloaded copy.
		assertEquals("text/plain", view.getType());
		assertEquals("meeting notes", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

		// a document the server refuses (empty) is marked failed and the user told
		File empty = new File(app.getCacheDir(), "empty.pdf");
		// A zero-byte file, which the server refuses.
		Files.write(empty.toPath(), new byte[0]);
		chat.findViewById(R.id.btn_document).performClick();
		pick(chat, empty);
		waitFor(() -> count(app, "from_me = 1 AND status = 'failed'") == 1);
		assertEquals("Upload Failed Please Try Again", ShadowToast.getTextOfLatestToast());
		// Row 3, the refused document, shows the failed status.
		assertTrue(row(chat, 3).endsWith(chat.getString(R.string.chat_status_failed)));

		// an incoming image and video are downloaded with the sent bytes
		ChatFixture.send(other, me.mobile + "@203.0.113.10", image.getBody(), "1");
		ChatFixture.send(other, me.mobile + "@203.0.113.10", document.getBody(), "2");
		// Three downloaded rows: the earlier document plus these two.
		waitFor(() -> count(app, "from_me = 0 AND status = 'downloaded' AND file_path IS NOT NULL") == 3);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received(app, "1").toPath()));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(received(app, "2").toPath()));
		// Row 4, the incoming image, shows its image view.
		assertEquals(View.VISIBLE, list.getAdapter().getView(4, null, list).findViewById(R.id.chat_row_image).getVisibility());
	}

	private static File received(Application app, String subject) {
		// Reads file_path from the first incoming row with that subject; the row is assumed to
		// exist.
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "file_path" },
				"from_me = 0 AND subject = ?", new String[] { subject }, null);
		c.moveToFirst();
		File file = new File(c.getString(0));
		c.close();
		return file;
	}

	/** Answers the picker the window opened with the file. */
	private void pick(ChatWindow chat, File file) {
		// Checks that the window opened a content picker, then answers it with RESULT_OK and the
		// file's URI.
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}
}
