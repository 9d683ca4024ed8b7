/*
 * Binds to the SIP service while the tab is visible and asks the server for the credit on each
 * resume. The ServiceConnection callbacks and onPause share the service field: it is set once
 * connected and cleared on pause, and placeCall does nothing while it is null. Rate and balance
 * requests go through HTTPOST, which is handed this fragment; balanceResponse and
 * checkRateResponse put the replies on screen.
 */
package com.telvaria.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipProfile;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.telvaria.androidclient.telvariaApplication;

/**
 * The dialler tab: calls the typed number, or one handed over in CALL_HISTORY_NUMBER_TO_CALL, with
 * the active SIP account; shows the credit and the rate of the number.
 */
public class NumpadFragment extends BaseFragment implements View.OnClickListener {
	private static final String THIS_FILE = "NumpadFragment";
	/**
	 * Must include id, the only column SipProfile reads.
	 */
	private static final String[] ACC_PROJECTION = new String[] { "id", "display_name", "wizard" };

	EditText number;
	TextView balance, rate;
	private PreferencesProviderWrapper prefProviderWrapper;
	private ISipService service;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_numpad, container, false);
		number = (EditText) rootView.findViewById(R.id.numpad_number);
		balance = (TextView) rootView.findViewById(R.id.numpad_balance);
		rate = (TextView) rootView.findViewById(R.id.numpad_rate);
		rootView.findViewById(R.id.numpad_call).setOnClickListener(this);
		rootView.findViewById(R.id.numpad_check_rate).setOnClickListener(this);
		prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// a number picked in the history or contacts tab is taken once
		String handedOver = prefProviderWrapper.getPreferenceStringValue(SipManager.CALL_HISTORY_NUMBER_TO_CALL, "");
		if (handedOver.length() > 0) {
			number.setText(handedOver);
			prefProviderWrapper.setPreferenceStringValue(SipManager.CALL_HISTORY_NUMBER_TO_CALL, "");
		}
		// Bound on every resume and unbound in onPause, so each bind has its matching unbind.
		getActivity().bindService(new Intent("com.telvaria.service.SipService"), connection, Context.BIND_AUTO_CREATE);
		try {
			new HTTPOST(getActivity(), this).execute("http://" + telvariaApplication.SERVER_HOST
					+ "/app1/ws1/server.php?action=balance&name=" + URLEncoder.encode(loggedUser(), "UTF-8"),
					"numpadfragment");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch only logs.
			Log.e(THIS_FILE, "No UTF-8", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unbindService(connection);
		// Cleared here because onServiceDisconnected is not called when the client itself unbinds.
		service = null;
	}

	@Override
	public void onClick(View v) {
		String toCall = number.getText().toString().trim();
		if (v.getId() == R.id.numpad_call) {
			placeCall(toCall);
		} else if (toCall.length() > 0) {
			new HTTPOST(getActivity(), this).execute(Utils.checkRate(loggedUser(), toCall), "numpadbalance");
		}
	}

	private String loggedUser() {
		return prefProviderWrapper.getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "");
	}

	/**
	 * Nothing is dialled while the engine is unbound, for an empty number or without an active
	 * account.
	 */
	private void placeCall(String toCall) {
		if (service == null || TextUtils.isEmpty(toCall)) {
			return;
		}
		SipHome.push_notification(getActivity().getApplicationContext(), toCall);
		// the last active account is used
		long accountToUse = -1;
		Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, ACC_PROJECTION, "active=?",
				new String[] { "1" }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// Each active row overwrites the one before, so with several active accounts
					// the last in cursor order wins; with none, or a null cursor, the id stays -1
					// and no call is made.
					accountToUse = new SipProfile(c).id;
				}
			} finally {
				c.close();
			}
		}
		if (accountToUse >= 0) {
			try {
				service.makeCallWithOptions(toCall, (int) accountToUse, null);
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Service can't be called to make the call");
			}
		}
	}

	public void balanceResponse(String credit) {
		prefProviderWrapper.setPreferenceStringValue(SipManager.NUMPAD_BALANCE, credit);
		// Shown with a dollar sign, e.g. "12.50" as $12.50; the stored copy keeps the bare text.
		balance.setText("$" + credit);
	}

	public void checkRateResponse(String destination, String cost) {
		// Two lines: e.g. "UK" and "0.02" give "Destination:-UK" and then "Cost:-0.02".
		rate.setText("Destination:-" + destination + "\nCost:-" + cost);
	}
}
