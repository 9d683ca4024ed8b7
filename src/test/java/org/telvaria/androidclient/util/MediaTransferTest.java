/*
 * Round-trips a file through the media backend. UploadThread posts a file and returns the server's
 * answer. DownloaderThread fetches a returned address for the chat row with the given pid.
 * UploadDocument copies a picked file for a group chat row. incoming() inserts received DOC rows,
 * and row() reads back the status and file_path that record each outcome. The main looper is idled
 * after each download before the row is read.
 */
package org.telvaria.androidclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.telvaria.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.telvariaApplication;

/** A file sent to the backend by UploadThread comes back through DownloaderThread at the address it gave. */
@RunWith(RobolectricTestRunner.class)
public class MediaTransferTest {

	private static String[] row(Application app, String pid) {
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "status", "file_path" }, "pid=?",
				new String[] { pid }, null);
		c.moveToFirst();
		// Gives status and file_path of the row with this pid.
		String[] r = { c.getString(0), c.getString(1) };
		c.close();
		return r;
	}

	private static void incoming(Application app, String url, String pid) {
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("from_me", 0);
		values.put("jid", "friend@203.0.113.10");
		// The message column holds the download address, as an incoming media row does.
		values.put("message", url);
		values.put("subject", "DOC");
		values.put("status", "received");
		values.put("read", 0);
		values.put("pid", pid);
		app.getContentResolver().insert(ChatProvider.CONTENT_URI, values);
	}

	@Test
	public void uploadedFileIsDownloadedFromItsAddress() throws Exception {
		Application app = AppHost.start();
		File report = new File(app.getCacheDir(), "report.pdf");
		Files.write(report.toPath(), "quarterly report".getBytes("UTF-8"));
		File empty = new File(app.getCacheDir(), "empty.pdf");
		Files.write(empty.toPath(), new byte[0]);
		ChatWindow chat = Robolectric.buildActivity(ChatWindow.class,
				new Intent(app, ChatWindow.class).setData(Uri.parse("friend@203.0.113.10"))).setup().get();

		// A zero-byte file gives a failure text instead of a JSON answer.
		assertTrue(new UploadThread(chat, empty.getPath(), "DOC", "ChatWindow").uploadFile(empty.getPath())
				.contains("Upload Failed Please Try Again"));
		// A good upload answers JSON whose "Success" key holds the file's address.
		String url = new JSONObject(new UploadThread(chat, report.getPath(), "DOC", "ChatWindow").uploadFile(report.getPath()))
				.getString("Success");
		// Pattern.quote keeps the host's dots literal. The stored name is a number, "_", then the
		// original file name.
		assertTrue(url, url.matches("http://" + Pattern.quote(telvariaApplication.SERVER_HOST) + ":8080/upload/[0-9]+_report\\.pdf"));

		incoming(app, url, "p1");
		// run() is called directly, so the download happens on the test thread.
		new DownloaderThread(chat, chat, url, "0", "DOC", "pdf", "p1").run();
		shadowOf(Looper.getMainLooper()).idle();
		String[] got = row(app, "p1");
		// The row turns "downloaded", and file_path points at a local copy holding the same bytes.
		assertEquals("downloaded", got[0]);
		assertEquals("quarterly report", new String(Files.readAllBytes(new File(got[1]).toPath()), "UTF-8"));

		// A name the server lacks leaves the row "received" with no file_path.
		incoming(app, url.replace("_report", "_missing"), "p2");
		new DownloaderThread(chat, chat, url.replace("_report", "_missing"), "0", "DOC", "pdf", "p2").run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("received", row(app, "p2")[0]);
		assertNull(row(app, "p2")[1]);

		// a document picked in a group chat is copied, and its row keeps the copy's path
		GroupChatWindow group = Robolectric.buildActivity(GroupChatWindow.class,
				new Intent(app, GroupChatWindow.class).putExtra("GROUPJID", "club_1")).setup().get();
		// The pid "7" matches the 7 passed to UploadDocument, which finds the row by it.
		incoming(app, "DOC", "7");
		new UploadDocument(group, "me", "club_1", report.getPath(), 7, "pdf", null, "GroupChatWindow").run();
		assertEquals("quarterly report", new String(Files.readAllBytes(new File(row(app, "7")[1]).toPath()), "UTF-8"));
	}
}
