/*
 * Shows a fixed feed URL in a full-screen WebView, with back and logo taps closing the screen. The
 * page is loaded only if the connection check in onCreate succeeds, and it is not retried later. A
 * WebViewClient shows one shared progress dialog while a page loads, dismisses it when loading
 * finishes, and sends a failed page back to the feed.
 */
package org.telvaria.activities_and_fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.models.ConnectionDetector;

public class NewsFeedsScreen extends Activity{
	
	ImageView applogo;
	ImageView backbtn;
	WebView webview;
	/**
	 * Created lazily on the first page start and reused for every later load.
	 */
	ProgressDialog pd = null;
	
	public ConnectionDetector connectiondetector;
	private Boolean isInternetPresent = false;
	String url="http://feeds.bbci.co.uk/news/rss.xml";
	
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));// custom exception
		setContentView(R.layout.xml_new_feeds_screen);
		initializeAllControls();
		setActionForAllComponents();
		
		// JavaScript is enabled for the loaded page; SINGLE_COLUMN reflows content to the screen
		// width.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		connectiondetector = new ConnectionDetector(getApplicationContext());
		isInternetPresent = connectiondetector.isConnectingToInternet();
		  
		// With no connection the WebView stays empty and no message is shown.
		if(isInternetPresent)
		{
			webview.loadUrl(url);
		}
		webview.setWebViewClient(new WebViewClient()
			
			{
				
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					
					super.onPageStarted(view, url, favicon);
					 // One dialog serves every page start, so onPageFinished dismisses it even
					 // after a redirect started the page again.
					 if (pd == null)
						 pd = new ProgressDialog(NewsFeedsScreen.this);
					 pd.setMessage("Please wait...");
					 pd.show();
					
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					
					// url here is the feed field: a failed page goes back to the feed, but a
					// failed feed is not reloaded, so a lasting failure does not loop.
					if (!url.equals(failingUrl))
						webview.loadUrl(url);
					Toast.makeText(NewsFeedsScreen.this, "May be technical issue occurs", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Runs after onPageStarted for the same load, which has created and shown pd.
					pd.dismiss();
				}
			
			
			
			}
		
		);
		
		
	}
	
	private void initializeAllControls(){
		
		applogo=(ImageView)findViewById(R.id.applogo);
		backbtn=(ImageView)findViewById(R.id.backbtn);
		webview=(WebView)findViewById(R.id.webview);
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
	protected void goBack() {
		
		finish();
		
	} 

}
