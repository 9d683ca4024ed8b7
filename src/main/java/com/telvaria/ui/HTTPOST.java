/*
 * Runs one HTTP GET off the UI thread and hands the parsed JSON reply to the screen that created
 * it. Each constructor stores the context and exactly one screen reference. execute must then be
 * called with the URL and a key naming that same screen, because onPostExecute calls the method on
 * the field the key selects and every other screen field stays null. doInBackground fetches the
 * body through postData into SetServerString, and onPostExecute picks the JSON fields for that key
 * and passes them on.
 */
package com.telvaria.ui;

import org.telvaria.androidclient.telvariaApplication;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telvaria.activities_and_fragments.CreateAccountScreen;
import org.telvaria.activities_and_fragments.ResetPasswordScreen;

public class HTTPOST extends AsyncTask<String, Integer, String> {

	/**
	 * Holds the response body, shared by postData and doInBackground; it stays empty when the
	 * request fails, which later makes JSON parsing throw.
	 */
	String SetServerString="";
	String whichActivity;
	HttpResponse response;
	String responseString, balance;
	Context ctx;
	Checkrate chkrateactivity;
	ResetPasswordScreen forgotpwdactivity;
	Login loginactivity;
	CreateAccountScreen signupactivity;
	NumpadFragment numpadfragment;
	PersonalInformationActivity personalinfo;
	ChangePinActivity changepinactivity;
	AccountHistoryActivity accounthistory;
	JSONArray jarray;
	JSONObject jobject;

	public HTTPOST(Context applicationContext,Checkrate chkrateactivity) {

		this.ctx = applicationContext;
		this.chkrateactivity=chkrateactivity;
	}

	public HTTPOST(Context applicationContext, ResetPasswordScreen forgotpwdactivity) {

		this.ctx = applicationContext;
		this.forgotpwdactivity=forgotpwdactivity;
	}

	public HTTPOST(Context applicationContext, Login loginactivity) {

		this.ctx = applicationContext;
		this.loginactivity=loginactivity;
	}

	public HTTPOST(Context applicationContext, NumpadFragment numpadfragment) {

		this.ctx = applicationContext;
		this.numpadfragment=numpadfragment;
	}

	public HTTPOST(Context applicationContext,
			CreateAccountScreen signupactivity) {

		this.ctx = applicationContext;
		this.signupactivity=signupactivity;
	}

	public HTTPOST(Context applicationContext,
			PersonalInformationActivity personalinfo) {

		this.ctx = applicationContext;
		this.personalinfo=personalinfo;
	}

	public HTTPOST(Context applicationContext,
			ChangePinActivity changepinactivity) {

		this.ctx = applicationContext;
		this.changepinactivity=changepinactivity;
	}

	public HTTPOST(Context applicationContext,
			AccountHistoryActivity accounthistory) {

		this.ctx = applicationContext;
		this.accounthistory=accounthistory;
	}

	@Override
	protected String doInBackground(String... urls) {


		//getting name of currently running activity to recieve corresponding result
		whichActivity=urls[1];

		//fetching the server response for the calling screen
		if(whichActivity.equals("forgotpwdactivity")){
				
			postData(urls[0]);
		}
		else if(whichActivity.equals("signupactivity")){
			postData(urls[0]);
		}

		else if(whichActivity.equals("numpadfragment")){
			
			postData(urls[0]);

		}
		else if(whichActivity.equals("numpadbalance")){

			postData(urls[0]);
		}
		else if(whichActivity.equals("loginactivity")){

			postData(urls[0]);
		}
		else if(whichActivity.equals("chkrateactivity")){

			postData(urls[0]);
		}
		else if(whichActivity.equals("changepinactivity")){

			postData(urls[0]);
		}
		else if(whichActivity.equals("personalinfo")){

			postData(urls[0]);
		}
		else if(whichActivity.equals("accounthistory")){

			// This key ignores params[0] and requests a fixed query on SERVER_HOST.
			postData("http://" + telvariaApplication.SERVER_HOST + "/app1/ws1/server.php?month=05&year=2015&name="+"000000000000");
		}
			// Any key not listed above makes no request and returns the empty string.
			return SetServerString;
	}


	@Override
	protected void onPostExecute(String result) {

		if(whichActivity.equals("forgotpwdactivity")){
			
			String finalresult;
			try {
			
				// The reply must be a JSON object with a mypassword field; otherwise the
				// JSONException is printed and the screen gets no callback.
				JSONObject jobj = new JSONObject(result.toString());
			
				finalresult = jobj.getString("mypassword");
				
				forgotpwdactivity.forgotpwdresponse(finalresult);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(whichActivity.equals("chkrateactivity")){
			try {
				
				String destination,time,cost;
				JSONObject jobj = new JSONObject(result.toString());
				// Field names are case-sensitive: the reply needs time, Destination and Cost, and
				// a missing one skips the callback.
				time= jobj.getString("time");
				destination= jobj.getString("Destination");
				cost= jobj.getString("Cost");
				
				chkrateactivity.checkRateResponse(time,destination,cost);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			else if(whichActivity.equals("signupactivity")){
				String finalresult;
				try {
				
					
					JSONObject jobj = new JSONObject(result.toString());
				
					finalresult = jobj.getString("password");
					
					signupactivity.signupresponse(finalresult);
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(whichActivity.equals("numpadfragment")){
				String finalresult;
				try {
					
					
					JSONObject jobj = new JSONObject(result.toString());
				
					finalresult = jobj.getString("credit");
					
					// Both numpad keys report to numpadfragment: this one passes the credit value,
					// while numpadbalance passes the rate.
					numpadfragment.balanceResponse(finalresult);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			else if(whichActivity.equals("numpadbalance")){
				try {
					try {
						
						String destination,time,cost;
						JSONObject jobj = new JSONObject(result.toString());
						time= jobj.getString("time");
						destination= jobj.getString("Destination");
						cost= jobj.getString("Cost");
						
						// time is read only to require its presence; only destination and cost
						// reach the fragment.
						numpadfragment.checkRateResponse(destination,cost);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			else if(whichActivity.equals("loginactivity")){
				String finalresult;
				try {
					
					JSONObject jobj = new JSONObject(result.toString());
	
					// The raw body is tested as text. If it contains "username" anywhere, that
					// value is read and nothing is passed on, so balanceResponse runs only for
					// replies that contain "credit" but not "username".
					if(result.toString().contains("username")){
						finalresult = jobj.getString("username");
					
					}
					else if(result.toString().contains("credit")){
						
						finalresult = jobj.getString("credit");
						
						loginactivity.balanceResponse(finalresult);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(whichActivity.equals("changepinactivity")){
				String finalresult;
				
				
				try {
					
					JSONObject jobj = new JSONObject(result.toString());
					finalresult = jobj.getString("status");
					changepinactivity.changePinResponse(finalresult);
				} catch (JSONException e) {
					
					// A failed request leaves the body empty, JSON parsing throws, and this branch
					// turns that into a connection error for the screen. For example, a 404 reply
					// yields "" and the user sees "Could not connect to server".
					changepinactivity.changePinResponse("Could not connect to server");
					
					e.printStackTrace();
					
				}

			}
			else if(whichActivity.equals("personalinfo")){
				String finalresult;
				
				try {
					
					JSONObject jobj = new JSONObject(result.toString());
					finalresult = jobj.getString("status");
					personalinfo.personalInfoResponse(finalresult);
				} catch (JSONException e) {
					
					personalinfo.personalInfoResponse("Could not connect to server");
					
					e.printStackTrace();
					
				}

			}
			else if(whichActivity.equals("settingsfragment")){
				try {
					
					JSONArray jarray = new JSONArray(result.toString());
	
					for(int i=0; i<jarray.length(); i++)
					{
						JSONObject object = jarray.getJSONObject(i);
						
						String calledstation,starttime,stoptime,sessiontime,sessionbill;
						
						 calledstation=object.getString("calledstation");
						 starttime=object.getString("starttime");
						 stoptime=object.getString("stoptime");
						 sessiontime=object.getString("sessiontime");
						 sessionbill=object.getString("sessionbill");
					}
					}
				catch (Exception e) {
					e.printStackTrace();
					}
				}
			super.onPostExecute(result);
		} 
		/**
		 * Executes the GET with BasicResponseHandler, which returns the body as a string and
		 * throws for status codes of 300 or above. Any exception leaves SetServerString unchanged,
		 * so the caller gets whatever it held before, which is the empty string on a first call.
		 */
		public String postData(String address) {
		// Send a GET request and keep the response body
		
		try{
			HttpClient httpclient = new DefaultHttpClient();	
			try{
			
				HttpGet httpget = new HttpGet(address);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			SetServerString = httpclient.execute(httpget, responseHandler);
			}
			catch (Exception e){
				return SetServerString;
			}
			}
		 catch (Exception e) {
				e.printStackTrace();
					 
			 }
		return SetServerString;
	}

}
