/*
 * Creates two tables on first open through a SQLiteOpenHelper and wraps the call-log queries. Each
 * method asks the helper for a database, which opens it when needed, so close only releases the
 * connection until the next call. The nested helper is package-visible so DBProvider opens the
 * same file and schema for the accounts table.
 */
package com.telvaria.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.telvaria.activities_and_fragments.LogsGetterSetter;

/**
 * The app's database: the call log (read here and by com.telvaria.data.Database) and the SIP
 * accounts served by DBProvider. Every call opens the database again, so a closed adapter can be
 * used once more.
 */
public class DBAdapter {
	static final String DATABASE_NAME = "telvaria.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE_LOGS = "calllogs";
	static final String TABLE_ACCOUNTS = "accounts";

	private final DatabaseHelper helper;

	public DBAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	/**
	 * Static so DBProvider can build one without an adapter; both use the same file name and
	 * version, so onCreate runs once, whichever side opens the database first.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT means ids of deleted rows are never handed out again, so a stale id
			// passed to getdeleteLog cannot match a newer call.
			db.execSQL("CREATE TABLE " + TABLE_LOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " number TEXT, name TEXT, date INTEGER, type INTEGER, duration INTEGER, status TEXT)");
			// These column names must match the ones callers of DBProvider use in ContentValues,
			// selections and projections, such as id, active, display_name and wizard.
			db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " active INTEGER, wizard TEXT, display_name TEXT, acc_id TEXT, reg_uri TEXT,"
					+ " proxy TEXT, realm TEXT, scheme TEXT, username TEXT, datatype INTEGER, data TEXT,"
					+ " default_uri_scheme TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public void close() {
		helper.close();
	}

	/**
	 * Records one call; used by the SIP engine.
	 */
	public void insertLog(String number, String name, long date, int type, int duration, String status) {
		ContentValues cv = new ContentValues();
		cv.put("number", number);
		cv.put("name", name);
		cv.put("date", date);
		cv.put("type", type);
		cv.put("duration", duration);
		cv.put("status", status);
		// getWritableDatabase opens or creates the file on first use, which runs onCreate.
		helper.getWritableDatabase().insert(TABLE_LOGS, null, cv);
	}

	/** Newest first. */
	public List<LogsGetterSetter> getAllLogs() {
		List<LogsGetterSetter> logs = new ArrayList<LogsGetterSetter>();
		Cursor c = helper.getReadableDatabase().query(TABLE_LOGS,
				new String[] { "_id", "number", "name", "date", "type", "duration", "status" }, null, null,
				null, null, "date DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				LogsGetterSetter log = new LogsGetterSetter();
				// Column indexes follow the projection order above, from 0 for _id to 6 for
				// status.
				log.setcallID(c.getInt(0));
				log.setNumber(c.getString(1));
				log.setName(c.getString(2));
				log.setDate(c.getLong(3));
				log.setType(c.getInt(4));
				log.setDuration(c.getInt(5));
				log.setCall_status(c.getString(6));
				logs.add(log);
			}
		} finally {
			c.close();
		}
		return logs;
	}

	public void deleteAllLogs() {
		helper.getWritableDatabase().delete(TABLE_LOGS, null, null);
	}

	public void getdeleteLog(int callId) {
		// The id is bound as an argument instead of being written into the SQL.
		helper.getWritableDatabase().delete(TABLE_LOGS, "_id=?", new String[] { String.valueOf(callId) });
	}

	/** Total call time of the log in seconds. */
	public String getLogstime() {
		// TOTAL gives 0.0 for an empty table rather than NULL, and it returns a float that getInt
		// truncates; e.g. durations of 30 and 45 give "75".
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT TOTAL(duration) FROM " + TABLE_LOGS, null);
		try {
			c.moveToFirst();
			return String.valueOf(c.getInt(0));
		} finally {
			c.close();
		}
	}
}
