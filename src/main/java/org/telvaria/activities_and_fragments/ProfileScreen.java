/*
 * Shows the signed-in account's profile and balance, and lets the user change the password.
 * onCreate fills the labels from values cached in the default shared preferences and starts a
 * GETACCOUNTDETAIL request. getAccountDetails parses an XML reply, refreshes and re-caches the
 * name, email and mobile fields, then starts a GETBALANCE request whose reply format
 * getAccountBalance parses. The edit button swaps the masked password label for two input fields,
 * save sends RESET_PWD with both values, and UpdatePwdResponse restores the labels and stores a
 * new hashed SIP password on success. The isEditEnbaled flag links these three steps.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.example.mobilinkui.generics.HTTPPOST;
import com.example.mobilinkui.generics.Registration;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.PreferencesProviderWrapper;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.telvaria.androidclient.util.HTTPPOST_GROUP;
import org.telvaria.androidclient.util.Utils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProfileScreen extends Activity {

	ImageView applogo, backbtn,btn_edit,btn_save_edit;
	Button btn_addfunds;
	EditText edittext_current_password,edittext_new_password,edittext_emailid,edittext_firstname,edittext_lastname,edittext_mobileno;
	TextView textview_balance, textview_userid, textview_password,
			textview_emailid, textview_firstname, textview_lastname,
			textview_mobileno;
	/**
	 * Passed to each HTTPPOST as its context; it is the activity itself.
	 */
	public Context context = this;

	/**
	 * Kept as text, not a number, because it is shown and cached exactly as formatted.
	 */
	private String balance = "0.00";
	private String ID, emailId, firstName, lastName, mobileNumber;
	/**
	 * True while the masked password label is shown; false while the two password fields are open,
	 * which is the only state in which UpdatePwdResponse rewrites the stored SIP password.
	 */
	Boolean isEditEnbaled=true;

	private PreferencesProviderWrapper prefProviderWrapper;
	private Registration reg;
	ProgressDialog progressDialog;

	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	public ConnectionDetector connectiondetector;

	private Boolean isInternetPresent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		setContentView(R.layout.xml_profile_screen);

		prefProviderWrapper = new PreferencesProviderWrapper(ProfileScreen.this);
		// Login user id from the SIP preferences; it also serves as the default when no
		// "profile_id" is cached.
		ID = prefProviderWrapper.getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, null);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ProfileScreen.this);
		editor = sharedPreferences.edit();

		initializeAllControls();
		setActionForAllComponents();

		reg = new Registration();
		// The same Registration object is reused later for the GETBALANCE request.
		reg.setUserid(prefProviderWrapper.getPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, null));

		new HTTPPOST(context, this, reg).execute("GETACCOUNTDETAIL");
		
		connectiondetector = new ConnectionDetector(this);
		isInternetPresent = connectiondetector.isConnectingToInternet();

		// Cached values from the last successful getAccountDetails or getAccountBalance call; on
		// first run the fields are still null, so the labels start empty while the id falls back
		// to the login name.
		ID = sharedPreferences.getString("profile_id", ID);
		sharedPreferences.getString("profile_pwd", ID);
		firstName = sharedPreferences.getString("profile_fn", firstName);
		lastName = sharedPreferences.getString("profile_ln", lastName);
		emailId = sharedPreferences.getString("profile_email", emailId);
		mobileNumber = sharedPreferences.getString("profile_mobile",
				mobileNumber);
		balance = sharedPreferences.getString("acc_balance", balance);

		textview_userid.setText(ID);
		textview_firstname.setText(firstName);
		textview_lastname.setText(lastName);
		textview_emailid.setText(emailId);
		textview_mobileno.setText(mobileNumber);
		if (balance != null) {
			textview_balance.setText(balance + " USD");
		} else {
			textview_balance.setText("0.00 USD");
		}
	}

	private void initializeAllControls() {

		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
		
		btn_edit=(ImageView)findViewById(R.id.btn_edit);
		btn_addfunds= (Button) findViewById(R.id.btn_addfunds);
		btn_save_edit=(ImageView)findViewById(R.id.btn_save_edit);

		textview_balance = (TextView) findViewById(R.id.textview_balance);
		textview_userid = (TextView) findViewById(R.id.textview_userid);
		textview_password = (TextView) findViewById(R.id.textview_password);
		textview_emailid = (TextView) findViewById(R.id.textview_emailid);
		textview_firstname = (TextView) findViewById(R.id.textview_firstname);
		textview_lastname = (TextView) findViewById(R.id.textview_lastname);
		textview_mobileno = (TextView) findViewById(R.id.textview_mobileno);
		
		edittext_current_password=(EditText)findViewById(R.id.edittext_current_password);
		edittext_new_password=(EditText)findViewById(R.id.edittext_new_password);
		edittext_emailid=(EditText)findViewById(R.id.edittext_emailid);
		edittext_firstname=(EditText)findViewById(R.id.edittext_firstname);
		edittext_lastname=(EditText)findViewById(R.id.edittext_lastname);
		edittext_mobileno=(EditText)findViewById(R.id.edittext_mobileno);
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
		
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check makes repeated taps do nothing once the fields are already open.
				if(isEditEnbaled){
					textview_password.setVisibility(View.GONE);
					btn_edit.setVisibility(View.GONE);
					
					edittext_current_password.setVisibility(View.VISIBLE);
					edittext_new_password.setVisibility(View.VISIBLE);
					btn_save_edit.setVisibility(View.VISIBLE);
					edittext_current_password.setHint("Current Password");
					edittext_new_password.setHint("Create New Password");
					
					isEditEnbaled=false;
				}
			}
		});
		
		btn_save_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Connectivity is checked again on every save rather than reusing the value taken
				// in onCreate.
				connectiondetector = new ConnectionDetector(ProfileScreen.this);
				isInternetPresent = connectiondetector.isConnectingToInternet();
				if(isInternetPresent){
					// Both fields must hold at least one character; whitespace counts as content.
					if(edittext_current_password.length()!=0 && edittext_new_password.length()!=0 ){
						// The progress dialog is not cancelable and stays up until
						// UpdatePwdResponse hides it.
						ShowDialog();
						new HTTPPOST_GROUP(ProfileScreen.this,ID,edittext_current_password.getText().toString(),edittext_new_password.getText().toString()).execute("RESET_PWD");
					}
					else {
						showAlertDialog(ProfileScreen.this,"Alert!!", "Please fill both the fields.",false);
					}	
				}
				else{
					showAlertDialog(ProfileScreen.this, "Message", "No Internet Detected. Please check your connection",false);
				}				
			}
		});
		
		btn_addfunds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the Utils connectivity check, not the ConnectionDetector used for saving.
				if(Utils.checkMyInternetAccess()){
					Intent go_to_add_fund=new Intent(ProfileScreen.this, WebViewScreen.class);
					// The "screen_key" extra tells WebViewScreen which page to open.
					go_to_add_fund.putExtra("screen_key", "add_fund");
					startActivity(go_to_add_fund);
				}
				else{
					showAlertDialog(ProfileScreen.this, "No Internet Connection", "Check Your Internet Connectivity", false);
				}
				
			}
		});
	}

	protected void goBack() {
		finish();
	}

	/**
	 * Parses a balance reply, formats it to at most two decimals, shows it and caches it under
	 * "acc_balance"; a rejected reply shows its "rejectreason" as a toast instead. Any parse or
	 * number error is printed and leaves the previous balance on screen.
	 */
	public void getAccountBalance(String result) {
		DocumentBuilder db;
		try {
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(result));
			Document doc = db.parse(is);

			// getElementsByTagName matches at any depth, and each matching response element is
			// handled in turn.
			NodeList nodes = doc.getElementsByTagName("telvaria_response");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);

				NodeList name = element.getElementsByTagName("response");
				Element line = (Element) name.item(0);
				// A missing response tag makes line null, and the resulting exception ends parsing
				// in the catch block.
				if (getCharacterDataFromElement(line).equals("OK")) {
					NodeList acdetail = element.getElementsByTagName("balance");
					line = (Element) acdetail.item(0);
					balance = getCharacterDataFromElement(line);
					DecimalFormat df = new DecimalFormat();
					df.setMaximumFractionDigits(2);
					// the formatted value is parsed again below, so it must not contain grouping separators
					// and its decimal separator is a point whatever the device's locale
					df.setGroupingUsed(false);
					df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
					balance = df.format(Double.parseDouble(balance)); 
					// Whole amounts get explicit decimals: "10.999" formats to "11", 11 % 1 is 0,
					// so "11.00" is shown; "12.5" stays "12.5" because only whole values are
					// padded.
					if(Double.parseDouble(balance)%1.0==0.0){
						balance = balance + ".00";
					} 

					textview_balance.setText(balance + " USD");
					editor.putString("acc_balance", balance);
					editor.commit();

				} else {
					NodeList reason = element.getElementsByTagName("rejectreason");
					line = (Element) reason.item(0);
					Toast.makeText(ProfileScreen.this, getCharacterDataFromElement(line), Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses the account detail reply into the name, email and mobile fields, shows them and
	 * caches them for the next onCreate. A rejected reply shows its reason as a toast.
	 */
	public void getAccountDetails(String result) {
		DocumentBuilder db;
		try {
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(result));
			Document doc = db.parse(is);

			NodeList nodes = doc.getElementsByTagName("telvaria_response");

			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);

				NodeList name = element.getElementsByTagName("response");
				Element line = (Element) name.item(0);
				if (getCharacterDataFromElement(line).equals("OK")) {
					NodeList fname = element.getElementsByTagName("firstname");
					line = (Element) fname.item(0);
					firstName = getCharacterDataFromElement(line);

					NodeList lname = element.getElementsByTagName("lastname");
					line = (Element) lname.item(0);
					lastName = getCharacterDataFromElement(line);

					NodeList email = element.getElementsByTagName("emailaddress");
					line = (Element) email.item(0);
					emailId = getCharacterDataFromElement(line);

					NodeList mobile = element.getElementsByTagName("mobile");
					line = (Element) mobile.item(0);
					mobileNumber = getCharacterDataFromElement(line);

					textview_userid.setText(ID);
					textview_firstname.setText(firstName);
					textview_lastname.setText(lastName);
					textview_emailid.setText(emailId);
					textview_mobileno.setText(mobileNumber);

					editor.putString("profile_id", ID);
					editor.putString("profile_pwd", ID);
					editor.putString("profile_fn", firstName);
					editor.putString("profile_ln", lastName);
					editor.putString("profile_email", emailId);
					editor.putString("profile_mobile", mobileNumber);
					editor.commit();
				} else {
					NodeList acdetail = element.getElementsByTagName("rejectreason");
					line = (Element) acdetail.item(0);
					Toast.makeText(ProfileScreen.this, getCharacterDataFromElement(line), Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when parsing failed, so a balance request always follows a detail reply.
		new HTTPPOST(context, this, reg).execute("GETBALANCE");

	}

	/**
	 * Returns the text of the element's first child only when it is a text or CDATA node;
	 * "<response>OK</response>" gives "OK", while an empty or element-only tag gives "". A null
	 * element throws.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}
	
	/**
	 * Success is detected by a plain substring match on the raw reply, so the XML is not parsed
	 * here; any other reply is reported as a wrong previous password.
	 */
	public void UpdatePwdResponse(String responseString) {
		HideProgressDialog();
		if(responseString.contains("<response>OK</response>")) {
			
			if(!isEditEnbaled){
				// the stored SIP password is an MD5 hash derived from user id and new password
				String sip_password = SipHome.md5("#" + ID + "_"+ edittext_new_password.getText().toString()+ "*");
				// The hash is written both to the default preferences and to the SIP login
				// password, so both stores stay in step.
				editor.putString("account_jabberPW", sip_password);
				editor.commit();
				prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, sip_password);
				
				// Clearing the inputs keeps the old and new password text out of the fields that
				// are hidden next.
				edittext_current_password.setText(null);
				edittext_new_password.setText(null);
				
			
				edittext_current_password.setVisibility(View.GONE);
				edittext_new_password.setVisibility(View.GONE);
				btn_save_edit.setVisibility(View.GONE);
				
				textview_password.setVisibility(View.VISIBLE);
				btn_edit.setVisibility(View.VISIBLE);
				
				textview_password.setText("* * * * * * *");
				isEditEnbaled=true;
			}
			
			showAlertDialog(this, "Message", "Password updated successfully",false);
		}
		else {
			showAlertDialog(this, "Telvaria Alert!!", "Previous password did not match",false);
		}
	}
	
	/**
	 * The context parameter shadows the field, and the dialog is built on whichever context is
	 * passed in.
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
			// The listener does nothing; tapping OK still closes the dialog by default.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}
	
	
	protected void ShowDialog() {
		progressDialog = ProgressDialog.show(this, "","Please wait...", true);
		progressDialog.setCancelable(false);
	}
		
	public void HideProgressDialog()
	{
		// Setting progressDialog back to null makes later calls do nothing until ShowDialog
		// creates a new one.
		if (progressDialog != null)
		{
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}
}
