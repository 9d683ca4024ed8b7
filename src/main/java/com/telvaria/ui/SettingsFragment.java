/*
 * Account settings screen: it shows the stored call balance, colours the balance box by amount,
 * opens related screens from its tappable rows, and signs the user out. onCreateView binds the
 * rows and creates the preferences wrapper and connection checker. onResume and the logout path
 * use those objects later, so onCreateView must run first. Logout overwrites the stored
 * credentials with "default", marks the app as quit, then hands off to SipHome.
 */
package com.telvaria.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.customdialog.QustomDialogBuilder;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.PreferencesProviderWrapper;

@SuppressLint({ "ResourceAsColor", "NewApi" })
public class SettingsFragment extends BaseFragment implements
		android.view.View.OnClickListener {
	TextView header_style;
	TextView userbalance;
	LinearLayout ll_chngpin;
	LinearLayout ll_chkrate;
	LinearLayout ll_history;
	LinearLayout ll_chngepassword;
	LinearLayout ll_personalinfo;
	LinearLayout ll_addcredit;
	LinearLayout ll_doller;
	PreferencesProviderWrapper prefProviderWrapper;
	ImageView iv_signout;
	Button exit_button;
	String loggeduserid;
	String pass;
	ProgressDialog progressDialog;
	public ConnectionDetector connectiondetector;
	Boolean isInternetPresent = false;
	Intent intent;
	double balance;
	String name;

	// Colour used for the title text and divider of every dialog built here.
	private static final String GREY = "#60465F";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_settings,
				container, false);

		userbalance = (TextView) view.findViewById(R.id.userbalance);

		iv_signout = (ImageView) view.findViewById(R.id.iv_signout);
		iv_signout.setOnClickListener(this);

		ll_chngpin = (LinearLayout) view.findViewById(R.id.ll_chngpin);
		ll_chngpin.setOnClickListener(this);

		ll_chkrate = (LinearLayout) view.findViewById(R.id.ll_chkrate);
		ll_chkrate.setOnClickListener(this);

		ll_history = (LinearLayout) view.findViewById(R.id.ll_history);
		ll_history.setOnClickListener(this);

		ll_addcredit = (LinearLayout) view.findViewById(R.id.ll_addcredit);
		ll_addcredit.setOnClickListener(this);

		ll_doller = (LinearLayout) view.findViewById(R.id.ll_doller);
		ll_doller.setOnClickListener(this);

		ll_chngepassword = (LinearLayout) view.findViewById(R.id.ll_chngpin);

		ll_personalinfo = (LinearLayout) view
				.findViewById(R.id.ll_personalinfo);
		ll_personalinfo.setOnClickListener(this);

		prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		connectiondetector = new ConnectionDetector(getActivity());
		// Read once per view creation; it is an empty string when no user name is stored.
		loggeduserid = prefProviderWrapper.getPreferenceStringValue(
				SipManager.LOGIN_USERNAME_VAL, "");

		header_style = (TextView) view.findViewById(R.id.headersettings);

		return view;

	}

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onResume() {
		// Checked on every resume, so the balance is reread each time the screen comes back to the
		// foreground.
		isInternetPresent = connectiondetector.isConnectingToInternet();
		if (isInternetPresent) {
			String bal = prefProviderWrapper.getPreferenceStringValue(
					SipManager.NUMPAD_BALANCE, "");
			// Trimmed so whitespace around the stored number does not make parseDouble throw.
			String balnc = bal.trim();

			try {
				// If parsing fails, the catch leaves balance at its previous value (0.0 on the
				// first run), and the colour choice below still uses that old amount.
				balance = Double.parseDouble(balnc);

				// Round to two decimals for display
				double baln = Math.round(balance * 100.0) / 100.0;

				userbalance.setText("$" + baln);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Colour the balance box green, amber or red depending on the amount
			if (balance >= 5.0) {
				ll_doller.setBackground(getResources().getDrawable(
						R.drawable.rounded_color_green));
			} else if (balance <= 5.0) {
				if (balance <= 1.0) {
					ll_doller.setBackground(getResources().getDrawable(
							R.drawable.rounded_custom_red));
				} else {
					ll_doller.setBackground(getResources().getDrawable(
							R.drawable.rounded_color_amber));
				}
			}

		} else
			showAlertDialog(
					"No Internet Detected. Please check your connection",
					"Message");

		super.onResume();
	}

	@Override
	public void onClick(View v) {

		// Each row is routed by its view id, and ids not listed do nothing; the balance box has
		// this listener too but falls through to default.
		switch (v.getId()) {

		case R.id.ll_chkrate:
			intent = new Intent(getActivity(), Checkrate.class);
			startActivity(intent);

			break;

		case R.id.iv_signout:
			logoutapplication();
			break;
		case R.id.ll_addcredit:
			// Opens the account portal in whatever app handles web links.
			Intent intent_connectsupport = new Intent(Intent.ACTION_VIEW,Uri.parse("https://portal.example/account/customer"));
			startActivity(intent_connectsupport);
			break;

		case R.id.ll_personalinfo:
			intent = new Intent(getActivity(), PersonalInformationActivity.class);
			startActivity(intent);

			break;
		case R.id.ll_chngpin:
			// Asks for confirmation first; only Okay opens ChangePinActivity, and Cancel just
			// closes the dialog.
			final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(
					getActivity()).setTitle("Change PIN")
					.setTitleColor(GREY).setDividerColor(GREY)
					.setMessage("After Changing PIN you will be redirected to the Sign in page");

			qustomDialogBuilder.setPositiveButton("Okay",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							intent = new Intent(getActivity(), ChangePinActivity.class);
							startActivity(intent);
						}
					});

			qustomDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			qustomDialogBuilder.show();

			break;

		case R.id.ll_history:
			intent = new Intent(getActivity(), AccountHistoryActivity.class);
			startActivity(intent);

			break;

		default:
			break;

		}

	}

	// Turns off keep_me_logged_in, then wipes the stored account and leaves the screen.
	public void logoutapplication() {
		prefProviderWrapper.setPreferenceBooleanValue(
				"keep_me_logged_in", false);
		Disconnetformserver();
	}

	private void Disconnetformserver() {
		boolean futureActiveForIncoming = false;
		// The credentials are overwritten with the literal "default" rather than removed.
		prefProviderWrapper.setPreferenceStringValue(
				SipManager.LOGIN_USERNAME_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(
				SipManager.LOGIN_PASSWORD_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(
				SipManager.ACCOUNT_NUMBER_VAL, "default");
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
		prefProviderWrapper.setPreferenceBooleanValue(
				"hasTriedOnceActivateAcc", false);

		final boolean currentlyActiveForIncoming;
		currentlyActiveForIncoming = prefProviderWrapper
				.isValidConnectionForIncoming();
		// A configured incoming network counts as a reason to stay reachable, but both branches
		// below still end in disconnect(true).
		if (prefProviderWrapper.getAllIncomingNetworks().size() > 0) {
			futureActiveForIncoming = true;
		}
		if (!currentlyActiveForIncoming && !futureActiveForIncoming) {
			disconnect(true);
		} else {
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
			disconnect(true);
		}
	}

	private void disconnect(final boolean quit) {
		if (quit) {
			// The same explicit SipHome intent is broadcast, then the host activity is finished
			// and SipHome is started; when quit is false nothing happens.
			Intent myIntent = new Intent(getActivity(), SipHome.class);
			getActivity().sendBroadcast(myIntent);
			getActivity().finish();
			startActivity(myIntent);
		}
	}

	// Informational dialog with a single button; Okay only dismisses it.
	void showAlertDialog(String message, String title) {
		final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(
				getActivity()).setTitle(title)
				.setTitleColor(GREY).setDividerColor(GREY).setMessage(message);

		qustomDialogBuilder.setPositiveButton("Okay",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		qustomDialogBuilder.show();
	}

	private void showLoading() {
		// Indeterminate progress dialog with an empty title. It is kept in a field so it can be
		// dismissed later, and the back key can cancel it.
		progressDialog = ProgressDialog.show(
				getActivity(), "", "Processing",
				true);
		progressDialog.setCancelable(true);
	}
}
