/*
 * Lets a user request a password reset by user ID. The button checks that the field is not empty
 * and that a connection exists, then runs XMLParsingTask with the lower-cased, URL-encoded ID as a
 * query string. The task shows a progress dialog that cannot be cancelled, fetches and parses the
 * server's XML off the main thread, and keeps the parsed message in ResponseMessage. Back on the
 * main thread, it hides the progress dialog and reports success or failure. The logo and back
 * arrow simply finish the activity.
 */
package org.telvaria.activities_and_fragments;

import org.telvaria.androidclient.telvariaApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.utils.XMLParser_;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResetPasswordScreen extends Activity {
	ImageView applogo,backbtn;
	ProgressDialog progressDialog;
	ConnectionDetector connectiondetector;
	EditText edittext_userid;
	Button btn_resend_password;
	/**
	 * Written on the background thread and read in onPostExecute, which runs only after
	 * doInBackground has returned.
	 */
	String ResponseMessage = null;
	 Boolean isInternetPresent = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectiondetector = new ConnectionDetector(this);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.xml_reset_password_screen);
		initializeAllControls();
		setActionForAllComponents();
	}
	private void initializeAllControls()
	{
		applogo=(ImageView)findViewById(R.id.applogo);
		backbtn = (ImageView)findViewById(R.id.backbtn);
		edittext_userid=(EditText)findViewById(R.id.edittext_userid);
		btn_resend_password=(Button)findViewById(R.id.btn_resend_password);

	}

	private void setActionForAllComponents()
	{		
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
		btn_resend_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isInternetPresent = connectiondetector.isConnectingToInternet();
				if(edittext_userid.getText().toString().length()!=0){
					if (isInternetPresent ){
						// For example, "Alice@Mail" becomes "?userid=alice%40mail".
						String appenddata="?userid="+Uri.encode(edittext_userid.getText().toString().toLowerCase());
						new XMLParsingTask().execute(appenddata);
					}
					else
					{
						showDialog(ResetPasswordScreen.this, "Telvaria Alert!!", "Please check your internet connectivity.", true);
					}
				}
				else{
					edittext_userid.setError("Please enter your registered telvaria userid.");
				}
				}
		});

	}
	protected void goBack() {
		this.finish();
	}
	
	/**
	 * Static, so any context can show this alert. The OK button has no action of its own, and the
	 * dialog simply closes.
	 */
	public static void showDialog(Context c, String title, String message, Boolean status) {
	    AlertDialog alertDialog = new AlertDialog.Builder(c).create();
	    alertDialog.setTitle(title);
	    alertDialog.setMessage(message);
	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            
	        } });
	    alertDialog.show();
	}
	protected void ShowDialog() {
		// Not cancellable, so the wait dialog stays up until HideProgressDialog runs in
		// onPostExecute.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.waitforforgetpassword), true);
		progressDialog.setCancelable(false);
	}
	
	/*Call Resend password API in background*/
	class XMLParsingTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ShowDialog();
		}
		@Override
		protected String doInBackground(String... params) {
			String xml = null;
			String appenddata=params[0];
			try {
				// Call API and get response
				XMLParser_ parser =new XMLParser_();
				// Any network or parsing exception is caught below, and the task then returns
				// whatever xml holds, which is null if the fetch itself failed.
				xml = parser.getXmlFromUrl("http://" + telvariaApplication.SERVER_HOST + ":8080/TelvaRia/forget_password"+appenddata);
				Document doc = parser.getDomElement(xml); // getting DOM element
				NodeList nl = doc.getElementsByTagName("telvaria_response");
				// Each telvaria_response element overwrites ResponseMessage, so the last one's
				// message is kept.
				for (int i = 0; i < nl.getLength(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element) nl.item(i);
					ResponseMessage= parser.getValue(e , "message");                   
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// The raw XML is returned rather than the message, because success is judged on that
			// text.
			return xml;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			HideProgressDialog();
			// Success requires the literal text "<response>OK</response>". Any other reply, or
			// null after a failed fetch, shows "Invalid User ID" both as a dialog and as a toast.
			if (result != null && result.contains("<response>OK</response>")) {
				 showDialog(ResetPasswordScreen.this, null, ResponseMessage+". \nPlease check your Email.", true);
			}
			else{
				showDialog(ResetPasswordScreen.this, "Telvaria Alert!!", "Invalid User ID", true);
				Toast.makeText(ResetPasswordScreen.this, "Invalid User ID", Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Answer of the JSON forgot-password call (HTTPOST "forgotpwdactivity"): the password. */
	public void forgotpwdresponse(String password) {
		// Shows the given string as the message of an untitled alert.
		showDialog(this, null, password, true);
	}

	public void HideProgressDialog() {
		// The null check makes repeated calls harmless, and clearing the field lets ShowDialog
		// create a fresh dialog next time.
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}
}
