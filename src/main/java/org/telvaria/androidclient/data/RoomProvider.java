/*
 * Declares the group table for TableProvider. SmackableImp reads its members column by group_jid
 * and splits it on commas to send group messages to each member.
 */
package org.telvaria.androidclient.data;

import android.net.Uri;

/**
 * The user's groups as the group sync stores them; members is the server's comma-joined list.
 */
public class RoomProvider extends TableProvider {

	public static final String AUTHORITY = "org.telvaria.androidclient.data.RoomProvider";
	public static final String TABLE_NAME = "rooms";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public RoomProvider() {
		super("room.db", TABLE_NAME, "group_jid TEXT, group_name TEXT, members TEXT, admin_jid TEXT, "
				+ "creation_date TEXT, group_pic TEXT");
	}
}
