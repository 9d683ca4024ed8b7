/*
 * Shows stored call-history records in a list, where a tap hands the number to the first tab, a
 * long press deletes a record after confirmation, and the signed-out image logs the user out.
 * onCreateView opens the Database and wires the logout image. onResume reloads every record,
 * creates the preferences wrapper and builds a new HistoryAdapter, so the click handlers depend on
 * onResume having run first. The adapter turns each record's number into a contact name through
 * SharedAppData.contactList. Logout overwrites the stored login values in preferences and restarts
 * SipHome.
 */
package com.telvaria.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.SipManager;
import com.telvaria.data.ContactRecord;
import com.telvaria.data.Database;
import com.telvaria.data.HistoryRecord;
import com.telvaria.model.ContactItem;
import com.telvaria.utils.PreferencesProviderWrapper;
import com.telvaria.utils.contacts.SharedAppData;
import com.telvaria.widget.ContactItemInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends BaseFragment {
	protected Database mDatabase;
	ListView listView;
	
	ArrayList<HistoryRecord> historyList;
	public static TabHost mTabHost;
	private static final int RECENT_STORE_PERIOD = 604800000;
	private PreferencesProviderWrapper prefProviderWrapper;
	protected ContactRecord mrecord;
	/**
	 * Written by HistoryAdapter.getView for each row, so these values are shared by all rows and
	 * carry over from one row to the next.
	 */
	String newdatestr;
	Date date = null;
	HistoryAdapter dataAdapter;
	ImageView signedout;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// Replaces the default uncaught-exception handler for every thread in the process, and
		// does so again each time the view is recreated.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getActivity()));
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		mDatabase = new Database(getActivity());
		listView = (ListView) rootView.findViewById(R.id.list_history);
		  signedout=(ImageView)rootView.findViewById(R.id.signedout);
		  signedout.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {	
		        		prefProviderWrapper.setPreferenceBooleanValue("keep_me_logged_in",false);
		        			// The full sign-out also clears the same flag before it overwrites the
		        			// stored login values.
		        			logoutapplication();
		        		
		        }
		    });

		 return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		 // Reloading on every resume means the list is rebuilt from the database each time the
		 // fragment becomes visible.
		 historyList = mDatabase.getAllContacts();	
		 prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		 displayHistoryList();
	}
	
	/**
	 * Matches by substring, so "123" matches a stored "+44123456", and returns that contact's item
	 * text or, if no number matches, the given number unchanged.
	 */
	public String GetContactName(String number){
		String contactname=number;
		List<ContactItemInterface> contactList = SharedAppData.contactList;
		// Stops at the first contact having a number that contains the given one
		outer:
		for (int j = 0; j < SharedAppData.contactList.size(); j++) {
			Map<Integer,String> NUMBER_LIST=SharedAppData.contactList.get(j).getNumberListForIndex();
			 for(Map.Entry<Integer, String> entry : NUMBER_LIST.entrySet()){
				 if(entry.getValue().contains(number)){
					 contactname=SharedAppData.contactList.get(j).getItemForIndex() ;
					 // The label exits both loops at once, so later contacts are never checked.
					 break outer;
				 }
				
			 }

		 }
		return contactname;
	}
     
    private void displayHistoryList()
    {
    	dataAdapter=new HistoryAdapter(getActivity(),
				R.layout.history_list_item, historyList  ); 
		listView.setAdapter(dataAdapter);
    	  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

              @Override
              public void onItemClick(AdapterView parent, View view,int position, long id) {    			  
              HistoryRecord  historyRecord = (HistoryRecord)parent.getItemAtPosition(position);

            // Keeps only the part before the first "@", so "1001@host" becomes "1001"; a number
            // without "@" is kept whole.
            String[] parts = historyRecord.getPhoneNumber().split("@");
            	  prefProviderWrapper.setPreferenceStringValue(SipManager.CALL_HISTORY_NUMBER_TO_CALL,parts[0]);
            	  mActivity.setCurrentTab(0);

            	  
            	}
  
          }); 
    	  
    	  
           listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

               @Override
               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                   AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
                   alt_bld.setTitle("Recent Call");
                   alt_bld.setMessage("Are you sure want to Delete it ?");             
                   alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
                   // The dialog can then only be closed with YES or NO, not with the back key or
                   // an outside touch.
                   alt_bld.setCancelable(false);
                   alt_bld.setNegativeButton("NO",new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.cancel();
                               }
                   });
                   alt_bld.setPositiveButton("YES",new DialogInterface.OnClickListener() { 
                		  public void onClick(DialogInterface dialog, int id){ 
                			  // The position captured at the long press is used against the
                			  // fragment's list, which is in the same order as the adapter's rows.
                			  HistoryRecord record=historyList.get(position);
                          	  mDatabase.deleteContact(record);
                        
                               // The adapter keeps its own copy of the records, so after a delete
                               // the list is re-read and a new adapter is set instead of removing
                               // the item in place.
                               historyList  = mDatabase.getAllContacts();
                            	dataAdapter=new HistoryAdapter(getActivity(),
                        				R.layout.history_list_item, historyList ); 
                        		listView.setAdapter(dataAdapter);
                			            	  }
                       });
                   AlertDialog alert = alt_bld.create();
                   // Any exception from show() is swallowed, and the long press is still reported
                   // as handled.
                   try {
                       alert.show();
                   } catch (Exception e) {
                   }
                   // Returning true consumes the long press, so no item click fires after it.
                   return true;
               }
         });
    }
     
     
    /**
     * Fills each row with a contact name, a short date, an hh:mm:ss duration and a call-type icon.
     * getView reads the records from a copy taken at construction.
     */
    public class HistoryAdapter extends ArrayAdapter<HistoryRecord> {
        private Context context;
        private ArrayList<HistoryRecord> historylist;
         
        public HistoryAdapter(Context context, int textViewResourceId,ArrayList<HistoryRecord> historylist) {
            super(context, textViewResourceId, historylist);
            this.context = context;
            this.historylist = new ArrayList<HistoryRecord>();
            this.historylist.addAll(historylist);
        }
        
		/**
		 * Matches only an exact number, unlike GetContactName, and casts every list entry to
		 * ContactItem, so any other implementation in the list throws ClassCastException.
		 */
		private String getContactName(String phoneNumber) {
	        for (int i =0; i < SharedAppData.contactList.size(); i++) {
         	   ContactItemInterface item = SharedAppData.contactList.get(i);
        		ContactItem contactItem=(ContactItem)item;
        		if(contactItem.getNumber().equals(phoneNumber)){
            		phoneNumber = contactItem.getFullName();
            		break;
        		}
        	}
            return phoneNumber;
		}
         
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
             
            ViewHolder holder;
             
             
            // Inflates the row and looks up its subviews only when no recycled view is given; a
            // recycled view supplies its cached holder through its tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.history_list_item, null);
                
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.imageview_calltype = (ImageView)convertView.findViewById(R.id.imageView_calltype);
                holder.date = (TextView)convertView.findViewById(R.id.date);
                holder.callduration = (TextView)convertView.findViewById(R.id.callduration);
                convertView.setTag(holder);
            } 
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            SimpleDateFormat oldformat = new SimpleDateFormat("dd/MM/yyyy");
            HistoryRecord item = historylist.get(position);
             // The domain is stripped before lookup, because contact numbers are compared without
             // it.
             String num = getContactName(item.getPhoneNumber().split("@")[0]);
            holder.name.setText(num);
            
            String getDate=item.get_date();
    		SimpleDateFormat formt= new SimpleDateFormat("dd/MM/yyyy");

    		try {  
    			  try {
					// Stored dates use day/month/year; if parsing fails, the date left by an
					// earlier row is shown instead.
					date= formt.parse(getDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
    			} catch (android.net.ParseException e) {
    				e.printStackTrace();
    			}
    		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yy"); 
    		String formattedDate = sdf.format(date).trim(); 
    		// Drop the year part, keeping day and month
    		int lastindex = formattedDate.lastIndexOf("/");
    			if(lastindex != -1){
    				newdatestr = formattedDate.substring(0,lastindex);
    			}
    		holder.date.setText(newdatestr.replace("/", "-"));

            SimpleDateFormat sdf2 =  new SimpleDateFormat( "dd MMM");
    		String dur = formatDuration(item.get_duration());
    		holder.callduration.setText(dur);
    		
    		// Call types other than these three leave whatever icon the recycled view already
    		// showed.
    		switch(item.get_callType())
    		{
    		case CallLog.Calls.INCOMING_TYPE:
    			holder.imageview_calltype.setImageResource(R.drawable.ic_call_incoming_holo_dark); 
    			break;
    			
    		case CallLog.Calls.OUTGOING_TYPE:
    			holder.imageview_calltype.setImageResource(R.drawable.ic_outgoingcall); 
    			break;
    		
    		case CallLog.Calls.MISSED_TYPE:
    			holder.imageview_calltype.setImageResource(R.drawable.ic_call_missed_holo_dark);
    			break;
    		}
    	 // INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift while
    	 // history is editable.
    	 if(SharedAppData.isHistoryEditable){
    		   holder.imageview_calltype.setVisibility(View.INVISIBLE);
    	   }
    	   else{
    		   holder.imageview_calltype.setVisibility(View.VISIBLE);
    	   }
            return convertView;
             
        }
		/**
		 * Treats the duration as seconds: 3725 gives 1 hour, remainder 125 gives 2 minutes and 5
		 * seconds, so "01:02:05"; hours of 100 or more print all their digits.
		 */
		private String formatDuration(long duration) {
			int hr= (int) (duration / 3600);
	        int rem = (int) (duration % 3600);
	        int mn = rem / 60;
	        int sec = rem % 60;
	        String hrStr = (hr < 10 ? "0" : "")+hr;
	        String mnStr = (mn < 10 ? "0" : "")+mn;
	        String secStr = (sec < 10 ? "0" : "")+sec;
	        return hrStr+":"+mnStr+":"+secStr;
		}
        /**
         * Caches the row's subviews so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
        	ImageView arrow;
            TextView name,date,callduration;
            CheckBox checkbox;
            ImageView imageview_calltype;
        }
 
    }
	
	public void logoutapplication(){
		   prefProviderWrapper.setPreferenceBooleanValue("keep_me_logged_in",false);
          Disconnetformserver();	
	}

	/**
	 * Overwrites the saved username, password and account number with "default", marks the app as
	 * quit and resets the activation-attempt flag.
	 */
	private void Disconnetformserver(){
		
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_USERNAME_VAL,"default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.LOGIN_PASSWORD_VAL,"default");
		prefProviderWrapper.setPreferenceStringValue(SipManager.ACCOUNT_NUMBER_VAL,"default");
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
		prefProviderWrapper.setPreferenceBooleanValue("hasTriedOnceActivateAcc",false);
	     boolean currentlyActiveForIncoming = prefProviderWrapper.isValidConnectionForIncoming();
	     boolean futureActiveForIncoming = (prefProviderWrapper.getAllIncomingNetworks().size() > 0);	

		// Both branches end in disconnect(true), so logout always reaches the SipHome restart.
		if(!currentlyActiveForIncoming && !futureActiveForIncoming) {
	        // Do the quit
	        disconnect(true);
	
		}
		else{
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
		disconnect(true);	
		}			
    }
    /**
     * With quit true, broadcasts an intent aimed at SipHome, finishes the host activity and then
     * starts SipHome; with false it does nothing.
     */
    private void disconnect(boolean quit) {
    		if(quit){
    			Intent myIntent =  new Intent(getActivity(), SipHome.class);
    			getActivity().sendBroadcast(myIntent);
   				getActivity().finish();
    			getActivity().startActivity(myIntent);
    		}
    }
	
	}
