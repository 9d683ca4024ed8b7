/*
 * Looks up the call rate for a destination number. The number is typed in, or filled from a
 * contact picked with ACTION_PICK and read back in onActivityResult. checkRate sends the request
 * through HTTPOST behind a progress dialog, and checkRateResponse closes the dialog and shows the
 * destination and cost.
 */
package com.telvaria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.customdialog.QustomDialogBuilder;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.Utils;

public class Checkrate extends Activity implements View.OnClickListener {
	private static final String GREY = "#60465F";
	EditText edt_destinationnumber;
	LinearLayout ll_chkrate;
	/**
	 * Request code that links the picker launched in onClick to its branch in onActivityResult.
	 */
	public static final int PICK_CONTACT = 1;
	public ConnectionDetector connectiondetector;
	Boolean isInternetPresent = false;
	ProgressDialog progressDialog;
	private PreferencesProviderWrapper prefProviderWrapper;
	String loggeduserid;
	ImageView iv_contactlist;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		setContentView(R.layout.checkrates);

		prefProviderWrapper = new PreferencesProviderWrapper(this);
		edt_destinationnumber = (EditText) findViewById(R.id.edt_destinationnumber);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/OpenSans-Light.ttf");
		edt_destinationnumber.setTypeface(tf);

		iv_contactlist = (ImageView) findViewById(R.id.iv_contactlist);
		iv_contactlist.setOnClickListener(this);

		ll_chkrate = (LinearLayout) findViewById(R.id.ll_chkrate);
		ll_chkrate.setOnClickListener(this);

		connectiondetector = new ConnectionDetector(getApplicationContext());
		loggeduserid = prefProviderWrapper.getPreferenceStringValue(
				SipManager.LOGIN_USERNAME_VAL, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_contactlist:
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
			break;
		case R.id.ll_chkrate:
			String desinationnumber = edt_destinationnumber.getText()
					.toString();

			// Only emptiness is checked; the text goes to Utils.checkRate exactly as typed, spaces
			// and symbols included.
			if (desinationnumber.length() == 0) {
				showAlertDialog("Error", "All fields are Mandatory");
			} else {
				checkRate(loggeduserid, desinationnumber);
			}
			break;

		default:
			break;
		}

	}

	public void checkRateResponse(String time, String destination,
			String cost) {
		// progressDialog is set by showLoading in checkRate, so this expects a request to have
		// been started first; the time argument is received but not shown.
		progressDialog.dismiss();
		showAlertDialog("Success", "Destination:-" + destination + "\nCost:-"
				+ cost);

	}

	private void checkRate(String loggeduserid, String destinationnumber) {

		isInternetPresent = connectiondetector.isConnectingToInternet();
		if (isInternetPresent) {
			// Here the dialog opens before the task starts, so it is already showing when the
			// response arrives.
			showLoading();
			String url = Utils.checkRate(loggeduserid, destinationnumber);
			new HTTPOST(getApplicationContext(), this).execute(url,
					"chkrateactivity");
		} else {

			showAlertDialog("Message",
					"No Internet Detected. Please check your connection");
		}
	}

	private void showLoading() {
		progressDialog = ProgressDialog.show(this, "", "Processing", true);
		progressDialog.setCancelable(true);
	}

	public void showAlertDialog(String title, String message) {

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

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (PICK_CONTACT):
			// A cancelled pick changes nothing.
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				// managedQuery ties the cursor's lifecycle to the activity, which is why c is not
				// closed here, unlike phones below.
				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// HAS_PHONE_NUMBER is read as a string and compared with "1"; a contact
					// without a number leaves the field unchanged.
					if (hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = ?", new String[] { id }, null);
						// Only the first phone row is used, so for a contact with several numbers
						// the field gets whichever one the provider returns first; "data1" is the
						// column that holds the number in phone rows.
						phones.moveToFirst();
						String cNumber = phones.getString(phones
								.getColumnIndex("data1"));
						edt_destinationnumber.setText(cNumber);
						phones.close();

					}
					String name = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
			}
			break;
		}
	}

}
