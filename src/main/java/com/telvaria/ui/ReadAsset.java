/*
 * Shows the bundled FAQ page in a WebView under an "F.A.Q." header, with the logo and back icons
 * both closing the screen. onCreate finds the views, wires the icons, then loads the page, and
 * onSaveInstanceState stores the WebView state so a recreated screen restores it instead of
 * reloading.
 */
package com.telvaria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvaria.R;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.PreferencesProviderWrapper;

public class ReadAsset extends Activity {
	WebView webview;
	Context context = this;
	String encoding;
	String mime;
	String html;
	TextView header_text;  
	ImageView applogo, backbtn;
	ProgressDialog pdialog;
	private PreferencesProviderWrapper prefProviderWrapper;
	public ConnectionDetector connectiondetector;
	ProgressDialog pd = null;
	private Boolean isInternetPresent = false;
	private Boolean isDataInternetPresent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_asset);

		webview = (WebView) findViewById(R.id.webview);
		// The header views must be found before setActionForAllComponents adds listeners and
		// before the header text is set, or those calls would hit null fields.
		initializeAllControls();
		setActionForAllComponents();

		prefProviderWrapper = new PreferencesProviderWrapper(this);
		connectiondetector = new ConnectionDetector(getApplicationContext());
		isInternetPresent = connectiondetector.isConnectingToInternet();

		header_text.setText("F.A.Q.");
		// The page is loaded from the APK's assets, so it does not depend on the connectivity
		// check above. A recreated screen restores the saved page and its position instead.
		if (savedInstanceState == null || webview.restoreState(savedInstanceState) == null)
			webview.loadUrl("file:///android_asset/faq.html");
		} 

	private void initializeAllControls() {
		header_text = (TextView) findViewById(R.id.header_text);
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page history and position into the same bundle that onCreate later passes to
		// restoreState.
		webview.saveState(outState);
	}

	private void setActionForAllComponents() {
		applogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	public void showAlertDialog(Context context, String title,
			String message, Boolean status) {
		// Builds a plain AlertDialog on the given context; the OK listener is empty, so the button
		// only dismisses it.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}
	
	/**
	 * The default back handling already finishes the activity; goBack then calls finish again,
	 * keeping the back key on the same exit path as the icons.
	 */
	public void onBackPressed() { 
		super.onBackPressed();
		goBack();
    }
	
	/**
	 * The single exit used by both header icons and the back key; it only finishes the activity.
	 */
	protected void goBack() {
		finish();
	}
}
