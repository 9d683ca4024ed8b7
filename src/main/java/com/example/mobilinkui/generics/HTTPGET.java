/*
 * Runs one GET request off the UI thread and hands the response body back to the screen that
 * started it. A constructor records the calling screen and a query fragment; execute is then
 * called with a key string, which doInBackground uses to pick the server path and onPostExecute
 * uses to pick the screen callback. A progress dialog is shown before the request and dismissed
 * after the callback, both on the UI thread.
 */
package com.example.mobilinkui.generics;

import org.telvaria.androidclient.telvariaApplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.telvaria.ui.Login;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.telvaria.activities_and_fragments.CreateAccountScreen;
import org.telvaria.activities_and_fragments.GroupCreateActivity;
import org.telvaria.activities_and_fragments.VarificationScreen;

/**
 * The key passed to execute must match the constructor used, because each key reaches only one
 * screen field and the fields the chosen constructor didn't set stay null.
 */
public class HTTPGET extends AsyncTask<String, String, String> 
{
	ProgressDialog pDialog;
	private Context context = null;
	String responseString;
	String Appenddata;
	private CreateAccountScreen mCreateAccountContext = null;
	private VarificationScreen mVarificationContext = null;
	private Login mSetupActivity = null;
	GroupCreateActivity mGroupCreateActivity;
	String whichActivity = "";
	String jabberID;
	List<String[]> ArryListinvite;
	private SharedPreferences sharedPreferences;
	/**
	 * Pairs with the "Authenticate" key.
	 */
	public  HTTPGET(Context applicationContext, Login setupActivity,String appenddata)
	{
		this.context = applicationContext;
		mSetupActivity = setupActivity;
		this.Appenddata = appenddata;
		
	}
	/**
	 * Pairs with the "Varification" key, whose result goes to getresponce on this screen.
	 */
	public  HTTPGET(Context context, CreateAccountScreen mCreateAccountContext2,String appenddata)
	{
		this.context = context;
		this.mCreateAccountContext = mCreateAccountContext2;
		this.Appenddata = appenddata;
		
	}
	/**
	 * Pairs with the "GetGroupID" and "GetGroupInfo" keys.
	 */
	public HTTPGET(Context context,GroupCreateActivity mGroupCreateActivity,String appenddata) 
	{
		this.context = context;
		this.mGroupCreateActivity = mGroupCreateActivity;
		this.Appenddata = appenddata;
	}
	/**
	 * Pairs with the "Varification_Code_Resend" key.
	 */
	public  HTTPGET(Context context, VarificationScreen mVarificationContext,String appenddata) 
	{
		this.context = context;
		this.mVarificationContext = mVarificationContext;
		this.Appenddata = appenddata;
	}
	
	 @Override
	 protected void onPreExecute() 
     {
             super.onPreExecute();
	         pDialog = new ProgressDialog(context);
	         pDialog.setMessage("please wait...");
	         pDialog.show();
     }
	@Override
	protected String doInBackground(String... uri) 
	{
		// The key is kept in a field so that onPostExecute, which only receives the body, can
		// route it; a key matching no branch sends no request and returns null.
		whichActivity = uri[0];
		if (whichActivity.equals("Varification") || whichActivity.equals("Varification_Code_Resend")) 
		{
			this.GetHttpResponse("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/resendEmail?"+Appenddata);
		}
		else if (whichActivity.equals("Authenticate"))
		{
			// Appenddata follows "login" directly, with no "?", so for this key the caller's
			// fragment supplies its own separator.
			this.GetHttpResponse("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/login"+Appenddata);
		}
		else if (whichActivity.equals("GetGroupID") || whichActivity.equals("GetGroupInfo")) 
		{
			this.GetHttpResponse("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/group_details?"+Appenddata);
		}
		return responseString;
	}
	private String GetHttpResponse(String URL) 
	{
		try {
			URL url = new URL(URL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Connecting and reading are each capped at ten seconds; a timeout throws and ends in
			// the catch below.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			StringBuffer result = new StringBuffer();
			String line = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			while ((line = reader.readLine()) != null) {
				// Lines are joined with no separator, so line breaks in the body are dropped.
				result.append(line);
			}
			if (reader != null) {
				reader.close();
				responseString = result.toString();
			}

		} catch (Exception e) {
			// Any failure, such as a bad URL, no connection, a timeout or an error status from
			// getInputStream, replaces the result with this fixed text, which the callback
			// receives as if it were a body.
			responseString = "Error Message";
		}
		return responseString;
	}
	@Override
	protected void onPostExecute(String result)
	{
		// Each key calls exactly one screen method; the dialog is dismissed only after that call
		// returns.
		if (whichActivity.equals("Varification")) 
		{
			mCreateAccountContext.getresponce(result);
		}
		else if (whichActivity.equals("Varification_Code_Resend")) 
		{
			mVarificationContext.getresponce(result);
		}
		else if(whichActivity.equals("Authenticate"))
		{
			// A static call, so no Login instance is needed for this key.
			Login.getAuth(result);
		}
		else if (whichActivity.equals("GetGroupID")) 
		{
			mGroupCreateActivity.getGroupID(result);
		}
		else if (whichActivity.equals("GetGroupInfo")) 
		{
			mGroupCreateActivity.getGroupInfo(result);
		}
		pDialog.dismiss();
	}	
}
