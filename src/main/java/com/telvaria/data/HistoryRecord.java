/*
 * Immutable value built only inside its package, by Database.
 */
package com.telvaria.data;

/**
 * One call of the call log as the history tab shows it.
 */
public class HistoryRecord {
	/**
	 * Package-private so Database.deleteContact can read it; it holds the _id of the call-log row.
	 */
	final int id;
	private final String phoneNumber;
	private final String date;
	private final long duration;
	private final int callType;

	HistoryRecord(int id, String phoneNumber, String date, long duration, int callType) {
		this.id = id;
		this.phoneNumber = phoneNumber;
		this.date = date;
		this.duration = duration;
		this.callType = callType;
	}

	/** The number with the host it was called at, e.g. "123@host:5060". */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/** dd/MM/yyyy */
	public String get_date() {
		return date;
	}

	/** In seconds. */
	public long get_duration() {
		return duration;
	}

	/** 1 incoming, 2 outgoing, 3 missed. */
	public int get_callType() {
		return callType;
	}
}
