/*
 * Serves each subclass's table through the ContentResolver. The subclass passes its database file,
 * table name and column list; this class creates the table on first open, answers queries and runs
 * inserts, updates and deletes. Queries read from queryTables(), which a subclass can override
 * with a subquery. Cursors are registered on the queried URI, so the change notice that each write
 * sends makes open lists reload.
 */
package org.telvaria.androidclient.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite table. Queries go through SQLiteQueryBuilder, which puts the
 * selection in parentheses, so a caller may close it early to add a GROUP BY. Every write tells
 * the observers of the table's URI.
 */
abstract class TableProvider extends ContentProvider {

	private final String dbName;
	private final String table;
	private final String columns;
	private SQLiteOpenHelper mOpenHelper;

	TableProvider(String dbName, String table, String columns) {
		this.dbName = dbName;
		this.table = table;
		this.columns = columns;
	}

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade: the table is created only when the database file is
		// first made, so a changed column list has no effect on a file that already exists.
		mOpenHelper = new SQLiteOpenHelper(getContext(), dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The _id key is added to every table ahead of the subclass's columns, so
				// subclasses list only their own columns.
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(queryTables());
		Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** What queries read from: the table. */
	String queryTables() {
		return table;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.telvaria." + table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure. In that case no notice is sent, and the
		// caller gets null instead of a row URI.
		if (rowId < 0)
			return null;
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		// Observers are told even when no row matched.
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
