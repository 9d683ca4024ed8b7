/*
 * Shows a screen of rows and icons that each open a fixed web address in an external viewer, plus
 * two controls that sign the user out. onCreateView inflates the layout and registers the fragment
 * itself as click listener on every row and icon, so onClick picks the action by view id. The
 * separate signout image has its own listener, and both sign-out paths reach logoutapplication.
 * That method clears stored login values through the shared PreferencesProviderWrapper, then
 * finishes the host activity and relaunches SipHome.
 */
package com.telvaria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.utils.PreferencesProviderWrapper;

public class ConnectFragment extends Fragment implements View.OnClickListener {
	ImageView iv_facebook, iv_instagram, iv_twitter, iv_googleplus;

	LinearLayout ll_connectsupport, ll_learnmore, ll_termsofservice, ll_connectsocially, ll_signout;

	/**
	 * Created in onCreateView, so logoutapplication and the helpers it calls rely on the view
	 * having been built first.
	 */
	PreferencesProviderWrapper prefProviderWrapper;

	ImageView signout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		prefProviderWrapper = new PreferencesProviderWrapper( getActivity() );

		// Replaces the process-wide default uncaught-exception handler each time the view is
		// created, not just for this fragment.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler( getActivity() ));

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View rootView = inflater.inflate(R.layout.connect, container, false);


		// This image gets an anonymous listener rather than this, so onClick needs no case for its
		// id.
		signout = (ImageView) rootView.findViewById(R.id.signout);
		signout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logoutapplication();
			}
		});

		ll_signout = (LinearLayout) rootView.findViewById(R.id.ll_signout);
		ll_signout.setOnClickListener(this);
		ll_connectsupport = (LinearLayout) rootView.findViewById(R.id.ll_connectsupport);
		ll_connectsupport.setOnClickListener(this);
		ll_learnmore = (LinearLayout) rootView.findViewById(R.id.ll_learnmore);
		ll_learnmore.setOnClickListener(this);
		ll_termsofservice = (LinearLayout) rootView.findViewById(R.id.ll_termsofservice);
		ll_termsofservice.setOnClickListener(this);
		ll_connectsocially = (LinearLayout) rootView.findViewById(R.id.ll_connectsocially);
		ll_connectsocially.setOnClickListener(this);
		
		// connectsocially buttons
		iv_facebook = (ImageView) rootView.findViewById(R.id.iv_facebook);
		iv_facebook.setOnClickListener(this);

		iv_instagram = (ImageView) rootView.findViewById(R.id.iv_instagram);
		iv_instagram.setOnClickListener(this);

		iv_twitter = (ImageView) rootView.findViewById(R.id.iv_twitter);
		iv_twitter.setOnClickListener(this);

		iv_googleplus = (ImageView) rootView.findViewById(R.id.iv_googleplus);
		iv_googleplus.setOnClickListener(this);

		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent_connectsupport, intent_learnmore, intent_termsofservice, intent_connectsocially, intent_facebook, intent_instagram, intent_twitter, intent_googleplus;

		// Any view id without a case falls to default and nothing happens.
		switch (v.getId()) {
		case R.id.ll_connectsupport:

			// Each link case builds an ACTION_VIEW intent for a constant address and lets the
			// system choose which app opens it.
			intent_connectsupport = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.sampleapp.example/support/"));
			startActivity(intent_connectsupport);
			break;

		case R.id.ll_learnmore:
			intent_learnmore = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.sampleapp.example/"));
			startActivity(intent_learnmore);
			break;

		case R.id.ll_termsofservice:
			intent_termsofservice = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.sampleapp.example/terms-of-service/"));
			startActivity(intent_termsofservice);
			break;

		case R.id.ll_connectsocially:
			intent_connectsocially = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.sampleapp.example/contact/"));
			startActivity(intent_connectsocially);
			break;

		case R.id.iv_facebook:
			intent_facebook = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/sampleapp"));
			startActivity(intent_facebook);
			break;

		case R.id.iv_twitter:
			intent_twitter = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://twitter.com/sampleapp"));
			startActivity(intent_twitter);
			break;

		case R.id.iv_googleplus:
			intent_googleplus = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://plus.google.com/+sampleapp"));
			startActivity(intent_googleplus);
			break;

		case R.id.iv_instagram:
			intent_instagram = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://instagram.com/sampleapp/"));
			startActivity(intent_instagram);
			break;

		// The sign-out row follows the same path as the signout image.
		case R.id.ll_signout:
			logoutapplication();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears keep_me_logged_in first, then Disconnetformserver wipes stored credentials and
	 * restarts the home screen.
	 */
	public void logoutapplication() {
		
		prefProviderWrapper.setPreferenceBooleanValue("keep_me_logged_in", false);

		Disconnetformserver();


    }
	
	/**
	 * Credentials are overwritten with the placeholder string default rather than removed, so
	 * later reads find that value instead of a missing key.
	 */
	private void Disconnetformserver() {
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, "default");
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
		prefProviderWrapper.setPreferenceBooleanValue("hasTriedOnceActivateAcc", false);

		// Whichever branch runs below, the method ends by calling disconnect(true).
		boolean currentlyActiveForIncoming = prefProviderWrapper.isValidConnectionForIncoming();
		boolean futureActiveForIncoming = false;
		if (prefProviderWrapper.getAllIncomingNetworks().size() > 0) {
			futureActiveForIncoming = true;
		}
		if (!currentlyActiveForIncoming && !futureActiveForIncoming) {
			disconnect(true);
		}else
		{
			prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
			disconnect(true);
		}
	}
 
	/**
	 * With quit true, it broadcasts an intent aimed at SipHome, finishes the host activity and
	 * then starts SipHome with that same intent; with false it does nothing. It calls getActivity,
	 * so the fragment must still be attached.
	 */
	private void disconnect(boolean quit) {
		if (quit) {
			Intent myIntent = new Intent(getActivity(), SipHome.class);
			getActivity().sendBroadcast(myIntent);
			getActivity().finish();
			startActivity(myIntent);
		}
	}

}
