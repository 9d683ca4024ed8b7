/*
 * Runs ChatProvider and RosterProvider through the app's ContentResolver under Robolectric, using
 * the raw selection strings the screens pass in. Rows go in through insert(). The chat queries end
 * their selection with ")" and open a GROUP BY, so they only parse if the provider puts the
 * selection inside parentheses in its SQL.
 */
package org.telvaria.androidclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telvaria.androidclient.util.PreferenceConstants;

/**
 * The provider rules the chat screens rest on: selections that close the WHERE early to add a
 * GROUP BY, a group_jid that is never NULL, and change notices for observers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatProviderTest {

	/**
	 * The counts asserted below assume the chat table holds only the rows each test inserts.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void chatListGivesEachPeersLatestMessageWithoutGroupRowsAndCountsUnread() {
		insert("a@203.0.113.10", 0, 1000, null);
		insert("a@203.0.113.10", 0, 3000, null);
		// Only the row at 4000 carries a group_jid. The other three depend on the provider filling
		// that column in, because NULL NOT LIKE gives NULL in SQL and would drop them from the
		// chats query.
		insert("b@203.0.113.10", 1, 2000, null);
		insert("b@203.0.113.10", 0, 4000, "team_1" + PreferenceConstants.BROADCAST + "203.0.113.10");

		// the chats tab's query
		Cursor c = resolver.query(ChatProvider.CONTENT_URI, new String[] { "jid", "date" },
				"1=1 AND jid LIKE ? AND group_jid NOT LIKE ?) GROUP BY (jid",
				new String[] { "%@203.0.113.10", "%" + PreferenceConstants.BROADCAST + "203.0.113.10" }, "date DESC");
		// The group row at 4000 matches the NOT LIKE pattern and is left out, so b's newest row is
		// the one at 2000. With date DESC, a (3000) comes before b (2000).
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("a@203.0.113.10", c.getString(0));
		assertEquals(3000, c.getLong(1));
		c.moveToNext();
		assertEquals("b@203.0.113.10", c.getString(0));
		assertEquals(2000, c.getLong(1));
		c.close();

		// the unread counter query (ContactActivity.loadUnreadCounters)
		Map<String, Integer> unread = new HashMap<String, Integer>();
		// There is no group filter here, so b's group row at 4000 (from_me 0) is counted. That
		// gives a=2 and b=1, assuming read defaults to 0 when it is not put.
		c = resolver.query(ChatProvider.CONTENT_URI, new String[] { "jid", "count(*)" },
				"from_me = 0 AND read = 0) GROUP BY (jid", null, null);
		while (c.moveToNext())
			unread.put(c.getString(0), c.getInt(1));
		c.close();
		assertEquals(Integer.valueOf(2), unread.get("a@203.0.113.10"));
		assertEquals(Integer.valueOf(1), unread.get("b@203.0.113.10"));
	}

	@Test
	public void rosterWritesNotifyObservers() {
		// An array, so the anonymous observer can set a flag that the test method still holds.
		final boolean[] changed = { false };
		resolver.registerContentObserver(RosterProvider.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		ContentValues values = new ContentValues();
		values.put("jid", "a@203.0.113.10");
		values.put("status_mode", 4);
		resolver.insert(RosterProvider.CONTENT_URI, values);
		// onChange is posted to the main looper's handler and only runs once the looper is idled.
		ShadowLooper.idleMainLooper();
		assertTrue(changed[0]);
	}

	private void insert(String jid, int fromMe, long date, String groupJid) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("from_me", fromMe);
		values.put("date", date);
		values.put("message", "m" + date);
		// group_jid is put only when given, so the other rows get whatever the provider fills in.
		if (groupJid != null)
			values.put("group_jid", groupJid);
		resolver.insert(ChatProvider.CONTENT_URI, values);
	}
}
