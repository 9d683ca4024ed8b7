/*
 * Shows the contact list shared through SharedAppData in a fast-scroll list, narrows it as the
 * user types, opens a contact's details on tap, and signs the user out. Each text change starts a
 * ContactSearch_task that matches names off the UI thread. Then, on the UI thread, the task swaps
 * in a new adapter and sets filterList and inSearchMode. onItemClick reads those same two fields
 * to map a tapped position back to the list the adapter is showing. prefProviderWrapper is created
 * in onResume, so the sign-out handler and the logout helpers rely on onResume having run first.
 */
package com.telvaria.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.model.ContactItem;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.contacts.ExampleContactAdapter;
import com.telvaria.utils.contacts.ExampleContactListView;
import com.telvaria.utils.contacts.SharedAppData;
import com.telvaria.widget.ContactItemInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactsFragment extends BaseFragment implements TextWatcher,AdapterView.OnItemClickListener{
	List<ContactItemInterface> contactList;
	private ExampleContactListView listview;
	private EditText searchBox;
	private String searchString;
	/**
	 * Guards the adapter swap in SearchListTask.onPostExecute; no other code takes this lock.
	 */
	private Object searchLock = new Object();
	private PreferencesProviderWrapper   prefProviderWrapper;

	ImageView iv_signout;
	/**
	 * True while the list shows filterList instead of contactList; onItemClick relies on it to
	 * pick the right list for a position.
	 */
	boolean inSearchMode = false;
	private SearchListTask curSearchTask = null;
	/**
	 * Holds the matches for the current query; ContactSearch_task replaces this reference with its
	 * own list rather than adding to it.
	 */
	List<ContactItemInterface> filterList = new ArrayList<ContactItemInterface>();
	private static final String THIS_FILE = "com.telvaria.ContactsFragment";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Installs a process-wide handler for uncaught exceptions on every thread, replacing
		// whatever was set before, each time the view is built.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getActivity()));
		final View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
		// Holds the shared list itself rather than a copy, but the adapter below is attached only
		// if the list already has entries.
		contactList = SharedAppData.contactList;
		listview = (ExampleContactListView) rootView.findViewById(R.id.listview);
		listview.setFastScrollEnabled(true);
		listview.setOnItemClickListener(this);
		iv_signout=(ImageView)rootView.findViewById(R.id.iv_signout);
		iv_signout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Save keep sign in or not
				prefProviderWrapper.setPreferenceBooleanValue("keep_me_logged_in", false);

				logoutapplication();
			}
		});
		// With an empty list no adapter is set, and the list view stays empty until a non-empty
		// query installs a filtered adapter.
		if(contactList.size()>0)
		{
			ExampleContactAdapter adapter = new ExampleContactAdapter(getActivity(),R.layout.contact_list_item,contactList);
			listview.setAdapter(adapter);
		}
		searchBox = (EditText) rootView.findViewById(R.id.input_search_query);
		searchBox.addTextChangedListener(this);
		return rootView;
	}

	
	//Contact list item click listener; opens the contact details
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) 
	{
		// Positions refer to whichever list the current adapter was built from, so the tapped row
		// is looked up in filterList during a search and in contactList otherwise.
		List<ContactItemInterface> searchList = contactList;
		if(inSearchMode)
		{
			searchList = filterList;
			
		}
		

		// A touch-down X between -1 and 45 counts as a tap on the row's left edge. For example, X
		// = 30 shows a toast with the contact's number before opening the details, while X = 200
		// opens them directly.
		float lastTouchX = listview.getScroller().getLastTouchDownEventX();

		if(lastTouchX<45f && lastTouchX>-1f){
			Map<Integer,String> NUMBER_LIST = searchList.get(position).getNumberListForIndex();
			Toast.makeText(getActivity(),"User image is clicked ( "+searchList.get(position).getNumberForIndex()+")", Toast.LENGTH_SHORT).show();
			for(Map.Entry<Integer, String> entry : NUMBER_LIST.entrySet())
			{
			}
			Intent myIntent = new Intent(getActivity(),ContactDetailActivity.class);
			// The cast needs getNumberListForIndex to return a HashMap, which is Serializable and
			// so can go into the intent extra; any other Map type throws ClassCastException here.
			myIntent.putExtra("numberlist", (HashMap<Integer, String>)searchList.get(position).getNumberListForIndex());
			myIntent.putExtra("name", searchList.get(position).getItemForIndex());
			startActivity(myIntent);		
			}
		else
		{
			Map<Integer,String> NUMBER_LIST = searchList.get(position).getNumberListForIndex();
			for(Map.Entry<Integer, String> entry : NUMBER_LIST.entrySet())
			{
			}
			Intent myIntent = new Intent(getActivity(),ContactDetailActivity.class);
			myIntent.putExtra("numberlist", (HashMap<Integer, String>)searchList.get(position).getNumberListForIndex());
			myIntent.putExtra("name", searchList.get(position).getItemForIndex());
			startActivity(myIntent);		
		}
		
	}

	
	
	
//Start of inner class for AsyncTask containing search list and asyntask completion method
private class SearchListTask extends AsyncTask<String,Void,String>
{
    @Override
    protected String doInBackground(String... params) 
    {
	// Unlike ContactSearch_task, this task clears and fills the fragment's own filterList and sets
	// inSearchMode from the background thread.
	filterList.clear();
	String keyword = params[0];
	inSearchMode = (keyword.length() > 0);
	if (inSearchMode) 
	{
	    // it means that user is in searching mode
	    for (ContactItemInterface item : contactList) 
	    {
		// we add the item to filter list
		ContactItem contact = (ContactItem) item;
		if (contact.getFullName().toLowerCase().indexOf(keyword) >-1)
		{
		    filterList.add(item);
		    continue;
		}
	    }
	}
	 return null;
    }
    @Override
    protected void onPostExecute(String result) {
	super.onPostExecute(result);
	synchronized (searchLock) 
	{
	    if(inSearchMode)
	    {
		ExampleContactAdapter adapter = new ExampleContactAdapter(getActivity(),R.layout.contact_list_item,filterList);
		adapter.setInSearchMode(true);
		listview.setInSearchMode(true);
		listview.setAdapter(adapter);
	    } 
	    else 
	    {
		if(contactList.size()>0)
		{
		    ExampleContactAdapter adapter = new ExampleContactAdapter(getActivity(),R.layout.contact_list_item,contactList);
		    adapter.setInSearchMode(false);
		    listview.setAdapter(adapter);
		}
		listview.setInSearchMode(false);
	    }
	}
    }
}
//End of inner class for AsyncTask containing search list and asyntask completion method
    


//Start of Override methods of inteface TextWatcher
@Override
public void beforeTextChanged(CharSequence s, int start, int count,int after) 
{
}
@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
    // The query is lowercased with the default locale, matching the lowercased names compared in
    // the search task; for example, typing "An" searches for "an".
    searchString = searchBox.getText().toString().toLowerCase(Locale.getDefault());
    if((curSearchTask != null)&&(curSearchTask.getStatus() !=AsyncTask.Status.FINISHED)){
	try
	{
	    curSearchTask.cancel(true);
	}
	catch (Exception e)
	{
	    Log.i(THIS_FILE,"Fail to cancel running search task");
	}
    }
    
    // A new task starts on every change, and execute runs AsyncTasks one at a time on the default
    // serial executor. Results are therefore applied in keystroke order, and the last text typed
    // decides what is shown.
    new ContactSearch_task().execute(searchString);
}
private class ContactSearch_task extends AsyncTask<String,Void,String>
{
    // filled off the UI thread; the shown list and mode change only in onPostExecute
    private List<ContactItemInterface> found = new ArrayList<ContactItemInterface>();
    /**
     * Set from the keyword in the background and copied into inSearchMode only when the result is
     * applied.
     */
    private boolean searching;
    @Override
    protected String doInBackground(String... params) 
    {
	String keyword = params[0];
	// An empty keyword leaves found empty and searching false, which makes onPostExecute restore
	// the full list.
	searching = (keyword.length() > 0);
	if (searching) 
	{
	    // it means that user is in searching mode
	    for (ContactItemInterface item : contactList) 
	    {
		// we add the item to filter list
		ContactItem contact = (ContactItem) item;
		// Substring match on the lowercased full name: keyword "an" matches "Daniel" because
		// indexOf returns 1, while "xy" gives -1 and is skipped. Every entry must be a
		// ContactItem, or the cast above throws.
		if (contact.getFullName().toLowerCase().indexOf(keyword) >-1)
		{
		    found.add(item);
		    continue;
		}		
	    }
	}
	 return null;
    }
    @Override
    protected void onPostExecute(String result) {
	super.onPostExecute(result);
	// Publishing the result here, on the UI thread, keeps filterList and inSearchMode in step with
	// the adapter that onItemClick's positions refer to.
	filterList = found;
	inSearchMode = searching;
	if(inSearchMode)
	{
	    ExampleContactAdapter adapter = new ExampleContactAdapter(getActivity(),R.layout.contact_list_item,filterList);
	    adapter.setInSearchMode(true);
	    listview.setInSearchMode(true);
	    listview.setAdapter(adapter);
	} 
	else 
	{
	    // Clearing the search reattaches the full list only when it has entries; otherwise the
	    // previous adapter remains.
	    if(contactList.size()>0)
	    {
		ExampleContactAdapter adapter = new ExampleContactAdapter(getActivity(),R.layout.contact_list_item,contactList);
		adapter.setInSearchMode(false);
		listview.setAdapter(adapter);
	    }
	    listview.setInSearchMode(false);
	}
    }
}
@Override
public void afterTextChanged(Editable s) 
{
    
    // Cancels any unfinished SearchListTask before a fresh one is created.
    if((curSearchTask != null)&&(curSearchTask.getStatus() !=AsyncTask.Status.FINISHED))
    {
	try{
	    curSearchTask.cancel(true);
	}
	catch (Exception e) 
	{
	    Log.i(THIS_FILE,"Fail to cancel running search task");
	}
    }
    curSearchTask = new SearchListTask();
}
//End of Override methods of inteface TextWatcher
	
@Override
public void onResume() {
	super.onResume();
	// A new wrapper is built on each resume, and this is the only place prefProviderWrapper is
	// assigned, so the sign-out paths depend on it.
	prefProviderWrapper=new PreferencesProviderWrapper(getActivity());
	Boolean val=prefProviderWrapper.getPreferenceBooleanValue(SipManager.FROM_CONTACT_DETAIL_ACTIVITY,false);
	// The flag left by the contact detail screen is used once: the host switches to tab 0 and the
	// flag is reset, so later resumes don't switch tabs again.
	if(val){
	    mActivity.setCurrentTab(0);
	    prefProviderWrapper.setPreferenceBooleanValue(SipManager.FROM_CONTACT_DETAIL_ACTIVITY,false);
	}
}
/**
 * Marks the user as not staying signed in, then wipes the stored account and returns to SipHome
 * through Disconnetformserver.
 */
public void logoutapplication() {
    
	//set value for signing into application
	prefProviderWrapper.setPreferenceBooleanValue("keep_me_logged_in", false);
		Disconnetformserver();
}
//clears the stored account and restarts at the home screen
private void Disconnetformserver() {
	boolean futureActiveForIncoming =false;

	//sip account details are not kept 
	prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL, "default");
	prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL, "default");
	prefProviderWrapper.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL, "default");

	prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);

	//reset all the flags od account status
	prefProviderWrapper.setPreferenceBooleanValue("hasTriedOnceActivateAcc", false);
	

	// Both branches end in disconnect(true); the incoming-network check only decides whether
	// has_been_quit is written a second time.
	boolean currentlyActiveForIncoming = prefProviderWrapper.isValidConnectionForIncoming();
	if( prefProviderWrapper.getAllIncomingNetworks().size() > 0 ) {
	futureActiveForIncoming = true;
	}

	if( !currentlyActiveForIncoming  &&  !futureActiveForIncoming) {
	disconnect(true);
	}else{
	prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
	disconnect(true);
	}
	

}

/**
 * Does nothing unless quit is true. The intent naming SipHome is first broadcast, then the current
 * activity is finished and SipHome is started from it.
 */
private void disconnect(boolean quit){
	if(quit) {

	Intent myIntent=new Intent(getActivity(),SipHome.class);
	getActivity().sendBroadcast(myIntent);

	getActivity().finish();
	getActivity().startActivity(myIntent);
	}
}

    
}
