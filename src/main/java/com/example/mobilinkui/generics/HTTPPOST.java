/*
 * Sends seven registration form fields as a POST to one of five account endpoints and hands the
 * response body to the calling screen. A constructor records the screen and builds the form pairs
 * from the Registration; execute then takes a key naming the endpoint. doInBackground builds a
 * client with basic credentials for the server on port 80, posts, and reads the body as text.
 * onPostExecute routes it to a screen method by the same key and dismisses the progress dialog
 * shown in onPreExecute.
 */
package com.example.mobilinkui.generics;

import org.telvaria.androidclient.telvariaApplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.telvaria.activities_and_fragments.CreateAccountScreen;
import org.telvaria.activities_and_fragments.ProfileScreen;

/**
 * "Registration" needs the CreateAccountScreen constructor, while "GETBALANCE" and
 * "GETACCOUNTDETAIL" need the ProfileScreen one, because the other constructor leaves that
 * callback field null.
 */
public class HTTPPOST extends AsyncTask<String, String, String> 
{
	private Context context = null;
	ProgressDialog pDialog;
	public String responsestring = null;
	public String whichActivity = null;
	public String API = null;
	private CreateAccountScreen mCreateAccountContext = null;
	List<NameValuePair> nameValuePairs = null;
	HttpPost httppost = null;
	HttpClient httpclient = null;
	/**
	 * One port serves both the credential scope and the target host; the endpoint URLs carry no
	 * port, so they also use the http default of 80.
	 */
	private int port = 80;
	private String DEFAULT_USER = "YOUR_API_USER";
	private String DEFAUL_PASSWORD = "YOUR_API_PASSWORD";
	private String ServerIP = telvariaApplication.SERVER_HOST;
	/**
	 * The endpoint URLs are built from SERVER_HOST once, when the instance is created.
	 */
	private String RegAPI = "http://"+ServerIP+"/mobilink/createaccount";
	private String GetBalanceAPI = "http://"+ServerIP+"/mobilink/getbalance";
	private String GetAccountDetailAPI = "http://"+ServerIP+"/mobilink/getaccountdetail";
	private String UpdateAccountAPI = "http://"+ServerIP+"/mobilink/updateaccount";
	private String DeleteAccountAPI = "http://"+ServerIP+"/mobilink/deleteaccount";
	ProfileScreen mProfileContext;
	public HTTPPOST(Context context,CreateAccountScreen mCreateAccountObj,Registration reg) 
	{
		this.context = context;
		mCreateAccountContext = mCreateAccountObj;
		// The form pairs are built eagerly on the constructing thread, so the Registration getters
		// run before the task starts.
		nameValuePairs = gettingData(reg);
	}
	public HTTPPOST(Context context,ProfileScreen mProfileContextObj,Registration reg) 
	{
		this.context = context;
		mProfileContext = mProfileContextObj;
		nameValuePairs = gettingData(reg);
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
	protected String doInBackground(String... params) 
	{
		// The key is kept in a field so onPostExecute can route the result; API records which URL
		// was chosen.
		whichActivity = params[0];
		String response="";
		try
		{
			httpclient = new DefaultHttpClient();
			if(whichActivity.equals("Registration"))
			{
				httppost = new HttpPost(RegAPI);
				API = RegAPI;
			}
			else if(whichActivity.equals("GETBALANCE"))
			{
				httppost = new HttpPost(GetBalanceAPI);
				API = GetBalanceAPI;
			}
			else if(whichActivity.equals("GETACCOUNTDETAIL"))
			{
				httppost = new HttpPost(GetAccountDetailAPI);
				API = GetAccountDetailAPI;
			}
			else if(whichActivity.equals("UPDATEACCOUNT"))
			{
				httppost = new HttpPost(UpdateAccountAPI);
				API = UpdateAccountAPI;
			}
			else if(whichActivity.equals("DELETEACCOUNT"))
			{
				httppost = new HttpPost(DeleteAccountAPI);
				API =DeleteAccountAPI ;
			}
		    // The credentials apply only to ServerIP on port 80. The cast works because the client
		    // was created as a DefaultHttpClient.
		    AuthScope as = new AuthScope(ServerIP, port);
		    UsernamePasswordCredentials upc = new UsernamePasswordCredentials(DEFAULT_USER,DEFAUL_PASSWORD);
		    ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(as, upc);
		    BasicHttpContext localContext = new BasicHttpContext();
		    BasicScheme basicAuth = new BasicScheme();
		    // A BasicScheme is stored under "preemptive-auth" in the per-request context passed to
		    // execute, so it belongs to this one request.
		    localContext.setAttribute("preemptive-auth", basicAuth);
		    HttpHost targetHost = new HttpHost(ServerIP, port,"http");
			// Every endpoint receives the same seven fields. If the key matches no branch,
			// httppost stays null, this line throws, and the catch leaves response empty.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpclient.execute(targetHost,httppost,localContext);
		    if(httpResponse!=null)
		    {
		    	// EntityUtils reads the whole entity into one string.
		    	response = EntityUtils.toString(httpResponse.getEntity());
		    }
		    else
		    {
		    	response = "Fail";
		    }
	    }
		catch (Exception e) 
		{
			// Any exception is only printed, so the callback gets the empty string set at the
			// start, not "Fail".
			e.printStackTrace();
		}
		return response;
	}
	private List<NameValuePair> gettingData(Registration reg) 
	{
		// The 2 is only an initial capacity; the list grows to hold the seven pairs, whose names
		// are the form field keys sent.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("firstname", reg.getFirstname()));  
        nameValuePairs.add(new BasicNameValuePair("lastname",  reg.getLastname()));
        nameValuePairs.add(new BasicNameValuePair("emailaddress", reg.getEmailid()));
        nameValuePairs.add(new BasicNameValuePair("mobile",reg.getMobileno()));
        nameValuePairs.add(new BasicNameValuePair("userid", reg.getUserid()));
        nameValuePairs.add(new BasicNameValuePair("password", reg.getPassword()));
        nameValuePairs.add(new BasicNameValuePair("inviter", reg.getInviter()));
		return nameValuePairs;
	}
	@Override
	protected void onPostExecute(String result) 
	{
		// Keys with no branch here reach no callback and only close the dialog.
		if(whichActivity.equals("Registration"))
		{
			mCreateAccountContext.getRegistrationResponse(result);
		}
		else if(whichActivity.equals("GETBALANCE"))
		{
			mProfileContext.getAccountBalance(result);
		}
		else if(whichActivity.equals("GETACCOUNTDETAIL"))
		{
			mProfileContext.getAccountDetails(result);
		}
		pDialog.dismiss();
	}
}
