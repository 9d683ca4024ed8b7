/*
 * Lets a signed-in user enter a first name, last name and email and sends them, together with the
 * stored login name, account number and password, to the server. onCreate reads those three stored
 * values once, and onResume copies the account number into the contact field each time the screen
 * returns. Tapping update validates the fields, saves them to preferences and hands off to
 * updatePersonalInfo, which checks connectivity, builds the request URL through
 * Utils.personalinfo, starts HTTPOST and shows a progress dialog. personalInfoResponse later takes
 * the reply text, dismisses that dialog and reports the outcome through showAlertDialog.
 */
package com.telvaria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.customdialog.QustomDialogBuilder;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.Utils;

/**
 * Acts as the click listener for both the update and cancel panels, so onClick tells them apart by
 * view id.
 */
public class PersonalInformationActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Colour used for both the dialog title and its divider.
	 */
	private static final String GREY = "#60465F";
	public ConnectionDetector connectiondetector;
	Boolean isInternetPresent = false;
	String loggeduserid, userphonenumber, userpasword;
	private PreferencesProviderWrapper prefProviderWrapper;
	LinearLayout ll_update, ll_cancel;
	Button btnClosePopup;
	private PopupWindow pwindo;
	ProgressDialog progressDialog;
	EditText edt_firstname, edt_lastname, edt_mail, edt_contactnumber;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler for uncaught exceptions with one built from
		// this activity, so it covers every thread, not only this screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.personal_information); 

		prefProviderWrapper = new PreferencesProviderWrapper(this); 
		 
		// One typeface loaded from the assets is shared by all four input fields.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
		ll_update = (LinearLayout)findViewById(R.id.ll_update);
		ll_update.setOnClickListener(this); 
		ll_cancel = (LinearLayout)findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(this);
		
		edt_firstname = (EditText)findViewById(R.id.edt_firstname);
		edt_firstname.setTypeface(tf);
		edt_lastname = (EditText)findViewById(R.id.edt_lastname);
		edt_lastname.setTypeface(tf);
		edt_mail = (EditText)findViewById(R.id.edt_mailid);
		edt_mail.setTypeface(tf);
		edt_contactnumber = (EditText)findViewById(R.id.edt_contactnumber);
		edt_contactnumber.setTypeface(tf);
		
		connectiondetector = new ConnectionDetector(getApplicationContext());
		
		// A missing preference gives an empty string; these three values are read only here, so
		// changes stored elsewhere after onCreate are not picked up while the screen lives.
		loggeduserid = prefProviderWrapper.getPreferenceStringValue(
				SipManager.LOGIN_USERNAME_VAL, ""); 
		userphonenumber = prefProviderWrapper.getPreferenceStringValue(
				SipManager.ACCOUNT_NUMBER_VAL, ""); 
		userpasword = prefProviderWrapper.getPreferenceStringValue(
				SipManager.LOGIN_PASSWORD_VAL, ""); 
	}

	/**
	 * Runs after onCreate and on every return to the screen, so any edit in the contact field is
	 * replaced by the stored account number; onClick never reads that field's text.
	 */
	protected void onResume() {
		edt_contactnumber.setText(userphonenumber);
		super.onResume();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_update:
			String firstName = edt_firstname.getText().toString();
			String lastName = edt_lastname.getText().toString();
			String mailId = edt_mail.getText().toString(); 
			// The email format check runs first, so a bad address only marks the field and skips
			// the empty-field check; the missing-fields alert can appear only once the email
			// passes.
			if(Utils.isEmailValid(mailId)==false){
				 edt_mail.setError("Invalid Email");
			}
			else
			if (firstName.length() == 0 || lastName.length() == 0
					|| mailId.length() == 0) {
				showAlertDialog("Error", "All fields are Mandatory"); 
			} else{
				// Values are stored before connectivity is checked, so they stay saved even when
				// no request is sent; personalInfoResponse reads them back from here.
				prefProviderWrapper.setPreferenceStringValue(SipManager.FIRST_NAME_VAL, firstName); 
				prefProviderWrapper.setPreferenceStringValue(SipManager.LAST_NAME_VAL, lastName); 
				prefProviderWrapper.setPreferenceStringValue(SipManager.EMAIL_NAME_VAL, mailId); 
				updatePersonalInfo(loggeduserid, firstName, lastName, mailId,
						userphonenumber, userpasword);
				
			}
			break;

		// Cancel closes the screen without saving anything.
		case R.id.ll_cancel: 
			finish();
			break;
		}  
	}

	private void updatePersonalInfo(String loggeduserid, String firstName,
			String lastName, String mailId, String userphonenumber,
			String userpasword) {
		// Connectivity is rechecked on every update rather than taken from onCreate.
		isInternetPresent = connectiondetector.isConnectingToInternet();

		if (isInternetPresent) {
			String url = Utils.personalinfo(loggeduserid, firstName, lastName,
					mailId, userphonenumber, userpasword);
			// The URL and the tag "personalinfo" are the task's two parameters; the progress
			// dialog is created right after the task is started.
			new HTTPOST(getApplicationContext(), this).execute(url,
					"personalinfo");
			showLoading();
		} else {
			// Without a connection no request is made and no progress dialog is created.
			showAlertDialog("Message",
					"No Internet Detected. Please check your connection");
		}
	}

	/**
	 * A reply that says the information was updated is reported as success; any other is shown as
	 * it is. progressDialog must already have been created by showLoading.
	 */
	public void personalInfoResponse(String finalresult) {		
		// The connection-failure text is tested first because the next branch would otherwise show
		// it raw; every branch dismisses the progress dialog after showing its alert.
		if(finalresult.contains("Could not connect to server")){
			showAlertDialog("Message","Could not connect to server");
			progressDialog.dismiss();
		}else if(!finalresult.contains("updated")){
			showAlertDialog("Message",finalresult);
			progressDialog.dismiss();
		}else{
						// On success the shown values come back from preferences, falling back to
						// "default" for a missing key; the contact number is the stored account
						// number, not the edit field.
						String firstname =  prefProviderWrapper.getPreferenceStringValue(
								SipManager.FIRST_NAME_VAL, "default");
						String lastname =  prefProviderWrapper.getPreferenceStringValue(
								SipManager.LAST_NAME_VAL, "default");
						String emailid =  prefProviderWrapper.getPreferenceStringValue(
								SipManager.EMAIL_NAME_VAL, "default");
						String contactnumber = prefProviderWrapper.getPreferenceStringValue(
								SipManager.ACCOUNT_NUMBER_VAL, "default");
						showAlertDialog("Update Successful", "Contact Number :- "+contactnumber+"\nFirst Name :- "+firstname+"\nLast Name :- "+lastname+"\nEmail :-"+emailid );
						progressDialog.dismiss();
		}
	}

	private void showLoading() {
		// Indeterminate with an empty title; being cancelable, the user can close it with back
		// before the reply arrives.
		progressDialog = ProgressDialog.show(this, "", "Processing", true);
		progressDialog.setCancelable(true);
	}

	public void showAlertDialog(String title, String message) {
		// No dialog is built once the activity is finishing, since the window it would attach to
		// is going away.
		if (isFinishing())
			return;
		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this)
				.setTitle(title).setTitleColor(GREY).setDividerColor(GREY)
				.setMessage(message);
		// The listener is empty, so pressing Okay has no effect beyond the dialog's own handling
		// of the button.
		qustomDialogBuilder.setPositiveButton("Okay",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		qustomDialogBuilder.show();
	}
}
