/*
 * Serves the accounts table of the shared database through a content provider. A uri ending in a
 * number narrows query and update to that row by merging an id condition into the caller's
 * selection and arguments; any uri other than the two registered forms throws. Insert ignores the
 * uri form and returns the given uri with the new row id appended.
 */
package com.telvaria.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The SIP accounts (authority com.telvaria.db): content://com.telvaria.db/accounts and
 * content://com.telvaria.db/accounts/ID.
 */
public class DBProvider extends ContentProvider {
	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI("com.telvaria.db", "accounts", ACCOUNTS);
		// # matches only a run of digits, so a path such as accounts/abc is no match.
		URI_MATCHER.addURI("com.telvaria.db", "accounts/#", ACCOUNTS_ID);
	}

	private DBAdapter.DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DBAdapter.DatabaseHelper(getContext());
		// Building the helper does not open the database; the first query or write does.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(DBAdapter.TABLE_ACCOUNTS, projection,
				withId(uri, selection), withIdArg(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(DBAdapter.TABLE_ACCOUNTS, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(DBAdapter.TABLE_ACCOUNTS, values, withId(uri, selection),
				withIdArg(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Accounts are not deleted");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Adds the row id of an accounts/ID uri to the selection, as the first argument. */
	private String withId(Uri uri, String selection) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return selection;
		case ACCOUNTS_ID:
			// The caller's selection is wrapped in parentheses so an OR inside it cannot escape
			// the id condition; e.g. accounts/5 with "active=?" gives "id=? AND (active=?)".
			return TextUtils.isEmpty(selection) ? "id=?" : "id=? AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	private String[] withIdArg(Uri uri, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) != ACCOUNTS_ID) {
			return selectionArgs;
		}
		int count = (selectionArgs == null) ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// The id goes first to match the leading id=? placeholder; for accounts/5 with arguments
		// {"1"} the result is {"5", "1"}.
		args[0] = String.valueOf(ContentUris.parseId(uri));
		for (int i = 0; i < count; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}
}
