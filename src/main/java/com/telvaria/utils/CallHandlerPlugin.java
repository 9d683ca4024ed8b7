/*
 * Builds, for one number, a PendingIntent that opens the dial screen with the number filled in,
 * then reports back through OnLoadListener. loadFrom fills both fields, so the getters return null
 * before it has run.
 */
package com.telvaria.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Places a call through an account that is not a SIP account (negative id): the number is handed
 * to the phone's own dialler.
 */
public class CallHandlerPlugin {

	public interface OnLoadListener {
		void onLoad(CallHandlerPlugin ch);
	}

	private Context context;
	private String number;
	private PendingIntent intent;

	public CallHandlerPlugin(Context context) {
		this.context = context;
	}

	public void loadFrom(Long accountId, String number, OnLoadListener listener) {
		this.number = number;
		// The account id, cast to int, is the request code, so different ids give separate
		// PendingIntents. FLAG_UPDATE_CURRENT lets a later call with the same id replace the
		// number, and accountId must not be null because it is unboxed here.
		intent = PendingIntent.getActivity(context, accountId.intValue(),
				new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		// The listener runs on the caller's thread, before loadFrom returns.
		listener.onLoad(this);
	}

	/** The SIP engine is to leave the phone call to this number alone. */
	public String getNextExcludeTelNumber() {
		return number;
	}

	public PendingIntent getIntent() {
		return intent;
	}
}
