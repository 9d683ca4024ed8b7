/*
 * Runs one ping to the server host off the main thread and stores in
 * PreferenceConstants.isInternetWorking whether it exited with status zero. Any exception sets the
 * flag to false. Callers read that flag rather than the task result, which is always null.
 */
package org.telvaria.androidclient.util;

import org.telvaria.androidclient.telvariaApplication;

import android.os.AsyncTask;
import android.os.StrictMode;

public class CheckInternet extends AsyncTask<Object, Object, Object> {

	@Override
	protected Object doInBackground(Object... params) {
		try {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			Process p1 = Runtime
					.getRuntime()
					.exec("ping -c 1 " + telvariaApplication.SERVER_HOST);

			int returnVal = p1.waitFor();
			boolean reachable = (returnVal == 0);
			
			PreferenceConstants.isInternetWorking = reachable;

		} catch (Exception e) {

			e.printStackTrace();
			PreferenceConstants.isInternetWorking = false;
		}
		
		return null;
	}
}
