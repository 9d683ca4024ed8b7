/*
 * Declares the chat message table on top of TableProvider: its database file, table name, columns
 * and content URI, plus an in-memory unread tally shared with the service. Other classes reach the
 * table only through CONTENT_URI and the column names given here.
 */
package org.telvaria.androidclient.data;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chat messages, one row per message, both directions. jid is the peer's full jid; from_me is 1 for
 * outgoing rows (their text URL-encoded); read is 0/1 on incoming rows and the delivery state on
 * outgoing ones (0 sent, 1 delivered, 2 displayed); group_jid is '' outside groups.
 */
public class ChatProvider extends TableProvider {

	public static final String AUTHORITY = "org.telvaria.androidclient.data.ChatProvider";
	public static final String TABLE_NAME = "chats";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public ChatProvider() {
		super("chat.db", TABLE_NAME, "date INTEGER, from_me INTEGER, jid TEXT, jid_name TEXT, message TEXT, "
				+ "out_message TEXT, file_path TEXT, thumb TEXT, status TEXT, read INTEGER DEFAULT 0, pid TEXT, "
				+ "subject TEXT, group_jid TEXT DEFAULT '', group_display_name TEXT, group_admin TEXT, "
				+ "group_members TEXT, group_creation_date TEXT, group_pic TEXT, is_evap INTEGER DEFAULT 0, "
				+ "evap_duration INTEGER DEFAULT 0");
	}

	/**
	 * Rows are read newest first: SQLite takes the columns of a GROUP BY group (the chats tab groups
	 * by jid) from its first row, which is then the peer's latest message.
	 */
	@Override
	String queryTables() {
		// In SQLite a LIMIT of -1 sets no bound on the row count, so the subquery keeps every row
		// and changes only their order.
		return "(SELECT * FROM " + TABLE_NAME + " ORDER BY date DESC LIMIT -1)";
	}

	public static final class ChatConstants {
		/** Unread incoming messages per peer, keyed by the jid's local part. */
		public static Map<String, Integer> unreadChatCount = new ConcurrentHashMap<String, Integer>();
		/**
		 * A running total kept beside the map. SmackableImp raises it by one for each incoming
		 * message without a group property, which are the same messages it counts in the map.
		 */
		public static int totalUnreadChatCount = 0;
	}
}
