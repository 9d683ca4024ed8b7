/*
 * Runs the sign-in screen. It checks the user id and password fields and asks the login server
 * over HTTP about the user id. On success it stores an XMPP id and a hashed password in the
 * default shared preferences and starts the XMPP service. Two paths then report progress:
 * roster-callback state changes, posted to the main thread, either complete the login or undo it,
 * and a "com.ccd.close" broadcast starts contact sync, whose reply starts group sync, whose reply
 * opens SipHome and finishes this screen. The fields enterednumber, sip_password, check,
 * syncRetries and progressDialog carry state between these steps, so each callback relies on
 * earlier steps having set them.
 */
package com.telvaria.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipMessage;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.Log;
import com.telvaria.utils.TelvariaContactSyncing;
import com.telvaria.utils.OnTaskCompleted;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.XMLParser_;
import com.telvaria.widget.ContactItemInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.telvaria.activities_and_fragments.CreateAccountScreen;
import org.telvaria.activities_and_fragments.ResetPasswordScreen;
import org.telvaria.androidclient.IXMPPRosterCallback;
import org.telvaria.androidclient.XMPPRosterServiceAdapter;
import org.telvaria.androidclient.data.telvariaConfiguration;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.IXMPPRosterService;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.ConnectionState;
import org.telvaria.androidclient.util.GroupSyncAsyncTask;
import org.telvaria.androidclient.util.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Login extends Activity implements OnTaskCompleted {

	private final static String TAG = "mobolinklogin";
	// UI references

	private Button btn_login, btn_create_account;
	private TextView textview_forgot_password, textview_click_here, app_name_heading;

	private EditText login, password;

	/**
	 * Refreshed on each login tap and again in tryToLogin, and read only right after being set.
	 */
	Boolean isInternetPresent = false;

	public ConnectionDetector connectiondetector;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private SipHome siphome;

	/**
	 * MD5 hash built in XMLParsingTask.onPostExecute, then reused by the Close receiver and by the
	 * ONLINE branch of updateConnectionState.
	 */
	private String sip_password;

	/**
	 * Holds one dialog at a time: each stage dismisses the current dialog before showing the next.
	 * Failure and sync replies dismiss it without a null check, so it must already be showing when
	 * they arrive.
	 */
	ProgressDialog progressDialog;

	private PreferencesProviderWrapper prefProviderWrapper;

	private Typeface font;

	/**
	 * enterednumber is captured on the login tap and later saved as both the account number and
	 * the login user name.
	 */
	String enterednumber, enteredpwd, appenddata, loginuserid;

	Intent intent;

	private XMPPRosterServiceAdapter serviceAdapter;

	private IXMPPRosterCallback.Stub rosterCallback;

	private telvariaConfiguration mConfig;

	// for xmpp
	private ServiceConnection xmppServiceConnection;
	private Intent xmppServiceIntent;

	String contactnumber;

	int country_flag_images[] = { R.drawable.afghanistan, R.drawable.aland, R.drawable.albania,
			R.drawable.american_samoa, R.drawable.andorra, R.drawable.angola, R.drawable.anguilla,
			R.drawable.antigua_and_barbuda, R.drawable.argentina, R.drawable.armenia, R.drawable.aruba,
			R.drawable.australia, R.drawable.austria, R.drawable.azerbaijan, R.drawable.bahamas, R.drawable.bahrain,
			R.drawable.bangladesh, R.drawable.barbados, R.drawable.belarus, R.drawable.belgium, R.drawable.belize,
			R.drawable.benin, R.drawable.bermuda, R.drawable.bhutan, R.drawable.bolivia, R.drawable.applogo,
			R.drawable.bosnia_and_herzegovina, R.drawable.botswana, R.drawable.brazil, R.drawable.brunei,
			R.drawable.bulgaria, R.drawable.burkina_faso, R.drawable.burundi, R.drawable.cambodia, R.drawable.cameroon,
			R.drawable.canada, R.drawable.cape_verde, R.drawable.cayman_islands, R.drawable.central_african_republic,
			R.drawable.chad, R.drawable.chile, R.drawable.chile, R.drawable.china, R.drawable.applogo,
			R.drawable.applogo, R.drawable.colombia, R.drawable.comoros, R.drawable.applogo, R.drawable.applogo,
			R.drawable.applogo, R.drawable.costa_rica, R.drawable.cote_divoire, R.drawable.croatia, R.drawable.cuba,
			R.drawable.cyprus, R.drawable.czech_republic, R.drawable.denmark, R.drawable.djibouti, R.drawable.dominica,
			R.drawable.dominican_republic, R.drawable.applogo, R.drawable.ecuador, R.drawable.egypt,
			R.drawable.el_salvador, R.drawable.equatorial_guinea, R.drawable.eritrea, R.drawable.estonia,
			R.drawable.ethiopia, R.drawable.falkland_islands, R.drawable.faroes, R.drawable.fiji, R.drawable.applogo,
			R.drawable.france, R.drawable.applogo, R.drawable.applogo, R.drawable.gabon, R.drawable.gambia,
			R.drawable.georgia, R.drawable.germany, R.drawable.ghana, R.drawable.applogo, R.drawable.applogo,
			R.drawable.greenland, R.drawable.grenada, R.drawable.applogo, R.drawable.guam, R.drawable.guatemala,
			R.drawable.guernsey, R.drawable.guinea, R.drawable.guinea_bissau, R.drawable.guyana, R.drawable.haiti,
			R.drawable.applogo, R.drawable.honduras, R.drawable.hong_kong, R.drawable.hungary, R.drawable.applogo,
			R.drawable.india, R.drawable.indonesia, R.drawable.iran, R.drawable.iraq, R.drawable.ireland,
			R.drawable.isle_of_man, R.drawable.israel, R.drawable.italy, R.drawable.jamaica, R.drawable.japan,
			R.drawable.jersey, R.drawable.jordan, R.drawable.kazakhstan, R.drawable.kenya, R.drawable.kiribati,
			R.drawable.applogo, R.drawable.applogo, R.drawable.kuwait, R.drawable.kyrgyzstan, R.drawable.laos,
			R.drawable.latvia, R.drawable.lebanon, R.drawable.lesotho, R.drawable.liberia, R.drawable.libya,
			R.drawable.liechtenstein, R.drawable.lithuania, R.drawable.luxembourg, R.drawable.macau,
			R.drawable.macedonia, R.drawable.madagascar, R.drawable.malawi, R.drawable.malaysia, R.drawable.maldives,
			R.drawable.mali, R.drawable.malta, R.drawable.marshall_islands, R.drawable.applogo, R.drawable.mauritania,
			R.drawable.mauritius, R.drawable.applogo, R.drawable.mexico, R.drawable.micronesia, R.drawable.applogo,
			R.drawable.moldova, R.drawable.monaco, R.drawable.mongolia, R.drawable.montenegro, R.drawable.montserrat,
			R.drawable.morocco, R.drawable.mozambique, R.drawable.myanmar, R.drawable.namibia, R.drawable.nauru,
			R.drawable.nepal, R.drawable.netherlands, R.drawable.applogo, R.drawable.new_zealand,
			R.drawable.new_zealand, R.drawable.nicaragua, R.drawable.niger, R.drawable.nigeria, R.drawable.applogo,
			R.drawable.norfolk_island, R.drawable.northern_mariana_islands, R.drawable.norway, R.drawable.oman,
			R.drawable.pakistan, R.drawable.palau, R.drawable.palestine, R.drawable.panama, R.drawable.papua_new_guinea,
			R.drawable.paraguay, R.drawable.peru, R.drawable.philippines, R.drawable.pitcairn_islands,
			R.drawable.poland, R.drawable.portugal, R.drawable.puerto_rico, R.drawable.qatar, R.drawable.applogo,
			R.drawable.romania, R.drawable.russia, R.drawable.rwanda, R.drawable.saint_barthelemy,
			R.drawable.saint_helena, R.drawable.saint_kitts_and_nevis, R.drawable.saint_lucia, R.drawable.applogo,
			R.drawable.applogo, R.drawable.saint_vincent_and_the_grenadines, R.drawable.samoa, R.drawable.san_marino,
			R.drawable.sao_tome_and_principe, R.drawable.saudi_arabia, R.drawable.senegal, R.drawable.serbia,
			R.drawable.seychelles, R.drawable.sierra_leone, R.drawable.singapore, R.drawable.applogo,
			R.drawable.slovakia, R.drawable.slovenia, R.drawable.solomon_islands, R.drawable.somalia,
			R.drawable.south_africa, R.drawable.south_sudan, R.drawable.spain, R.drawable.sri_lanka, R.drawable.sudan,
			R.drawable.suriname, R.drawable.applogo, R.drawable.swaziland, R.drawable.sweden, R.drawable.switzerland,
			R.drawable.applogo, R.drawable.taiwan, R.drawable.tajikistan, R.drawable.tanzania, R.drawable.thailand,
			R.drawable.applogo, R.drawable.togo, R.drawable.applogo, R.drawable.tonga, R.drawable.trinidad_and_tobago,
			R.drawable.tunisia, R.drawable.turkey, R.drawable.turkmenistan, R.drawable.turks_and_caicos_islands,
			R.drawable.tuvalu, R.drawable.uganda, R.drawable.ukraine, R.drawable.united_arab_emirates,
			R.drawable.united_kingdom, R.drawable.united_states, R.drawable.uruguay, R.drawable.uzbekistan,
			R.drawable.vanuatu, R.drawable.venezuela, R.drawable.vietnam, R.drawable.applogo, R.drawable.applogo,
			R.drawable.applogo, R.drawable.applogo, R.drawable.western_sahara, R.drawable.yemen, R.drawable.zambia,
			R.drawable.zimbabwe };

	/**
	 * check is set to 1 by tryToLogin and arms the failure branch of the Close receiver, which
	 * resets it to 0. syncRetries counts failed sync replies and is shared by the contact and
	 * group stages.
	 */
	int check = 0, statusCode = 0, syncRetries = 0;

	/**
	 * True from onCreate until the create-account button is tapped; while false, the Close
	 * receiver ignores every broadcast.
	 */
	boolean comefromlogin = false;

	/**
	 * SIP service interface, set when the binding made in onResume connects and cleared when it
	 * drops.
	 */
	private ISipService service;
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder localbinder) {
			service = ISipService.Stub.asInterface(localbinder);

		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;

		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so work posted here from
	 * binder threads runs on the UI thread.
	 */
	private Handler mainHandler = new Handler();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This handler replaces the default for every thread in the process, not only for this
		// screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.xml_login_screen);
		
		// Arms the Close receiver for broadcasts that follow a login started from this screen.
		comefromlogin = true;
		// initialize all controls
		initializeAllControls();
		// set actions for all components
		setActionForAllComponents();
		mConfig = telvariaApplication.getConfig(this);
		// use shared preferences to save login data

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		siphome = new SipHome();
		prefProviderWrapper = new PreferencesProviderWrapper(this);

		connectiondetector = new ConnectionDetector(getApplicationContext());
		Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");

		IntentFilter intentfilterHideLoading = new IntentFilter("com.ccd.close");
		// The permission argument means only senders holding XMPPService.CLOSE_PERMISSION can
		// reach the Close receiver.
		this.registerReceiver(Close, new IntentFilter(intentfilterHideLoading), XMPPService.CLOSE_PERMISSION, null);

		// Both run here so the service intent, the connection and the roster callback exist before
		// onResume binds and before onServiceConnected registers the callback.
		this.registerXMPPService();
		this.createUICallback();
	}

	@Override
	public void onBackPressed() {
		Log.i("HA", "Finishing");
		// Opens the home screen in a new task, then lets the default back handling finish this
		// activity.
		Intent intent = new Intent(Intent.ACTION_MAIN); // or whatever your
														// home screen is
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindXMPPService();
		// The SIP binding is made on every resume but released only in onDestroy.
		bindService(new Intent("com.telvaria.service.SipService"), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate. Any failure from unbinding the SIP
		// connection is printed and ignored.
		unregisterReceiver(Close);
		try {
			unbindService(connection);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* initialize all controls */
	private void initializeAllControls() {
		login = (EditText) findViewById(R.id.edittext_userid);
		password = (EditText) findViewById(R.id.edittext_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_create_account = (Button) findViewById(R.id.btn_create_account);
		textview_forgot_password = (TextView) findViewById(R.id.textview_forgot_password);
		textview_click_here = (TextView) findViewById(R.id.textview_click_here);
		app_name_heading = (TextView) findViewById(R.id.app_name_heading);
		font = Typeface.createFromAsset(getAssets(), "fonts/broadway.ttf");
		app_name_heading.setTypeface(font);
	}

	/*
	 * set action for login and create account button and forgot password and
	 * click here
	 */
	private void setActionForAllComponents() {
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Called before any check so the keyboard closes even when validation fails.
				hideSoftKeyboard(Login.this);
				connectiondetector = new ConnectionDetector(Login.this);

				isInternetPresent = connectiondetector.isConnectingToInternet();

				// Only one field error is shown per tap: with both fields empty, only the user id
				// gets the error, and the password error appears only once the user id is filled.
				if (login.getText().length() == 0 || password.getText().length() == 0) {
					if (login.getText().length() == 0) {
						login.setError("User Id not be empty.");
					} else {
						password.setError("Password not be empty.");
					}

				} else if (isInternetPresent) {

					showLoading();

					enterednumber = login.getText().toString();
					enteredpwd = password.getText().toString();
					tryToLogin(enterednumber, enteredpwd);

				} else {
					siphome.showAlertDialog(Login.this, "Message", "No Internet Detected. Please check your connection",
							false);
				}
			}

		});

		btn_create_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns off Close-receiver handling, because the sign-in flow is left for account
				// creation.
				comefromlogin = false;
				createAccountOnApp();
			}
		});

		textview_forgot_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				forgotPasswordOfAccount();

			}
		});

		textview_forgot_password.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returns false so the touch still becomes a click; it only recolors both links.
				textview_forgot_password.setTextColor(getResources().getColor(R.color.black));
				textview_click_here.setTextColor(getResources().getColor(R.color.dark_yellow));
				return false;
			}
		});

		textview_click_here.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				forgotPasswordOfAccount();

			}
		});

		textview_click_here.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				textview_forgot_password.setTextColor(getResources().getColor(R.color.black));
				textview_click_here.setTextColor(getResources().getColor(R.color.dark_yellow));
				return false;
			}
		});
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Needs a focused view, because the window token comes from getCurrentFocus().
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	protected void createAccountOnApp() {
		Intent go_for_reg = new Intent(this, CreateAccountScreen.class);
		startActivity(go_for_reg);

	}

	protected void forgotPasswordOfAccount() {
		Intent go_to_forgot = new Intent(this, ResetPasswordScreen.class);
		startActivity(go_to_forgot);
	}

	private void showLoading() {
		// Indeterminate, not cancellable by the user; the success, failure and sync paths are what
		// dismiss it.
		progressDialog = ProgressDialog.show(this, "", "Processing Please wait...", true);
		progressDialog.setCancelable(false);
	}

	private void tryToLogin(String enterednumber, String enteredpwd) {

		// Arms the failure branch of the Close receiver for this attempt.
		check = 1;
		isInternetPresent = connectiondetector.isConnectingToInternet();
		if (enterednumber.length() == 0 || enteredpwd.length() == 0) {
			siphome.showAlertDialog(Login.this, "Error", "Invalid Credentials Entered", false);

		} else if (isInternetPresent) {

			if (login.getText() != null && login.length() != 0 && password.getText() != null && password.length() != 0) {
				// encode the user id so it cannot alter the query string
				try {
					// Only the user id goes into the query. Example: "a b&c" becomes
					// "?username=a+b%26c", so an ampersand cannot start a new parameter.
					appenddata = "?username=" + URLEncoder.encode(login.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					appenddata = "?username=" + login.getText().toString();
				}
				// The task reads the appenddata field set just above, so that field must not
				// change before it runs.
				new XMLParsingTask().execute(appenddata);

			} else {
				Toast.makeText(Login.this, getString(R.string.first_launch_no_login_password), Toast.LENGTH_LONG)
						.show();
			}

		} else {
			siphome.showAlertDialog(Login.this, "Message", "No Internet Detected. Please check your connection", false);
		}

	}

	private void clearAllData() {
		// Wipes stored data only when no login has completed. Editor.commit applies clear before
		// the put calls, so the two jabber keys end up empty and every other key is removed.
		Boolean isLoggedin = sharedPreferences.getBoolean("ISLOGIN", false);
		if (!isLoggedin) { // if user not logged in
			editor.putString("account_jabberID", "");
			editor.putString("account_jabberPW", "");
			editor.clear().commit();
		}
	}

	/**
	 * Synchronous form of the query made by XMLParsingTask. Its return value holds either the
	 * success value or the reject reason, so the caller cannot tell which one it got.
	 */
	public static String getAuth(String appenddata) {
		XMLParser_ parser = new XMLParser_();
		String xml = parser.getXmlFromUrl("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/login" + appenddata);

		Document doc = parser.getDomElement(xml);

		NodeList nl = doc.getElementsByTagName("telvaria_response");
		String Num = null;
		// With several response elements, the last one decides the returned value; with none, null
		// is returned.
		for (int i = 0; i < nl.getLength(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			Element e = (Element) nl.item(i);
			if (parser.getValue(e, "response").equals("OK")) {
				Num = parser.getValue(e, "success");
			} else {
				Num = parser.getValue(e, "rejectreason");
			}
		}

		return Num;

	}

	class XMLParsingTask extends AsyncTask<String, String, String> {
		String rejectreason;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			XMLParser_ parser = null;
			Document doc;
			String Num = null;
			try {
				parser = new XMLParser_();
				// Builds the URL from the appenddata field, not from params; tryToLogin passes the
				// same string as both.
				String xml = parser.getXmlFromUrl("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/login" + appenddata);

				doc = parser.getDomElement(xml);

				NodeList nl = doc.getElementsByTagName("telvaria_response");

				// A response of "OK" sets Num, and anything else sets rejectreason only, so Num
				// stays null for a rejection and onPostExecute takes its failure branch.
				for (int i = 0; i < nl.getLength(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element) nl.item(i);
					if (parser.getValue(e, "response").equals("OK")) {
						Num = parser.getValue(e, "success");
					} else {
						rejectreason = parser.getValue(e, "rejectreason");
					}
				}

			} catch (Exception e) {
				// Any network or parse failure leaves Num null, so the user sees the generic retry
				// alert.
				e.printStackTrace();
			}

			return Num;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				// Hashes the typed id and password, not the server reply. Example: id "1001" and
				// password "abc" give the MD5 of "#1001_abc*".
				sip_password = SipHome.md5("#" + enterednumber + "_" + enteredpwd + "*");
				// Saved under account_jabberID with the host suffix added by checkUsername; the
				// XMPP service is started only after this commit.
				editor.putString("account_jabberID", checkUsername(result));
				editor.putString("account_jabberPW", sip_password);
				editor.commit();
				// Starts the XMPP service only if no session is up or connecting; if one is, this
				// call stops the service instead.
				toggleConnection();
			} else {
				// Falls back to a generic message when the server gave no reject reason, which
				// includes when the request failed.
				siphome.showAlertDialog(Login.this, "Telvaria Alert!!", rejectreason == null ? "Please try again." : rejectreason, false);
				clearAllData();
				progressDialog.dismiss();

			}

		}
	}

	private String checkUsername(String login_username) {
		int atIndex = login_username.indexOf("203.0.113.10");
		if (atIndex == -1) {
			return login_username + "@" + "203.0.113.10";
		}
		return login_username;
	}

	public void balanceResponse(String balanceresponse) {

		// The argument is ignored; the stored balance is always blanked.
		prefProviderWrapper.setPreferenceStringValue(SipManager.NUMPAD_BALANCE, "");
	}

	@Override
	public void taskCompletionResult(List<ContactItemInterface> contactList) {

	}

	private BroadcastReceiver Close = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent in) {
			if (comefromlogin) {
				// A broadcast without a "Value" extra throws here; any value other than "Success"
				// counts as failure.
				if (in.getStringExtra("Value").equals("Success")) {
					progressDialog.dismiss();
					progressDialog = ProgressDialog.show(Login.this, "", "Please wait... \nWe are almost there", true);
					// Gives the contact and group sync stages a fresh shared retry budget.
					syncRetries = 0;
					new TelvariaContactSyncing(Login.this).execute("loginactivity");
					prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, enterednumber);
					prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, sip_password);
				} else {
					// Handles one failure per attempt: check drops back to 0, so later failure
					// broadcasts do nothing until the next tryToLogin.
					if (check == 1) {
						editor.putBoolean("ISLOGIN", false);
						// Editor.commit applies clear before the put calls, so ISLOGIN ends up
						// false and every other default preference is removed.
						editor.clear().commit();

						progressDialog.dismiss();
						Utils.Autologin = false;
						prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default");
						prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");
						prefProviderWrapper.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, "default");
						check = 0;
					}
				}
			}
		}
	};

	/**
	 * Both branches disconnect; the second also records has_been_quit when incoming networks are
	 * active now or configured.
	 */
	public void Disconnetformserver() {

		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");

		prefProviderWrapper.setPreferenceBooleanValue("hasTriedOnceActivateAcc", false);
		boolean currentlyActiveForIncoming = prefProviderWrapper.isValidConnectionForIncoming();
		boolean futureActiveForIncoming = prefProviderWrapper.getAllIncomingNetworks().size() > 0;

		if (!currentlyActiveForIncoming && !futureActiveForIncoming) {
			disconnect(true);
		} else {
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
			disconnect(true);
		}
	}

	/**
	 * Broadcasts the outgoing-unregister action naming this activity; with quit false it does
	 * nothing.
	 */
	public void disconnect(boolean quit) {
		if (quit == true) {
			Intent kill = new Intent("com.telvaria.service.ACTION_OUTGOING_UNREGISTER");
			kill.putExtra("outgoing_activity", new ComponentName(Login.this, Login.class));
			sendBroadcast(kill);
		}
	}

	// xmpp work
	private boolean isConnected() {
		// Null until the XMPP binding connects, so both checks report false before then.
		return (serviceAdapter != null && serviceAdapter.isAuthenticated());
	}

	private boolean isConnecting() {
		return (serviceAdapter != null && serviceAdapter.getConnectionState() == ConnectionState.CONNECTING);
	}

	private void toggleConnection() {
		// Writes the opposite of the current state to "connstartup", so the stored value matches
		// what this call does: start gives true, stop gives false.
		boolean oldState = isConnected() || isConnecting();

		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("connstartup", !oldState).commit();

		if (oldState) {
			serviceAdapter.disconnect();
			this.stopService(xmppServiceIntent);
		} else {
			startConnection(false);
		}
	}

	public void startConnection(boolean create_account) {
		// Tells the service this start is a plain login, not account creation.
		xmppServiceIntent.putExtra("create_account", create_account);
		this.startService(xmppServiceIntent);
	}

	private void createUICallback() {
		rosterCallback = new IXMPPRosterCallback.Stub() {
			public void connectionStateChanged(final int connectionstate) throws RemoteException {
				mainHandler.post(new Runnable() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						// Turns the int back into a ConnectionState by its position, so the
						// service must send the ordinal of the same enum order.
						ConnectionState cs = ConnectionState.values()[connectionstate];
						updateConnectionState(cs);
					}
				});

			}

		};
	}

	@Override
	public void onPause() {
		super.onPause();
		// The callback is unregistered before unbinding, so no state changes arrive while paused.
		if (serviceAdapter != null)
			serviceAdapter.unregisterUICallback(rosterCallback);
		unbindXMPPService();
	}

	private void registerXMPPService() {
		Log.i(TAG, "called startXMPPService()");

		xmppServiceIntent = new Intent(this, XMPPService.class);
		// The action string is set on an explicit component intent, which already targets
		// XMPPService on its own.
		xmppServiceIntent.setAction("org.chatex.androidclient.XMPPSERVICE");

		xmppServiceConnection = new ServiceConnection() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onServiceConnected(ComponentName name, android.os.IBinder service) {
				Log.i(TAG, "called onServiceConnected()");
				try {
					// Registers the UI callback as soon as the binder arrives, so connection
					// changes from this point on reach updateConnectionState.
					serviceAdapter = new XMPPRosterServiceAdapter(IXMPPRosterService.Stub.asInterface(service));
					serviceAdapter.registerUICallback(rosterCallback);

					Log.i(TAG, "getConnectionState(): " + serviceAdapter.getConnectionState());

					invalidateOptionsMenu();
					ConnectionState cs = serviceAdapter.getConnectionState();

					// An ONLINE session is restarted when the config requires a reconnect;
					// otherwise presence is pushed only if the session is already authenticated.
					if (mConfig.reconnect_required && cs == ConnectionState.ONLINE) {
						serviceAdapter.disconnect();
						serviceAdapter.connect();
					} else if (mConfig.presence_required && isConnected())
						serviceAdapter.setStatusFromConfig();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};

	}

	private void unbindXMPPService() {
		try {
			// Tolerates being called when the bind never happened, such as a pause before any
			// resume.
			unbindService(xmppServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		bindService(xmppServiceIntent, xmppServiceConnection, BIND_AUTO_CREATE);

	}

	private void updateConnectionState(ConnectionState cs) {

		Log.d(TAG, "updateConnectionState: " + cs);
		// OFFLINE is ignored; the transitional and disconnected states are treated as a failed
		// login unless the service is still connecting.
		switch (cs) {
		case OFFLINE:
			break;

		case RECONNECT_NETWORK:
		case RECONNECT_DELAYED:
		case CONNECTING:
		case DISCONNECTING:
		case DISCONNECTED:
			try {
				String msg = serviceAdapter.getConnectionStateString();
				// Compares the service's state text with the "connecting" string, so a connection
				// still in progress keeps waiting instead of failing.
				if (!msg.equals(getString(R.string.conn_connecting))) {
					serviceAdapter.disconnect();
					this.stopService(xmppServiceIntent);
					siphome.showAlertDialog(Login.this, "Telvaria Alert!!", "Please try again.", false);
					clearAllData();
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			break;
		case ONLINE:
			try {
				// Marks the login as complete: ISLOGIN true makes clearAllData skip later wipes,
				// and the same id and hash are stored for the SIP side.
				Utils.Autologin = true;
				editor.putBoolean("ISLOGIN", true);
				editor.commit();

				prefProviderWrapper.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, enterednumber);
				prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, sip_password);
				prefProviderWrapper.setPreferenceBooleanValue("hasTriedOnceActivateAcc", false);
				prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, enterednumber);
				// Any exception here is swallowed, so a failure in these steps does not stop the
				// screen from waiting for the Close broadcast.
				SipMessage.obj.callNow();
			} catch (Exception e) {
			}
			break;
		}
	}

	public void ContactSyncResponse(String result) {

		// The match is case-sensitive and exact, so a reply spelled any other way counts as a
		// failure and uses up a retry.
		if (result.contains("<response>ok</response>")) {

			try {
				progressDialog.dismiss();
				progressDialog = ProgressDialog.show(this, "", "Please wait your account is now initializing...", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Moves to the group stage without resetting syncRetries, so earlier contact-sync
			// failures count against the group sync.
			new GroupSyncAsyncTask(this).execute("loginactivity");
		} else if (retrySync()) {
			new TelvariaContactSyncing(this).execute("loginactivity");

		}

	}

	public void GroupSyncResponse(String result) {

		// Only this exact reply opens SipHome; any other reply goes to retrySync.
		if (result.contains("<telvaria_response>success</telvaria_response>")) {

			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, SipHome.class);
			// Clears any SipHome-related activities above an existing instance, then finishes this
			// screen so back does not return to it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} else if (retrySync()) {
			new GroupSyncAsyncTask(this).execute("loginactivity");
		}
	}

	/** Whether a failed sync runs again: twice at most, then the user is told to try again. */
	private boolean retrySync() {
		// Example: the first and second failures raise the count to 1 and 2 and allow a retry; the
		// third raises it to 3, closes the dialog and shows the alert.
		if (++syncRetries < 3)
			return true;
		progressDialog.dismiss();
		siphome.showAlertDialog(this, "Telvaria Alert!!", "Please try again.", false);
		return false;
	}

	/**
	 * Counts as online only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
