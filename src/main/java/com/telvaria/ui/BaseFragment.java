/*
 * Gives each tab fragment its host as a SipHome, set in onAttach; attaching to any other activity
 * throws ClassCastException.
 */
package com.telvaria.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A tab of SipHome.
 */
public class BaseFragment extends Fragment {
	protected SipHome mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (SipHome) activity;
	}
}
