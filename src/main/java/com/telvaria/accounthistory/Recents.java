/*
 * Holds one call record as plain strings: the called number, start and stop times, session time,
 * session bill and call duration.
 */
package com.telvaria.accounthistory;

public class Recents 
{
	/**
	 * The adapter parses sessionbill as a double and starttime with the pattern yyyy-MM-dd
	 * HH:mm:ss; the other fields are shown or stored as given.
	 */
	private String calledstation, starttime,stoptime,sessiontime,sessionbill,callduration;

	public String getCalledstation() 
	{
		return calledstation;
	}

	public void setCalledstation(String calledstation) 
	{
		this.calledstation = calledstation;
	}

	public String getStarttime() 
	{
		return starttime;
	}

	public void setStarttime(String starttime) 
	{
		this.starttime = starttime;
	}

	public String getStoptime() 
	{
		return stoptime;
	}

	public void setStoptime(String stoptime) 
	{
		this.stoptime = stoptime;
	}

	public String getSessiontime() 
	{
		return sessiontime;
	}

	public void setSessiontime(String sessiontime) 
	{
		this.sessiontime = sessiontime;
	}

	public String getSessionbill() 
	{
		return sessionbill;
	}

	public void setSessionbill(String sessionbill) 
	{
		this.sessionbill = sessionbill;
	}
	public String getCallduration() 
	{
		return callduration;
	}

	public void setCallduration(String callduration) 
	{
		this.callduration = callduration;
	}
}
