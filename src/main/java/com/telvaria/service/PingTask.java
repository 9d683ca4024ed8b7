/*
 * Runs the reachability check off the main thread, because the name lookup and isReachable block,
 * then writes the outcome to a shared static flag on the main thread in onPostExecute.
 */
package com.telvaria.service;

import android.content.Context;
import android.os.AsyncTask;

import com.telvaria.models.ConnectionDetector;

import java.net.InetAddress;

import org.telvaria.androidclient.util.PreferenceConstants;

/**
 * Pings the host once (with no connected network it is not tried) and stores the result in
 * PreferenceConstants.isInternetWorking.
 */
public class PingTask extends AsyncTask<Void, Void, Boolean> {
	private static final int TIMEOUT_MS = 3000;
	private Context context;
	private String host;

	public PingTask(Context context, String host) {
		this.context = context;
		this.host = host;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (!new ConnectionDetector(context).isConnectingToInternet()) {
			return false;
		}
		try {
			// Waits up to 3000 ms; an unknown host or any other exception counts as unreachable.
			return InetAddress.getByName(host).isReachable(TIMEOUT_MS);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean reachable) {
		PreferenceConstants.isInternetWorking = reachable;
	}
}
