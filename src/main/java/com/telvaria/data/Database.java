/*
 * Opens a DBAdapter for each call and closes it afterwards, turning call-log rows into
 * HistoryRecords that carry a day-level date and a number without the angle brackets and scheme.
 */
package com.telvaria.data;

import android.content.Context;

import com.telvaria.db.DBAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.telvaria.activities_and_fragments.LogsGetterSetter;

/**
 * The call log of DBAdapter, as HistoryRecords.
 */
public class Database {
	private Context context;

	public Database(Context context) {
		this.context = context;
	}

	/** Every call, newest first. */
	public ArrayList<HistoryRecord> getAllContacts() {
		ArrayList<HistoryRecord> records = new ArrayList<HistoryRecord>();
		// Formats with the device's default locale and time zone, so a call near midnight is dated
		// by the local day.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		DBAdapter db = new DBAdapter(context);
		for (LogsGetterSetter log : db.getAllLogs()) {
			// "<sip:123@host:5060>" is kept as "123@host:5060"
			String number = log.getNumber().replace("<", "").replace(">", "").replace("sip:", "");
			records.add(new HistoryRecord(log.getcallID(), number, format.format(new Date(log.getDate())),
					log.getDuration(), log.getType()));
		}
		db.close();
		return records;
	}

	public void deleteContact(HistoryRecord record) {
		DBAdapter db = new DBAdapter(context);
		// Deletes by the log row id that getAllContacts copied into the record; an id with no row
		// deletes nothing.
		db.getdeleteLog(record.id);
		db.close();
	}
}
