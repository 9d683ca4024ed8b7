/*
 * Plain data holder for one call-log entry; its fields are read and written through getters and
 * setters with no checks.
 */
package org.telvaria.activities_and_fragments;

/**
 * One entry of the call log (com.telvaria.db.DBAdapter).
 */
public class LogsGetterSetter {
	private int callID;
	private String number;
	private String name;
	private long date;
	/**
	 * Any int is accepted here; the getter's comment gives the codes that readers expect.
	 */
	private int type;
	private int duration;
	/**
	 * This is free text, and no set of values is enforced.
	 */
	private String call_status;

	public int getcallID() {
		return callID;
	}

	public void setcallID(int callID) {
		this.callID = callID;
	}

	/** The remote SIP address, e.g. "&lt;sip:123@host:5060&gt;". */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Start of the call in milliseconds. */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/** 1 incoming, 2 outgoing, 3 missed. */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** In seconds. */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getCall_status() {
		return call_status;
	}

	public void setCall_status(String call_status) {
		this.call_status = call_status;
	}
}
