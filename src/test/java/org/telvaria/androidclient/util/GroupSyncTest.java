/*
 * Checks GroupSyncAsyncTask against the backend's HTTP group calls. Each step changes a group on
 * the server with group(). groups() then runs one sync and flattens RoomProvider's rows into a
 * string to compare. The AsyncTask work runs on AccountFixture's paused executor and is settled by
 * hand, so the sync finishes before the table is read. restoreExecutor clears that override after
 * each test.
 */
package org.telvaria.androidclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.telvaria.AccountFixture;
import com.telvaria.AccountFixture.User;
import com.telvaria.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.telvariaApplication;

/** The group sync loads the groups the server holds for the user, as other members change them. */
@RunWith(RobolectricTestRunner.class)
public class GroupSyncTest {

	@After
	public void restoreExecutor() {
		// null clears the override, so later tests are not left on the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** A group call as HTTPPOST_GROUP sends it. */
	private static String group(String call, String body) throws Exception {
		// Every call's body is wrapped in a single <data> element and posted to port 8080.
		return AccountFixture.post("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/" + call, "<data>" + body + "</data>");
	}

	/** id, name, members and admin of each stored group. */
	private static String groups(Application app, PausedExecutorService background) {
		new GroupSyncAsyncTask(app).execute("ChatHistory");
		// Without this the queued sync has not run, and the query sees the old rows.
		AccountFixture.settle(background);
		Cursor c = app.getContentResolver().query(RoomProvider.CONTENT_URI, null, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// One group becomes "id|name|members|admin;", for example "teamblue_7|Team
			// Blue|adminJid,myJid|adminJid;".
			sb.append(c.getString(c.getColumnIndex("group_jid"))).append('|').append(c.getString(c.getColumnIndex("group_name")))
					.append('|').append(c.getString(c.getColumnIndex("members"))).append('|')
					.append(c.getString(c.getColumnIndex("admin_jid"))).append(';');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void groupSyncFollowsCreateAddRenameAndDelete() throws Exception {
		Application app = AppHost.start();
		User me = AccountFixture.newUser();
		User admin = AccountFixture.newUser();
		AccountFixture.signIn(app, me);
		PausedExecutorService background = AccountFixture.background();
		String adminJid = admin.mobile + "@203.0.113.10", myJid = me.mobile + "@203.0.113.10";

		// The name is sent URL-encoded ("Team+Blue") and expected back decoded as "Team Blue".
		String created = group("create_group", "<creator_jid>" + adminJid + "</creator_jid><group_name>Team+Blue</group_name>");
		assertTrue(created, created.contains("<response>OK</response>"));
		String id = created.replaceAll(".*<group_id>(.*)</group_id>.*", "$1");
		// The id is the lowercased name without spaces plus "_" and digits.
		assertTrue(id, id.matches("teamblue_[0-9]+"));
		assertEquals("", groups(app, background));

		// The member is given as a bare number and comes back as a full JID after the admin.
		assertTrue(group("add_member", "<admin_jid>" + adminJid + "</admin_jid><group_id>" + id + "</group_id><members>" + me.mobile
				+ "</members>").contains("<success>Group member addded successfully</success>"));
		assertEquals(id + "|Team Blue|" + adminJid + "," + myJid + "|" + adminJid + ";", groups(app, background));

		// "%26" decodes to "&", so the stored name reads "Blue & Co".
		group("update_group", "<group_id>" + id + "</group_id><group_name>Blue+%26+Co</group_name>");
		assertEquals(id + "|Blue & Co|" + adminJid + "," + myJid + "|" + adminJid + ";", groups(app, background));

		assertTrue(group("delete_member", "<admin_jid>" + myJid + "</admin_jid><group_id>" + id + "</group_id><members>" + me.mobile
				+ "</members>").contains("<response>OK</response>"));
		assertEquals("", groups(app, background));
		// An unknown group id is refused with a reason rather than created.
		assertTrue(group("add_member", "<admin_jid>" + adminJid + "</admin_jid><group_id>nosuch_1</group_id><members>" + me.mobile
				+ "</members>").contains("<rejectreason>Unknown group</rejectreason>"));
	}

	@Test
	public void aFailedSyncOrAnUnencodedNameLosesNoGroup() throws Exception {
		Application app = AppHost.start();
		User me = AccountFixture.newUser();
		AccountFixture.signIn(app, me);
		PausedExecutorService background = AccountFixture.background();
		String myJid = me.mobile + "@203.0.113.10", creator = "<creator_jid>" + myJid + "</creator_jid>";
		String a = group("create_group", creator + "<group_name>A</group_name>").replaceAll(".*<group_id>(.*)</group_id>.*", "$1");
		String b = group("create_group", creator + "<group_name>B</group_name>").replaceAll(".*<group_id>(.*)</group_id>.*", "$1");
		// a name the server holds as typed, not URL-encoded, comes in as it is, and so do the groups after it
		group("update_group", "<group_id>" + a + "</group_id><group_name>100%</group_name>");
		// Both groups were created by me, with me as the only member and admin, listed a then b.
		String both = a + "|100%|" + myJid + "|" + myJid + ";" + b + "|B|" + myJid + "|" + myJid + ";";
		assertEquals(both, groups(app, background));

		// no answer from the server: the stored groups stay
		telvariaApplication.SERVER_HOST = "server.invalid";
		// The same string as before shows that the failed sync neither cleared nor rewrote the
		// rows.
		assertEquals(both, groups(app, background));
	}
}
