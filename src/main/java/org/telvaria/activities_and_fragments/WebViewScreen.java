/*
 * Shows one of four account web pages inside a WebView, chosen by the "screen_key" intent extra,
 * which also picks the header title. Connectivity is checked once at creation, and only when it
 * reports a connection is the WebView set up and loaded. The page URL is a base URL from resources
 * plus the stored login username and a section fragment. A progress dialog is shown from each page
 * start to its finish, and HTTP auth challenges for the configured host and realm are answered in
 * the client callbacks. The logo and the back arrow both close the screen through goBack.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.PreferencesProviderWrapper;

public class WebViewScreen extends Activity {

	ImageView applogo, backbtn;
	TextView header_text;
	WebView webview;
	Context context = this;
	String html;
	String mime;
	String encoding;
	/**
	 * Created only on the online path, and the WebViewClient callbacks that show and dismiss it
	 * are registered only on that path too, so they never see it null.
	 */
	ProgressDialog pd=null;
	ProgressDialog pdialog;
	public ConnectionDetector connectiondetector;
	private Boolean isInternetPresent = false;
	private PreferencesProviderWrapper prefProviderWrapper;
	private Boolean isDataInternetPresent = false;
	String other_url="https://www.sandbox.paypal.com/webscr?cmd=_express-checkout&token=YOUR_EXPRESS_CHECKOUT_TOKEN";
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This replaces the default handler for every thread in the process, not just this screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.xml_web_view_screen);
		

		/**
		 * calling the method to inintialize all the UI components
		 */
		initializeAllControls();

		/**
		 * To set the action for all the components in the screen
		 */
		setActionForAllComponents();

		String host = getResources().getString(R.string.mobo_host);
		String realm = getResources().getString(R.string.mobo_realm);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		connectiondetector = new ConnectionDetector(getApplicationContext());
		// Read once here; a connection gained or lost later does not reload or clear the page.
		isInternetPresent = connectiondetector.isConnectingToInternet();
		
		String intent_data = "";
		String myurl = null;
		// getExtras() must be non-null and carry "screen_key". With a key matching none of the
		// four branches, the header keeps its layout text and myurl stays null.
		intent_data = getIntent().getExtras().getString("screen_key");
		if (intent_data.equals("add_fund")) {
			myurl = getResources().getString(R.string.mobo_add_funds);
			header_text.setText(getResources().getString(R.string.addfunds));
		} else if (intent_data.equals("my_acc")) {
			myurl = getResources().getString(R.string.mobo_my_acc);
			header_text.setText(getResources().getString(R.string.myaccount_heading));
		} else if (intent_data.equals("Order Services")) {
			myurl = getResources().getString(R.string.mobo_order_pkges);
			header_text.setText(getResources().getString(R.string.orderpackages_heading));
		} else if(intent_data.equals("moboclub")){
			myurl = getResources().getString(R.string.mobo_club_pkges);
			header_text.setText(getResources().getString(R.string.moboclub_heading));
		}
		/* for checking network connection */
		if (isInternetPresent) {
			/*progress dialog*/
			
			pd = new ProgressDialog(this);
			// This setup runs only when online, so an offline open shows an empty WebView and no
			// dialog.
			webview.setClickable(true);
			webview.setFocusableInTouchMode(true);
			webview.getSettings().setJavaScriptEnabled(true);
			// Every load goes to the network instead of reusing cached pages.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setDomStorageEnabled(true);
			webview.setWebChromeClient(new WebChromeClient());

			/* Updating username and keyword for web view */
			if (intent_data.equals("add_fund")) {
				// For a stored username "u123", this gives the add_funds base URL followed by
				// "u123#add-funds". An empty string is used when no username is stored.
				myurl = myurl
						+ prefProviderWrapper.getPreferenceStringValue(
								SipManager.LOGIN_USERNAME_VAL, "") + "#add-funds";
			} else if (intent_data.equals("my_acc")) {
				myurl = myurl
						+ prefProviderWrapper.getPreferenceStringValue(
								SipManager.LOGIN_USERNAME_VAL, "") + "#my-account";
			} else if (intent_data.equals("Order Services")) {
				myurl = myurl
						+ prefProviderWrapper.getPreferenceStringValue(
								SipManager.LOGIN_USERNAME_VAL, "")
						+ "#order-packages";
				System.out.println("<--- myurl " + myurl);
			}else if (intent_data.equals("moboclub")) {
				myurl = myurl
						+ prefProviderWrapper.getPreferenceStringValue(
								SipManager.LOGIN_USERNAME_VAL, "")
						+ "#moboclub";
			}
			
			// These credentials apply only to this host and realm; onReceivedHttpAuthRequest below
			// answers no other challenge.
			webview.setHttpAuthUsernamePassword(host, realm, "YOUR_HTTP_AUTH_USERNAME", "YOUR_HTTP_AUTH_PASSWORD");


			// All four callbacks use the pd created above. The error callback only shows a toast
			// and leaves any dismissal to onPageFinished.
			webview.setWebViewClient(new WebViewClient() {
				
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					// Runs for each page start, including redirects and links followed inside the
					// view.
					pd.setMessage("Please wait...");
					pd.show();
				}

				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
					// Only a challenge whose host and realm both equal the resource values gets
					// the fixed credentials. Any other challenge goes to the default WebViewClient
					// handling.
					if (host.equals(getString(R.string.mobo_host)) && realm.equals(getString(R.string.mobo_realm)))
						handler.proceed("YOUR_HTTP_AUTH_USERNAME", "YOUR_HTTP_AUTH_PASSWORD");
					else
						super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}

				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Toast.makeText(WebViewScreen.this, "May be technical issue occurs", Toast.LENGTH_LONG).show();
				}

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					pd.dismiss();
				}
				
			});
			
			// Must come after setWebViewClient, so that the first page start already reaches
			// onPageStarted and shows the dialog.
			webview.loadUrl(myurl);
		}
	}

	/**
	 * Initializing all Views and basic Layouts
	 */
	private void initializeAllControls() {

		header_text = (TextView) findViewById(R.id.header_text);
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
		webview = (WebView) findViewById(R.id.webview);

	}

	/**
	 * To set the action for all the components in the screen
	 */

	private void setActionForAllComponents() {

		// The logo and the back arrow share one action, so a change to goBack affects both.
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

	/**
	 * Builds a dialog with only an OK button; its listener does nothing, and the click just closes
	 * the dialog.
	 */
	public void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		// Setting Dialog Title
		alertDialog.setTitle(title);
		// Setting Dialog Message
		alertDialog.setMessage(message);
		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed already finishes the activity before goBack runs.
		super.onBackPressed();
		goBack();
	}

	protected void goBack() {
		finish();
	}

}
