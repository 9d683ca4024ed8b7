/*
 * Lets the user pick a number during a call from the contact list shared through SharedAppData.
 * Picking a row stores that contact's number in preferences and finishes with RESULT_OK. Tapping
 * the surrounding layout finishes with RESULT_CANCELED and leaves the preference as it was.
 */
package com.telvaria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.contacts.ExampleContactAdapter;
import com.telvaria.utils.contacts.ExampleContactListView;
import com.telvaria.utils.contacts.SharedAppData;
import com.telvaria.widget.ContactItemInterface;

import java.util.List;

public class ActiveCallActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private ExampleContactListView listview;
	LinearLayout activecalllayout;
	List<ContactItemInterface> contactList;
	private PreferencesProviderWrapper prefProviderWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activecall);
		// This is the same list object as SharedAppData.contactList; onItemClick indexes into it
		// by position, so positions match the adapter rows only while that list is unchanged.
		contactList = SharedAppData.contactList;
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		
		listview = (ExampleContactListView) findViewById(R.id.listview_incalllcard_activecall);
		listview.setFastScrollEnabled(true);

		listview.setOnItemClickListener(this);
		
		// With an empty list no adapter is set, and the list view stays blank.
		if (contactList.size() > 0) {
			ExampleContactAdapter adapter = new ExampleContactAdapter(
					getApplicationContext(), R.layout.contact_list_item,
					contactList);
			listview.setAdapter(adapter);
		}
		
		activecalllayout=(LinearLayout)findViewById(R.id.activecalllayout);
		
		activecalllayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				
			}
		});
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// hand the contact's main number to the dialler and close
		prefProviderWrapper.setPreferenceStringValue(SipManager.CALL_HISTORY_NUMBER_TO_CALL,
				contactList.get(position).getNumberForIndex());
		// The result Intent carries no data, so the caller must read the number back from the
		// CALL_HISTORY_NUMBER_TO_CALL preference.
		setResult(Activity.RESULT_OK);
		finish();
	}


}
