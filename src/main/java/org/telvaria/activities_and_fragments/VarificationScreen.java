/*
 * Drives the account verification step: the user types the emailed verification password, which is
 * hashed into a SIP password and stored with a jabber ID, then an XMPP service is started to log
 * in. Connection state arrives through a roster callback posted to the main thread, and a
 * permission-protected close broadcast reports success or failure. Success chains a contact sync,
 * then a group sync, and finally opens SipHome. The shared progressDialog is replaced at each
 * stage and dismissed by whichever step ends the flow. registerXMPPService and createUICallback
 * must run in onCreate before onResume binds the service, and SipHome.registration must already be
 * set.
 */
package org.telvaria.activities_and_fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.example.mobilinkui.generics.HTTPGET;
import com.example.mobilinkui.generics.Registration;
import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipManager;
import com.telvaria.api.SipMessage;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.TelvariaContactSyncing;
import com.telvaria.utils.PreferencesProviderWrapper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.telvaria.androidclient.IXMPPRosterCallback;
import org.telvaria.androidclient.XMPPRosterServiceAdapter;
import org.telvaria.androidclient.data.telvariaConfiguration;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.IXMPPRosterService;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.ConnectionState;
import org.telvaria.androidclient.util.GroupSyncAsyncTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressLint("ValidFragment")
public class VarificationScreen extends Activity{

	EditText edittext_password;
	Button btn_resend_password,btn_create_account;
	ImageView applogo,backbtn;
	Registration registration;
	private Typeface font;
	private static final String TAG = "verification screen";

	/**
	 * Null until onServiceConnected wraps the binder; isConnected and isConnecting treat null as
	 * not connected.
	 */
	private XMPPRosterServiceAdapter serviceAdapter;
	private IXMPPRosterCallback.Stub rosterCallback;
	private ServiceConnection xmppServiceConnection;
	private Intent xmppServiceIntent;
	private telvariaConfiguration mConfig;
	/**
	 * Created on the UI thread when the activity is constructed, so posted runnables run there;
	 * the roster callback uses it to leave the binder thread.
	 */
	private Handler mainHandler = new Handler();
	public ConnectionDetector connectiondetector;

	/**
	 * sip_password stays null until the create-account button computes it, and both the close
	 * receiver and the ONLINE branch store it as the SIP login password.
	 */
	String firstname, lastname,emailid,mobileno,userid,sip_password,password;
	Boolean isInternetPresent = false;
	SipHome siphome;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private PreferencesProviderWrapper prefProviderWrapper;
	private ProgressDialog progressDialog;
	/**
	 * Brings up the home screen in a new task before the default handling finishes this activity,
	 * so the user lands on the launcher rather than on the screen below this one.
	 */
	public void onBackPressed() {	
		Log.i("HA", "Finishing");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		super.onBackPressed();
	}

	// To handle the GUI activity
	private ServiceConnection connection = new ServiceConnection() {
		// Keeps the remote SIP service interface while bound; onServiceDisconnected clears it so
		// no stale proxy is kept.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		};

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	private ISipService service;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs an app-wide handler for uncaught exceptions on any thread without its own
		// handler, built with this activity as context.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				this));
		setContentView(R.layout.xml_varification_screen);
		// Reads static state SipHome filled in before starting this screen; registration must be
		// non-null because its getters run a few lines below.
		registration = SipHome.registration;
		password = SipHome.password;
		// Views are looked up before listeners are attached, since setActionForAllComponents
		// dereferences them.
		initializeAllControls();
		setActionForAllComponents();

		firstname = registration.getFirstname();
		lastname = registration.getLastname();

		emailid = registration.getEmailid();
		mobileno = registration.getMobileno();
		userid = registration.getUserid();

		prefProviderWrapper = new PreferencesProviderWrapper(this);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		siphome = new SipHome();
		connectiondetector = new ConnectionDetector(getApplicationContext());
		mConfig = telvariaApplication.getConfig(this);

		IntentFilter intentfilterHideLoading = new IntentFilter("com.ccd.close");
		// Only broadcasts from senders holding XMPPService.CLOSE_PERMISSION are delivered;
		// onDestroy unregisters the receiver.
		registerReceiver(Closes, new IntentFilter(intentfilterHideLoading), XMPPService.CLOSE_PERMISSION, null);
		// Builds the service intent and connection that onResume later binds with;
		// createUICallback then creates the callback that the connection registers, and both must
		// exist before the first onResume.
		registerXMPPService();
		createUICallback();
	}
	private BroadcastReceiver Closes = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Value is Success when the XMPP login finished; any other value is handled as a
			// failure.
			if(intent.getStringExtra("Value").equals("Success"))
			{
				progressDialog.dismiss();
				// Replaces the processing dialog so the sync steps that follow have one to
				// dismiss.
				progressDialog = ProgressDialog.show(VarificationScreen.this, "", "Please wait... \nWe are almost there", true);
				// Each successful login gives the sync chain a fresh retry budget in retrySync.
				syncRetries = 0;
				new TelvariaContactSyncing(VarificationScreen.this).execute("varificationactivity");
				//Here on success, we save the value of username and password in sip lib
				prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, registration.getUserid());
				prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, sip_password);
			}
			else{
				// check is 1 only while a create-account attempt is pending, so failure broadcasts
				// without such an attempt leave the dialog and SIP credentials alone; resetting it
				// makes later failure broadcasts no-ops.
				if(check ==1){
					progressDialog.dismiss();
					//here it clears the value of sip account
					prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default");
					prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");
					check=0;
				}
			}

		}
	};
	/**
	 * Resets the stored SIP login to the placeholder value default and clears the activation flag,
	 * marks has_been_quit when an incoming-capable network is valid now or configured, then in
	 * both cases broadcasts an unregister through disconnect.
	 */
	public void Disconnetformserver(){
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
	 * With quit set, asks the SIP service by broadcast to unregister outgoing accounts, naming
	 * this activity as the requester; with quit false nothing happens.
	 */
	public void disconnect(boolean quit) {
		if (quit) {
			Intent intent = new Intent("com.telvaria.service.ACTION_OUTGOING_UNREGISTER");
			ComponentName cn = new ComponentName(this, VarificationScreen.class);
			intent.putExtra("outgoing_activity", cn);
			sendBroadcast(intent);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(Closes);
		// Unbinding a connection that is not bound throws, so the error is only printed and
		// onDestroy completes.
		try {
			unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
	/* 
	 * Initialise all controls here
	 */private void initializeAllControls(){
		 edittext_password = (EditText)findViewById(R.id.edittext_password);
		 btn_resend_password = (Button)findViewById(R.id.btn_resend_password);
		 btn_create_account = (Button)findViewById(R.id.btn_create_account);
		 applogo = (ImageView)findViewById(R.id.applogo);
		 backbtn = (ImageView)findViewById(R.id.backbtn);
		 font = Typeface.createFromAsset(getAssets(), "fonts/broadway.ttf");
	 }
	 /*
	  * set all action for various components here 
	  */
	 private void setActionForAllComponents(){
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
		 btn_create_account.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field gets an inline error and no network work; any non-empty text
				// starts the login.
				if(edittext_password.getText().toString().length()!=0){
					hideSoftKeyboard(VarificationScreen.this);
					showLoading();
					// Connectivity is checked at click time rather than reused from onCreate, so
					// the result reflects the network at that moment.
					connectiondetector = new ConnectionDetector(VarificationScreen.this);
					isInternetPresent = connectiondetector.isConnectingToInternet();
					if(isInternetPresent){
						// Marks the attempt so the close receiver knows a failure broadcast
						// belongs to it.
						check = 1;
						// The SIP password is the SipHome md5 helper applied to a hash sign, the
						// user id, an underscore, the typed text and a star; user id 42 and text
						// abc give the input #42_abc*.
						sip_password = SipHome.md5("#"+ registration.getUserid() +"_"+ edittext_password.getText().toString() + "*")	;
						// The jabber ID and hashed password are committed before toggleConnection,
						// so they are already in preferences when the connection starts.
						editor.putString("account_jabberID",
								checkUsername(registration.getMobileno()));
					     editor.putString("account_jabberPW", sip_password);
					        editor.commit();
						toggleConnection();
					}
					else
					{
						// showLoading already opened the dialog, so it is closed before the alert
						// appears.
						progressDialog.dismiss();
						siphome.showAlertDialog(VarificationScreen.this, "Message", "No Internet Detected. Please check your connection", false);
					}
				}
				else{
					edittext_password.setError("Password not be empty, for password check your mail.");
				}
			}
		});
		 btn_resend_password.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
				 // The only request parameter is the email address taken from registration.
				 String appenddata = "email="+emailid;
				 new HTTPGET(VarificationScreen.this, VarificationScreen.this, appenddata).execute(
						 "Varification_Code_Resend");
			 }
		 });
	 }
	 /**
	  * function to hide soft keyboard
	  * @param activity
	  */
	 public static void hideSoftKeyboard(Activity activity) {
		 // Hides the keyboard attached to the focused view's window; flag 0 hides it whether it
		 // was shown implicitly or explicitly.
		 InputMethodManager inputMethodManager = 
				 (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		 inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	 }
	 /**
	  * check is 1 between a create-account click and the next failure broadcast; syncRetries
	  * counts failed sync responses and is reset on each successful login.
	  */
	 int check = 0, syncRetries = 0;
	 private void showLoading() {
		 try {
			 // Non-cancellable, so the user cannot dismiss it while login and sync run and only
			 // code paths close it; any failure to show is ignored, leaving progressDialog at its
			 // previous value.
			 progressDialog = ProgressDialog.show(this, "", "Processing Please wait...", true);
			 progressDialog.setCancelable(false);
			 progressDialog.setCanceledOnTouchOutside(false);
		 }catch(Exception e){

		 }
	 }

	 /**
	  * Turns a mobile number into a jabber ID on the fixed server host: 5551234 becomes 5551234,
	  * an @ and the host, while a value already containing the host is returned unchanged.
	  */
	 private String checkUsername(String login_username) {
		 if (!login_username.contains("203.0.113.10")) {
			 return login_username + "@203.0.113.10";
		 }
		 return login_username;
	 }
	 protected void goBack() {
		 finish();
	 }
	 
	 /*
	  * Get the responce from server here
	  */
	 public void getresponce(String result) {
		 // Parses the server's XML reply to the resend request. For each response wrapper element,
		 // an OK response shows a confirmation toast, and anything else shows the rejectreason
		 // text as both a toast and an alert. Parse errors are printed and nothing is shown.
		 try {
			 /**** Creating Document object Started here *****/
			 
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 // Reject DOCTYPE declarations where the parser supports it
			 try {
				 // Parsers lacking this feature throw, which is ignored, and parsing continues
				 // with default settings.
				 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			 } catch (ParserConfigurationException pce) {
			 }
			 DocumentBuilder db = factory.newDocumentBuilder();
			 InputSource inputSource = new InputSource();
			 inputSource.setCharacterStream(new StringReader(result));
			 Document doc = db.parse(inputSource);
			 NodeList nodeList = doc.getElementsByTagName("telvaria_response");
			 // looping through all item nodes
			 for (int i = 0; i < nodeList.getLength(); i++) {
				 
				 Element e = (Element) nodeList.item(i);
				 // Only the first response child of each wrapper is compared.
				 Element recod_id = (Element) e.getElementsByTagName("response").item(0);
				 
				 if (SipHome.getCharacterDataFromElement(recod_id).equals("OK")) {
					 Element names = (Element) e.getElementsByTagName("success").item(0);
					 Toast.makeText(VarificationScreen.this, "Varification password has been resent. \nPlease check your mail or spam for account varification password.", Toast.LENGTH_LONG).show();
				 }
				 
				 
				 else {
					 Element names = (Element) e.getElementsByTagName("rejectreason").item(0);
					 Toast.makeText(VarificationScreen.this, SipHome.getCharacterDataFromElement(names), Toast.LENGTH_LONG).show();
					 
					 siphome.showAlertDialog(VarificationScreen.this, "Telvaria Alert!!", SipHome.getCharacterDataFromElement(names)+"\n please enter valid email id", false);
				 }
			 }
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		 }
	 }

	 @Override
	 public void onResume() {
		 // The XMPP binding made here is paired with the unbind in onPause.
		 bindXMPPService();
		 bindService(new Intent("com.telvaria.service.SipService"), connection, Context.BIND_AUTO_CREATE);
		 super.onResume();
	 }

	 @Override
	 public void onPause() {
		 super.onPause();
		 unbindXMPPService();
	 }
	 /**
	  * Prepares but does not bind: the intent targets XMPPService explicitly with a custom action,
	  * and the connection registers rosterCallback once connected.
	  */
	 private void registerXMPPService() {
		 Log.i(TAG, "called startXMPPService()");
		 xmppServiceIntent = new Intent(this, XMPPService.class);
		 xmppServiceIntent.setAction("org.chatex.androidclient.XMPPSERVICE");
		 xmppServiceConnection = new ServiceConnection() {
			 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
			 public void onServiceConnected(ComponentName className, IBinder service) {
				 Log.i(TAG, "called onServiceConnected()");
				 serviceAdapter = new XMPPRosterServiceAdapter(IXMPPRosterService.Stub.asInterface(service));
				 serviceAdapter.registerUICallback(rosterCallback);
				 Log.i(TAG, "getConnectionState(): " + serviceAdapter.getConnectionState());
				 invalidateOptionsMenu();
				 ConnectionState cs = serviceAdapter.getConnectionState();
				 // A config asking for reconnection while already online forces a fresh login;
				 // otherwise an authenticated session just gets its presence from config.
				 if (mConfig.reconnect_required && cs == ConnectionState.ONLINE) {
					 serviceAdapter.disconnect();
					 serviceAdapter.connect();
				 } else if (mConfig.presence_required && isConnected()) {
					 serviceAdapter.setStatusFromConfig();
				 }
			 }
			 public void onServiceDisconnected(ComponentName className) {
			 }
		 };
	 }
	 private void unbindXMPPService() {
		 try {
			 // Unbinding without a prior bind throws IllegalArgumentException, which is logged
			 // instead of crashing onPause.
			 unbindService(xmppServiceConnection);
		 } catch (IllegalArgumentException e) {
			 Log.e(TAG, "Service wasn't bound!");
		 }
	 }
	 private void bindXMPPService() {
		 bindService(xmppServiceIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
	 }

	 /**
	  * Runs on the main thread, reached through mainHandler from the roster callback.
	  */
	 private void updateConnectionState(ConnectionState cs) {
		 Log.d(TAG, "updateConnectionState: " + cs);
		 switch (cs) {
		 case OFFLINE:
		 case CONNECTING:
		 case DISCONNECTING:
		 case DISCONNECTED:
		 case RECONNECT_NETWORK:
		 case RECONNECT_DELAYED:
			 /* here used try exception block to catch null value,
			  * null value exception occurs when user press back button to go
			  * on create account screen instead of varification account screen
			  */
			 /** ProgressDialog box gets dismiss in error condition,
			  * So get the message to compare with in condition, to dismiss or not to dismiss*/
			 try {
				 // OFFLINE is ignored, and a transitional state whose text equals the connecting
				 // string keeps the dialog; any other non-online state ends the attempt, stops the
				 // service and asks the user to retry.
				 if (cs != ConnectionState.OFFLINE) {
					 String msg = serviceAdapter.getConnectionStateString();
					 if (!msg.equals(getString(R.string.conn_connecting))) {
						 progressDialog.dismiss();
						 serviceAdapter.disconnect();
						 stopService(xmppServiceIntent); 
						 showAlertDialog(this, "Telvaria Alert!!","Please try again.", false);
					 }
				 }
			 } catch (Exception e) {
			 }

			 break;
		 case ONLINE:
			 /* here used try exception block to catch null value,
			  * null value exception occurs when user press back button to go
			  * on create account screen instead of varification account screen
			  */
			 try {
				 // Marks the user logged in and copies the user id and hashed password into the
				 // SIP settings before SipMessage.obj.callNow runs; an exception at any step skips
				 // the steps after it.
				 editor.putBoolean("ISLOGIN", true);
				 editor.commit();
				 prefProviderWrapper.setPreferenceStringValue(
						 SipManager.ACCOUNT_NUMBER_VAL, registration.getUserid());
				 prefProviderWrapper.setPreferenceStringValue(
						 SipManager.LOGIN_PASSWORD_VAL, sip_password);
				 prefProviderWrapper.setPreferenceBooleanValue("hasTriedOnceActivateAcc", false);
				 prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, registration.getUserid());

				 SipMessage.obj.callNow();
			 } catch (Exception e) {
			 }


			 break;
		 default:
			 break;
		 }
	 }
	 /**
	  * Shows a one-button alert whose OK handler does nothing beyond the dialog closing itself.
	  */
	 public void showAlertDialog(Context context, String title, String message, Boolean status) {
		 AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		 alertDialog.setTitle(title);
		 alertDialog.setMessage(message);
		 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
			 }
		 });
		 alertDialog.show();
	 }
	 private boolean isConnected() {
		 return serviceAdapter != null && serviceAdapter.isAuthenticated();
	 }
	 private boolean isConnecting() {
		 return serviceAdapter != null && serviceAdapter.getConnectionState() == ConnectionState.CONNECTING;
	 }
	 private void toggleConnection() {
		 // Counts connecting as connected, so a click during a pending attempt stops the service
		 // instead of starting another.
		 boolean oldstate = isConnected() || isConnecting();
		 // connstartup records the new intended state, the opposite of oldstate.
		 PreferenceManager
		 .getDefaultSharedPreferences(this)
		 .edit()
		 .putBoolean("connstartup", !oldstate)
		 .commit();
		 if (oldstate) {
			 serviceAdapter.disconnect();
			 stopService(xmppServiceIntent);
		 } else {
			 startConnection(false);
		 }
	 }
	 /**
	  * The flag rides on the shared service intent, so it persists for later starts;
	  * toggleConnection passes false.
	  */
	 public void startConnection(boolean create_account) {
		 xmppServiceIntent.putExtra("create_account", create_account);
		 startService(xmppServiceIntent);
	 }
	 private void createUICallback() {
		 rosterCallback = new IXMPPRosterCallback.Stub() {
			 // Called on a binder thread, so the work is posted to the main thread before it
			 // touches dialogs or views.
			 public void connectionStateChanged(final int connectionstate) throws RemoteException {
				 mainHandler.post(new Runnable() {
					 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
					 @Override
					 public void run() {
						 // The int is a ConnectionState ordinal, so sender and receiver must keep
						 // the enum order identical; 0 maps to the first constant.
						 ConnectionState cs = ConnectionState.values()[connectionstate];
						 updateConnectionState(cs);
					 }
				 });
			 }
		 };
	 }
	 /**
	  * Handles the response of the contact sync request
	  * @param result
	  */
	 public void ContactSyncResponseis(String result) {
		 // Matches the reply as text: only a reply containing a lowercase ok response element
		 // moves on to the group sync, which replaces the dialog; any other reply, including an
		 // empty one, counts as a failure.
		 if((result.contains("<response>ok</response>"))){
			 progressDialog.dismiss();
			 progressDialog = ProgressDialog.show(VarificationScreen.this, "", "Please wait your account is now initializing...", true);
			 new GroupSyncAsyncTask(VarificationScreen.this).execute("varificationactivity");
		 }
		 else if (retrySync()) {
			 new TelvariaContactSyncing(VarificationScreen.this).execute("varificationactivity");
		 }
	 }
	 /**
	  * Handles the response of the group sync request
	  * @param result
	  */
	 public void GroupSyncResponseis(String result) {
		 // Success dismisses the dialog, opens SipHome with CLEAR_TOP and finishes this screen; a
		 // failure restarts from the contact sync, not the group sync.
		 if((result.contains("<telvaria_response>success</telvaria_response>"))){
			 progressDialog.dismiss();
			 Intent intent = new Intent(VarificationScreen.this, SipHome.class);
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(intent);
			 finish();
		 }
		 else if (retrySync()) {
			 new TelvariaContactSyncing(VarificationScreen.this).execute("varificationactivity");
		 }
	 }

	 /** Whether a failed sync runs again: twice at most, then the user is told to try again. */
	 private boolean retrySync() {
		 // Pre-increment: after a reset to 0, the first two failures give 1 and 2 and retry, while
		 // the third gives 3, dismisses the dialog and alerts.
		 if (++syncRetries < 3)
			 return true;
		 progressDialog.dismiss();
		 showAlertDialog(this, "Telvaria Alert!!", "Please try again.", false);
		 return false;
	 }


}
