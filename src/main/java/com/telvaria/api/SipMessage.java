/*
 * Holds a static instance and a flag shared across the app; once obj is set, callNow starts
 * PingService from the stored context.
 */
package com.telvaria.api;

import android.content.Context;
import android.content.Intent;

import com.telvaria.ui.PingService;

/**
 * Starts the SIP side once the chat connection is online. SipHome sets obj when the app starts.
 */
public class SipMessage {
	/** True while the SIP engine holds a registered account. */
	public static boolean isRegistered = false;
	public static SipMessage obj;

	private Context context;

	public SipMessage(Context context) {
		// SipHome passes the application context, so this object can outlive any screen.
		this.context = context;
	}

	/**
	 * PingService writes the SIP account from the stored login and starts the SIP engine.
	 */
	public void callNow() {
		context.startService(new Intent(context, PingService.class));
	}
}
