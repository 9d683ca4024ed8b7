/*
 * Shows the logged-in user's call history one month at a time. onCreate sets the visible month to
 * the current calendar month, and onResume starts the first download. The previous and next
 * buttons step presentmonth/presentyear and download again. Each download runs in
 * AccountHistoryAsynk: a blocking progress dialog opens, the background thread fetches the URL
 * built by Utils.accounthistory and parses a JSON array into Recents, and onPostExecute swaps the
 * parsed rows into recentslist and binds a fresh CustomListAdapter. recentslist is the state
 * shared by the lifecycle callbacks and the task.
 */
package com.telvaria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.accounthistory.CustomListAdapter;
import com.telvaria.accounthistory.Recents;
import com.telvaria.api.SipManager;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.Utils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHistoryActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Raw body of the most recent response, written on the background thread by postData.
	 */
	String SetServerString = "";
	/**
	 * Rows currently shown. After each download this list is replaced as a whole, not appended to,
	 * and onResume and onConfigurationChanged rebind it without another request.
	 */
	private List<Recents> recentslist = new ArrayList<Recents>();
	ListView list_history;

	LinearLayout ll_next, ll_previous;
	Intent intent;
	TextView tv_month;
	int presentyear;
	/**
	 * 1-based (1 = January), unlike Calendar.MONTH, and always kept in 1..12 by the wrap logic in
	 * onClick.
	 */
	int presentmonth;
	String url, monthString;
	String loggeduserid;
	private CustomListAdapter adapter;
	PreferencesProviderWrapper prefProviderWrapper;
	public ConnectionDetector connectiondetector;
	Boolean isInternetPresent = false;
	ProgressDialog progressDialog;
	String formattedDate;

	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	DateFormat outputformat = new SimpleDateFormat("MMM-dd hh:mm:ss aa");
	Date date2 = null;
	String output = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.account_history);

		list_history = (ListView) findViewById(R.id.list_history);
		Calendar c = Calendar.getInstance();
		presentyear = c.get(Calendar.YEAR);
		presentmonth = c.get(Calendar.MONTH);
		// Calendar.MONTH is 0-based, so one is added here and every getMonths() lookup subtracts
		// it again; in March MONTH is 2, presentmonth becomes 3, and getMonths()[2] gives the
		// March name.
		presentmonth = presentmonth + 1;
		monthString = new DateFormatSymbols().getMonths()[presentmonth - 1];

		prefProviderWrapper = new PreferencesProviderWrapper(this);
		// Empty string when no login is stored; it goes into the request URL unchanged.
		loggeduserid = prefProviderWrapper.getPreferenceStringValue(
				SipManager.LOGIN_USERNAME_VAL, "");

		adapter = new CustomListAdapter(this, recentslist);

		LinearLayout ll_previous = (LinearLayout) findViewById(R.id.ll_previous);
		ll_previous.setOnClickListener(this);
		LinearLayout ll_next = (LinearLayout) findViewById(R.id.ll_next);
		ll_next.setOnClickListener(this);

		tv_month = (TextView) findViewById(R.id.tv_month);
		tv_month.setText(monthString + ", " + presentyear);
		list_history.setAdapter(adapter);

		connectiondetector = new ConnectionDetector(getApplicationContext());

	}

	@Override
	protected void onResume() {
		isInternetPresent = connectiondetector.isConnectingToInternet();
		if (isInternetPresent) {
			// An empty list means nothing has loaded yet, or the last download returned no rows,
			// so a request is made; otherwise the cached rows are rebound without using the
			// network.
			if (recentslist.size() == 0) {
				getAccountHistory(presentyear, presentmonth, loggeduserid);
			} else {
				adapter = new CustomListAdapter(AccountHistoryActivity.this,
						recentslist);
				list_history.setAdapter(adapter);
			}

		} else {
			// When offline nothing is fetched, and any rows already shown stay as they are.
			Toast.makeText(getApplicationContext(),
					"Check Internet Connectivity", Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}

	private void getAccountHistory(int year, int month, String loggeduserid) {
		// Each call stores the URL and starts its own task, so every month change triggers a
		// separate download.
		url = Utils.accounthistory(year, month, loggeduserid);
		new AccountHistoryAsynk().execute(url);

	}

	private void showLoading() {
		// Not cancelable, so the screen stays blocked until onPostExecute dismisses the dialog.
		progressDialog = ProgressDialog.show(this, "",
				"We are fetching data", true);
		progressDialog.setCancelable(false);
	}

	public void accountHistoryResponse(String calledstation, String starttime,
			String stoptime, String sessiontime, String sessionbill) {

		progressDialog.dismiss();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adapter = new CustomListAdapter(AccountHistoryActivity.this,
				recentslist);
		list_history.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_previous:

			// Stepping back from January takes presentmonth from 1 to 0, which wraps to 12 and
			// decrements the year, so January of year Y becomes December of Y-1.
			presentmonth = presentmonth - 1;
			if (presentmonth == 0) {
				presentmonth = 12;
				presentyear = presentyear - 1;
				monthString = new DateFormatSymbols().getMonths()[presentmonth - 1];
				tv_month.setText(monthString + ", " + presentyear);

			} else {
				monthString = new DateFormatSymbols().getMonths()[presentmonth - 1];
				tv_month.setText(monthString + ", " + presentyear);
			}
			getAccountHistory(presentyear, presentmonth, loggeduserid);
			break;
		case R.id.ll_next:
			// Stepping forward from December takes the month to 13, which wraps to 1 and
			// increments the year; nothing stops the user moving past the current month.
			presentmonth = presentmonth + 1;

			if (presentmonth == 13) {
				presentmonth = 1;
				presentyear = presentyear + 1;
				monthString = new DateFormatSymbols().getMonths()[presentmonth - 1];
				tv_month.setText(monthString + ", " + presentyear);

			} else {
				monthString = new DateFormatSymbols().getMonths()[presentmonth - 1];
				tv_month.setText(monthString + ", " + presentyear);
			}
			getAccountHistory(presentyear, presentmonth, loggeduserid);
			break;

		default:
			break;
		}

	}

	public class AccountHistoryAsynk extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			showLoading();

			super.onPreExecute();
		}

		/**
		 * Parsed rows for this task only. It stays null if the request fails before parsing
		 * starts, and onPostExecute turns that into an empty list.
		 */
		List<Recents> list;

		@Override
		protected String doInBackground(String... params) {
			// Only the first parameter is used. The result travels through the list field, not the
			// return value.
			postData(params[0]);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// The old list is emptied before the reference is replaced, so the previous adapter,
			// which still holds that object, sees no rows.
			recentslist.clear();
			recentslist = list != null ? list : new ArrayList<Recents>();
			progressDialog.dismiss();
			adapter = new CustomListAdapter(AccountHistoryActivity.this,
					recentslist);
			list_history.setAdapter(adapter);

			super.onPostExecute(result);
		}

		private void postData(String valueIWantToSend) {
			HttpClient Client;
			try {
				Client = new DefaultHttpClient();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}

			try {
				HttpGet httpget = new HttpGet(valueIWantToSend);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// BasicResponseHandler throws for error HTTP statuses; that and any network
				// failure land in the empty outer catch, leaving list null.
				SetServerString = Client.execute(httpget, responseHandler);
				list = new ArrayList<Recents>();
				try {
					JSONArray jarray = new JSONArray(
							SetServerString.toString());

					// Index 0 of the array is never read; rows start at index 1. If parsing fails
					// partway, the rows built so far stay in list.
					for (int i = 1; i < jarray.length(); i++) {
						JSONObject object = jarray.getJSONObject(i);

						Recents recents = new Recents();
						recents.setCalledstation(object
								.getString("calledstation"));
						recents.setStarttime(object.getString("starttime"));
						recents.setStoptime(object.getString("stoptime"));
						recents.setSessionbill(object.getString("sessionbill"));
						// sessiontime is given in seconds, shown as h:m:s
						int st = object.getInt("sessiontime");
						// For example, 3725 seconds gives sec 5, min 2 and hr 1, shown as "1:2:5"
						// without zero padding; hours wrap at 24, so 90000 seconds shows as
						// "1:0:0".
						int sec = st % 60;
						int min = (st / 60) % 60;
						int hr = (st / 3600) % 24;

						recents.setSessiontime(hr + ":" + min + ":" + sec);

						list.add(recents);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
			}
			return;

		}

	}

}
