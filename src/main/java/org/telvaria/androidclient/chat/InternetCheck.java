/*
 * Runs Utils.checkMyInternetAccess on a background thread, then writes the outcome on the main
 * thread into the static PreferenceConstants.isInternetWorking flag. That flag keeps its previous
 * value until onPostExecute runs.
 */
package org.telvaria.androidclient.chat;

import android.os.AsyncTask;

import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.Utils;

/**
 * checks whether the application is connected to the internet
 */
public class InternetCheck extends AsyncTask<String, String, String> {

    /**
     * Starts as NotWorking, so any outcome other than a true check ends with the flag set to
     * false.
     */
    private String isInternetWorking = "NotWorking";

    @Override
    protected String doInBackground(String... params) {

        if (Utils.checkMyInternetAccess()) {
            isInternetWorking = "Working";
        }
        // The returned null is what onPostExecute receives as result; the real outcome travels in
        // the field instead.
        return null;
    }
    @Override
    protected void onPostExecute(String result) {
        if(isInternetWorking.equalsIgnoreCase("Working")){
            PreferenceConstants.isInternetWorking=true;
        }else{
            PreferenceConstants.isInternetWorking=false;
        }
        super.onPostExecute(result);
    }
}
