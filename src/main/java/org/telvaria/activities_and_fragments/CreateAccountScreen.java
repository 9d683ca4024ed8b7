/*
 * Sign-up activity: createAccount checks the form and hands a new Registration to HTTPPOST.
 * getRegistrationResponse and getresponce handle the XML answers of the two requests, and
 * signupresponse receives a password. The Registration carries state between the steps: it is
 * built on submit, given to SipHome on success, and its e-mail drives the follow-up request. Any
 * failure shows a dialog and leaves the form open for another try.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.example.mobilinkui.generics.HTTPGET;
import com.example.mobilinkui.generics.HTTPPOST;
import com.example.mobilinkui.generics.Registration;
import com.telvaria.R;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.Utils;
import com.telvaria.utils.XMLParser_;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sign-up form: the details go to the account service (createaccount), which makes the password;
 * then the verification mail with it is asked for (resendEmail) and VarificationScreen takes over.
 */
public class CreateAccountScreen extends Activity {

	ImageView applogo, backbtn;
	EditText edittext_firstname, edittext_lastname, edittext_emailid, edittext_mobileno, edittext_userid,
			edittext_inviter;
	Button btn_create_account;
	ConnectionDetector connectiondetector;
	Registration registration;
	/**
	 * One parser serves every answer, since it keeps no state between calls.
	 */
	XMLParser_ parser = new XMLParser_();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the process-wide default, so it gets uncaught exceptions from every thread that
		// has no handler of its own, not just this screen's.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.create_account);
		connectiondetector = new ConnectionDetector(this);
		initializeAllControls();
		// The controls must be looked up before listeners are attached to them.
		setActionForAllComponents();
	}

	private void initializeAllControls() {
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
		edittext_firstname = (EditText) findViewById(R.id.edittext_firstname);
		edittext_lastname = (EditText) findViewById(R.id.edittext_lastname);
		edittext_emailid = (EditText) findViewById(R.id.edittext_emailid);
		edittext_mobileno = (EditText) findViewById(R.id.edittext_mobileno);
		edittext_userid = (EditText) findViewById(R.id.edittext_userid);
		edittext_inviter = (EditText) findViewById(R.id.edittext_inviter);
		btn_create_account = (Button) findViewById(R.id.btn_create_account);
	}

	private void setActionForAllComponents() {
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		applogo.setOnClickListener(back);
		backbtn.setOnClickListener(back);
		btn_create_account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();
			}
		});
	}

	private void createAccount() {
		EditText[] required = { edittext_firstname, edittext_lastname, edittext_emailid, edittext_mobileno,
				edittext_userid };
		// Stops at the first empty field in form order, so only one error shows at a time. The
		// inviter is optional and is not checked.
		for (EditText field : required) {
			if (field.getText().toString().trim().length() == 0) {
				field.setError(getString(R.string.ca_field_required));
				return;
			}
		}
		if (!Utils.isEmailValid(edittext_emailid.getText().toString().trim())) {
			edittext_emailid.setError("Invalid Email");
		} else if (!connectiondetector.isConnectingToInternet()) {
			ResetPasswordScreen.showDialog(this, "Message", "No Internet Detected. Please check your connection", false);
		} else {
			// A new Registration per submit keeps nothing from an earlier attempt, and its values
			// are trimmed the same way as in the checks above.
			registration = new Registration();
			registration.setFirstname(edittext_firstname.getText().toString().trim());
			registration.setLastname(edittext_lastname.getText().toString().trim());
			registration.setEmailid(edittext_emailid.getText().toString().trim());
			registration.setMobileno(edittext_mobileno.getText().toString().trim());
			registration.setUserid(edittext_userid.getText().toString().trim());
			registration.setInviter(edittext_inviter.getText().toString().trim());
			new HTTPPOST(this, this, registration).execute("Registration");
		}
	}

	/** The telvaria_response of an answer, or null when the answer is not one. */
	private Element response(String xml) {
		Document doc = parser.getDomElement(xml);
		if (doc == null) {
			return null;
		}
		NodeList nl = doc.getElementsByTagName("telvaria_response");
		// Only the first telvaria_response is used, and an answer without one is treated like a
		// parse failure.
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	/** Answer of createaccount: on success the verification mail is asked for. */
	public void getRegistrationResponse(String result) {
		Element e = response(result);
		if (e == null) {
			ResetPasswordScreen.showDialog(this, "Telvaria Alert!!", "Please try again.", false);
		} else if (parser.getValue(e, "response").equals("OK")) {
			SipHome.registration = registration;
			// SipHome gets the registration and its password before the mail request, so both are
			// set by the time VarificationScreen opens.
			SipHome.password = registration.getPassword();
			new HTTPGET(this, this, "email=" + registration.getEmailid()).execute("Varification");
		} else {
			ResetPasswordScreen.showDialog(this, "Telvaria Alert!!", parser.getValue(e, "rejectreason"),
					false);
		}
	}

	/** Answer of the JSON sign-up call (HTTPOST "signupactivity"): the password the server made. */
	public void signupresponse(String password) {
		// This overwrites any password set by getRegistrationResponse, so whichever answer arrives
		// last wins.
		SipHome.password = password;
	}

	/** Answer of resendEmail: once the mail is out, the password from it is asked for. */
	public void getresponce(String result) {
		Element e = response(result);
		if (e == null) {
			ResetPasswordScreen.showDialog(this, "Telvaria Alert!!", "Please try again.", false);
		} else if (parser.getValue(e, "response").equals("OK")) {
			// The form closes only after the mail request succeeds, so Back from
			// VarificationScreen does not return to it.
			startActivity(new Intent(this, VarificationScreen.class));
			finish();
		} else {
			ResetPasswordScreen.showDialog(this, "Telvaria Alert!!", parser.getValue(e, "rejectreason"),
					false);
		}
	}
}
