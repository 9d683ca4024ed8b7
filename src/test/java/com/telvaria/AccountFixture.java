/*
 * Test helpers that create real accounts on the backend replacement. newUser posts the sign-up
 * form and reads the password from the backend's last mail. signIn writes the preferences a
 * finished sign-in leaves. chatLogin checks a password directly against the chat server over a raw
 * socket. Call background before the code under test starts AsyncTasks; settle then drains them
 * together with main-looper work.
 */
package com.telvaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telvaria.api.SipManager;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.PreferencesProviderWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.telvariaApplication;

/**
 * Accounts on the backend replacement for the account tests: signed up through createaccount as
 * the sign-up form sends it, the password read from the backend's mail, and stored in the app as a
 * finished sign-in stores it.
 */
public final class AccountFixture {
	/**
	 * Bumped by each newUser, so users created within one millisecond still differ.
	 */
	private static int count;

	public static final class User {
		public String userid, mobile, email, password;

		/** The chat and SIP password the app derives. */
		public String md5() {
			// Chat and SIP sign-in share this hash: userid "User9123" with password "abc" hashes
			// "#User9123_abc*".
			return SipHome.md5("#" + userid + "_" + password + "*");
		}
	}

	private AccountFixture() {
	}

	public static User newUser() throws Exception {
		User u = new User();
		// "9", then the last nine digits of the thirteen-digit millisecond clock, then the counter
		// modulo 100 as two digits (counter 3 gives "03"): twelve digits, from which userid and
		// email derive.
		u.mobile = "9" + String.valueOf(System.currentTimeMillis()).substring(4) + String.format("%02d", ++count % 100);
		u.userid = "User" + u.mobile;
		u.email = "user" + u.mobile + "@example.org";
		// The password is sent empty, so the one to use arrives by mail; the assertion message is
		// the backend's whole answer.
		String answer = post("http://" + telvariaApplication.SERVER_HOST + "/mobilink/createaccount", "firstname=Ann&lastname=Lee&emailaddress="
				+ URLEncoder.encode(u.email, "UTF-8") + "&mobile=" + u.mobile + "&userid=" + u.userid + "&password=&inviter=");
		assertTrue(answer, answer.contains("<response>OK</response>"));
		u.password = mailedPassword(u.userid);
		return u;
	}

	/** The password in the last mail the backend sent the user. */
	public static String mailedPassword(String userid) {
		String mail = server.BackendServer.lastMail(userid);
		// Keeps what follows the last space, so "Your password is k3x9" gives "k3x9"; a mail with
		// no space comes back whole.
		return mail.substring(mail.lastIndexOf(' ') + 1);
	}

	/** The preferences Login leaves once the chat connection is online and the syncs are done. */
	public static void signIn(Context context, User u) {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
		prefs.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, u.userid);
		prefs.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, u.userid);
		prefs.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, u.md5());
		// commit writes synchronously, so screens and services read these values at once; the
		// jabber ID is the mobile at the chat domain.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("account_jabberID", u.mobile + "@203.0.113.10").putString("account_jabberPW", u.md5())
				.putBoolean("ISLOGIN", true).commit();
	}

	/** Whether the chat server takes this password for the mobile's account (a SASL PLAIN sign-in). */
	public static boolean chatLogin(String mobile, String password) throws Exception {
		Socket socket = new Socket(telvariaApplication.SERVER_HOST, 5222);
		try {
			socket.setSoTimeout(5000);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
			out.write("<?xml version='1.0'?><stream:stream to='203.0.113.10' xmlns='jabber:client'"
					+ " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
			out.flush();
			readUntil(in, "</stream:features>");
			// SASL PLAIN payload: an empty authorization id, then mobile and password,
			// NUL-separated and Base64-encoded.
			String plain = Base64.getEncoder().encodeToString(("\0" + mobile + "\0" + password).getBytes("UTF-8"));
			out.write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
			out.flush();
			// Reads until either outcome appears; true only if the reply holds "<success".
			return readUntil(in, "<success", "<failure").contains("<success");
		} finally {
			socket.close();
		}
	}

	private static String readUntil(Reader in, String... markers) throws Exception {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		int len;
		// Markers are searched in the whole buffer, so one split across two reads is still found;
		// at end of stream the text so far is returned, marker or not.
		while ((len = in.read(buf)) > 0) {
			sb.append(buf, 0, len);
			for (String m : markers) {
				if (sb.indexOf(m) >= 0) {
					return sb.toString();
				}
			}
		}
		return sb.toString();
	}

	/** The app's AsyncTasks wait until settle(). */
	public static PausedExecutorService background() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Runs the waiting AsyncTasks and main-thread work until nothing is left. */
	public static void settle(PausedExecutorService background) {
		// Alternates so work each side posts for the other, such as onPostExecute starting a new
		// task, also runs; it stops once a pass runs no background task.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Message of the last alert shown. */
	public static String lastAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	public static String get(String url) throws Exception {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	/** POSTs a form, or XML when the body starts with '<'. */
	public static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", form.startsWith("<") ? "application/xml" : "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = c.getOutputStream();
		os.write(form.getBytes("UTF-8"));
		os.close();
		return read(c);
	}

	private static String read(HttpURLConnection c) throws Exception {
		// getInputStream throws IOException for an HTTP error status, so a failing request ends
		// the test with that exception.
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}
}
