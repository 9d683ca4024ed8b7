/*
 * Changes the account PIN. onClick checks the three fields against each other and against the
 * password stored at login. changePin then sends the request through HTTPOST behind a progress
 * dialog, and changePinResponse interprets the reply by matching substrings. On success the new
 * PIN is stored, and the Proceed button of the follow-up dialog logs the user out:
 * Disconnetformserver overwrites the stored credentials, and disconnect restarts SipHome.
 */
package com.telvaria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.customdialog.QustomDialogBuilder;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.Utils;

public class ChangePinActivity extends Activity implements View.OnClickListener {
	private static final String GREY = "#60465F";
	EditText edt_currentpin, edt_newpin, edt_confirmpin;
	LinearLayout ll_save, ll_cancel;
	/**
	 * Kept as fields so changePinResponse and the Proceed callback can read the values entered at
	 * the last save.
	 */
	String currentPin, newPin, confirmPin;
	private PreferencesProviderWrapper prefProviderWrapper;
	public ConnectionDetector connectiondetector;
	Boolean isInternetPresent = false;
	String loggeduserid;
	/**
	 * The stored login password serves as the current PIN, so onClick checks it locally before any
	 * request is sent.
	 */
	String loggedpassword;
	ProgressDialog progressDialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		setContentView(R.layout.changepin);

		prefProviderWrapper = new PreferencesProviderWrapper(this);
		ll_save = (LinearLayout) findViewById(R.id.ll_save);
		ll_save.setOnClickListener(this);
		ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(this);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/OpenSans-Light.ttf");

		connectiondetector = new ConnectionDetector(getApplicationContext());

		edt_currentpin = (EditText) findViewById(R.id.edt_currentpin);
		edt_currentpin.setTypeface(tf);
		edt_newpin = (EditText) findViewById(R.id.edt_newpin);
		edt_newpin.setTypeface(tf);
		edt_confirmpin = (EditText) findViewById(R.id.edt_confirmpin);
		edt_confirmpin.setTypeface(tf);

		loggeduserid = prefProviderWrapper.getPreferenceStringValue(
				SipManager.LOGIN_USERNAME_VAL, "");
		loggedpassword = prefProviderWrapper.getPreferenceStringValue(
				SipManager.LOGIN_PASSWORD_VAL, "");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_save:
			currentPin = edt_currentpin.getText().toString();
			newPin = edt_newpin.getText().toString();
			confirmPin = edt_confirmpin.getText().toString();

			// Checks run in order: no field may be empty, the current PIN must match the stored
			// one, and the new PIN must match the confirmation. A request is sent only when all
			// three pass.
			if (currentPin.length() == 0 || newPin.length() == 0
					|| confirmPin.length() == 0) {
				showAlertDialogWithSingle("Error", "All fields are Mandatory");
			} else {
				if (loggedpassword.equals(currentPin)) {
					if (newPin.equals(confirmPin)) {
						changePin(loggeduserid, currentPin, newPin);
					} else {
						showAlertDialogWithSingle("Error", "New PIN and Confirm New PIN should be same");
						
						// On a mismatch only the two new-PIN fields are cleared, and the current
						// PIN is kept.
						edt_confirmpin.setText("");
						edt_newpin.setText("");
						
					}
				} else {
					showAlertDialogWithSingle("Error", "Invalid PIN");
					
					edt_confirmpin.setText("");
					edt_currentpin.setText("");
					edt_newpin.setText("");
					
				}

			}

			break;
		case R.id.ll_cancel:
			finish();
			break;

		default:
			break;
		}

	}

	private void changePin(String loggeduserid, String currentpin, String newpin) {

		// Connectivity is tested only at the moment the request starts.
		isInternetPresent = connectiondetector.isConnectingToInternet();
		if (isInternetPresent) {
			String url = Utils.changepin(loggeduserid, currentpin, newpin);
			// "changepinactivity" is passed to HTTPOST as a second argument, together with this
			// activity as the receiver.
			new HTTPOST(getApplicationContext(), this).execute(url,
					"changepinactivity");
			// The dialog opens after the task starts, and every branch of changePinResponse
			// dismisses it.
			showLoading();
		} else {
			showAlertDialogWithSingle("Message",
					"No Internet Detected. Please check your connection");
		}

	}

	private void showLoading() {
		progressDialog = ProgressDialog.show(this, "", "Processing", true);
		// Cancelable, so the user can dismiss it with back while the request is still running.
		progressDialog.setCancelable(true);
	}

	public void changePinResponse(String changePinResponse) {

		// Substrings are checked in this order, so a reply containing both phrases counts as a
		// connection failure; any other text, including a server error, is shown word for word.
		if (changePinResponse.contains("Could not connect to server")) {
			showAlertDialogWithSingle("Message", "Could not connect to server");
			progressDialog.dismiss();
		} else if (changePinResponse.contains("pin has been changed")) {
			showAlertDialog("Response", "PIN has been changed");
			// newPin is written only on the success branch, so LOGIN_PASSWORD_VAL keeps matching
			// the PIN the server accepted.
			prefProviderWrapper.setPreferenceStringValue(
					SipManager.LOGIN_PASSWORD_VAL, newPin);
			progressDialog.dismiss();
		} else {
			showAlertDialogWithSingle("Message", changePinResponse);
			progressDialog.dismiss();
		}

	}

	public void showAlertDialog(String title, String message) {
		// No dialog is shown once the activity is finishing.
		if (isFinishing())
			return;
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this)
				.setTitle(title).setTitleColor(GREY)
				.setDividerColor(GREY).setMessage(message);

		qustomDialogBuilder.setPositiveButton("Proceed",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						// keep_me_logged_in is cleared whenever Proceed is pressed, but the logout
						// runs only when all three fields are non-empty, which holds after a
						// successful save.
						prefProviderWrapper.setPreferenceBooleanValue(
								"keep_me_logged_in", false);
						if (currentPin.length() == 0 || newPin.length() == 0
								|| confirmPin.length() == 0) {
							

						} else {
							Disconnetformserver();
						}
					}
				});

		qustomDialogBuilder.show();

	}

	private void showAlertDialogWithSingle(String title, String message) {
		if (isFinishing())
			return;
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this)
				.setTitle(title).setTitleColor(GREY)
				.setDividerColor(GREY).setMessage(message);

		qustomDialogBuilder.setPositiveButton("Okay",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

		qustomDialogBuilder.show();
	}

	private void Disconnetformserver() {
		// "default" overwrites the stored username, password and account number, so the next
		// launch has no usable credentials.
		prefProviderWrapper.setPreferenceStringValue(
				SipManager.LOGIN_USERNAME_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(
				SipManager.LOGIN_PASSWORD_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(
				SipManager.ACCOUNT_NUMBER_VAL, "default");

		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",
				true);
		prefProviderWrapper.setPreferenceBooleanValue(
				"hasTriedOnceActivateAcc", false);

		boolean currentlyActiveForIncoming = prefProviderWrapper
				.isValidConnectionForIncoming();
		boolean futureActiveForIncoming = false;

		if (prefProviderWrapper.getAllIncomingNetworks().size() > 0) {
			futureActiveForIncoming = true;
		}

		// Both branches end in disconnect(true); the else branch sets has_been_quit again, but it
		// is already true from above, so the result is the same either way.
		if (currentlyActiveForIncoming != true
				&& futureActiveForIncoming != true) {
			
			disconnect(true);

		} else {
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",
					true);
			disconnect(true);
		}

	}

	private void disconnect(boolean quit) {
		if (quit) {
			// The same explicit SipHome intent is first broadcast and then used to start SipHome
			// after this activity finishes.
			Intent myIntent = new Intent(this, SipHome.class);
			sendBroadcast(myIntent);
			finish();

			startActivity(myIntent);
		}
	}

}
