/*
 * Shows the call log kept in the app's own database as a list, with a switch between all calls and
 * missed calls only, and an edit mode for deleting entries. onResume binds to the SIP service and
 * calls Setlist. Setlist reloads the shared field temp from DBAdapter, filters it when the
 * missed-only flag is set, and gives it to a new AllCallsAdapter. The inner adapter builds each
 * row, turns the stored name or SIP address into a readable name, and wires row buttons that open
 * HistoryInfo or delete a log by id and then reload. placeCall picks an active SIP account from
 * the accounts provider and asks the bound service, or a call handler plugin, to dial.
 */
package org.telvaria.activities_and_fragments;

import org.telvaria.androidclient.telvariaApplication;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.mobilinkui.generics.ExceptionHandler;
import com.telvaria.R;
import com.telvaria.api.ISipService;
import com.telvaria.api.SipProfile;
import com.telvaria.db.DBAdapter;
import com.telvaria.ui.SipHome;
import com.telvaria.utils.CallHandlerPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.telvaria.androidclient.util.Utils;

/**
 * Header buttons (edit, ok, deleteAll, allCalls, missedCalls) are routed to this activity's
 * onClick; the logo and back arrow get their own listeners in setActionForAllComponents.
 */
public class CallHistoryActivity extends Activity implements View.OnClickListener{

	String nametext;
	private static final String THIS_FILE = null;
	/**
	 * Columns requested from SipProfile.ACCOUNT_URI in placeCall; each matching row is turned into
	 * a SipProfile from this projection.
	 */
	private static final String[] ACC_PROJECTION = new String[] {
			"id", "display_name",
			"wizard" };
	ProgressDialog pdialog;
	public Context context;
	ListView all_calls;
	DBAdapter db;
	float cost = 0;
	double roundcost = 0;

	String call_time = "00:00:00";
	Typeface font, fontbold;
	private ISipService service;
	/**
	 * The list the screen currently shows. Setlist, the missed-call filter and deleteAllCallLogs
	 * each replace it whole, and getView indexes it by row position, so it has to stay in step
	 * with the list the current adapter was built from.
	 */
	List<LogsGetterSetter> temp;
	String new_balance = "00.00";
	AllCallsAdapter adapter;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	/**
	 * First visible row, saved before a reload and restored by Setlist so the list keeps its
	 * scroll position.
	 */
	int listposition;
	ImageView applogo;
	String call_type;
	ImageButton delete_log;
	String BalanceAmount;
	/**
	 * True while edit mode is on; getView reads it to show each row's delete button instead of its
	 * info button.
	 */
	Boolean delete = false;
	/**
	 * Static, so it is shared by every instance; set by the "Delete multiple logs" choice, and
	 * while it is set a back press clears it instead of leaving.
	 */
	public static Boolean isdeleteenbale = false;
	ImageButton info;
	private boolean isEditMode;
	private TextView edit;
	private TextView ok;
	private TextView deleteAll;
	private TextView allCalls;
	private TextView missedCalls;
	private boolean onlyDisplayMissedCalls;
	ImageView backbtn;

	/**
	 * Recreated empty on every onCreate; being static, all instances see the latest map.
	 */
	public static HashMap<String, ArrayList<String>> contactDetailsArray;
	private TextView noCallHistory;

	private TextView noMissedCallHistory;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Replaces the default handler for uncaught exceptions on every thread of the process, not
		// only on this screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.history_simple);
		// Both calls need the views from setContentView; initializeAllControls must run first
		// because setActionForAllComponents attaches listeners to the views it looks up.
		this.initializeAllControls();
		this.setActionForAllComponents();
		db = new DBAdapter(CallHistoryActivity.this);
		context = this;
		font = Typeface.createFromAsset(this.getAssets(),
				"fonts/roundedmedium.otf");
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(CallHistoryActivity.this);
		editor = sharedPreferences.edit();
		Utils.readcontact(this);
		Utils.readservercontact(this);
		pdialog = new ProgressDialog(context);
		pdialog.setMessage("loading call logs...");
		pdialog.setCancelable(false);
		all_calls = (ListView) findViewById(R.id.historyList);
		contactDetailsArray = new HashMap<String, ArrayList<String>>();
		
		noCallHistory = (TextView)findViewById(R.id.noCallHistory);
		noMissedCallHistory = (TextView)findViewById(R.id.noMissedCallHistory);
		
		deleteAll = (TextView)findViewById(R.id.deleteAll);
		deleteAll.setOnClickListener(this);
		// INVISIBLE keeps the button's layout space; showDeleteAllButton only acts when the button
		// is not already VISIBLE.
		deleteAll.setVisibility(View.INVISIBLE);
		
		allCalls = (TextView)findViewById(R.id.allCalls);
		allCalls.setOnClickListener(this);
		
		missedCalls = (TextView)findViewById(R.id.missedCalls);
		missedCalls.setOnClickListener(this);
		// A disabled tab marks the active mode; onClick flips both tabs so the active one can't be
		// pressed again.
		allCalls.setEnabled(false);
		
		onlyDisplayMissedCalls = false;
		edit = (TextView)findViewById(R.id.edit);
		edit.setOnClickListener(this);
		ok = (TextView)findViewById(R.id.ok);
		ok.setOnClickListener(this);
		ok.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only in missed-only mode: copies the MISSED_TYPE entries into a new list, makes it temp and
	 * installs a fresh adapter on it; otherwise nothing changes. Example: incoming, missed,
	 * outgoing, missed becomes a list of the two missed entries.
	 */
	private void removeNotMissedCallsFrotemp() {
		if (onlyDisplayMissedCalls)
		{
			List<LogsGetterSetter> missedCalls = new ArrayList<LogsGetterSetter>();
			for (LogsGetterSetter logsGetterSetter : temp) {
				if (logsGetterSetter.getType() == CallLog.Calls.MISSED_TYPE)
					missedCalls.add(logsGetterSetter);
			}
			
			temp = missedCalls;
			// A new adapter is needed because the old one holds the list from before the filter.
			adapter = new AllCallsAdapter(temp, this);
			all_calls.setAdapter(adapter);
		}
	}

	//returns true if history list is empty
	private boolean hideHistoryListAndDisplayMessageIfEmpty() {
		boolean isEmpty = false;
		// Filtering first means emptiness is judged on what will be shown: in missed mode a log of
		// only outgoing calls counts as empty and shows the no-missed-calls message.
		removeNotMissedCallsFrotemp();
		if (temp.isEmpty())
		{
			if(onlyDisplayMissedCalls)
			{
				noMissedCallHistory.setVisibility(View.VISIBLE);
			}
			else
			{
				noCallHistory.setVisibility(View.VISIBLE);
			}
			all_calls.setVisibility(View.GONE);
			isEmpty = true;
		}
		else
		{
			// Both messages are hidden, so whichever one was showing from the other mode is
			// cleared too.
			noCallHistory.setVisibility(View.GONE);
			noMissedCallHistory.setVisibility(View.GONE);
			all_calls.setVisibility(View.VISIBLE);
		}
		return isEmpty;
	}

	@Override
	public void onClick(View v) {
		// Every case falls through to the empty check after the switch, which also applies the
		// missed-call filter to temp.
		switch (v.getId())
		{
		case R.id.allCalls:{
			allCalls.setEnabled(false);
			missedCalls.setEnabled(true);
			onlyDisplayMissedCalls = false;
			// Reloads from the database, because after a missed-only pass temp no longer holds the
			// other call types.
			Setlist();
			break;
		}
		case R.id.missedCalls:{
			allCalls.setEnabled(true);
			missedCalls.setEnabled(false);
			// No reload here; the call after the switch filters the current temp down to missed
			// calls.
			onlyDisplayMissedCalls = true;
			break;
		}
		case R.id.ok:
			edit.setVisibility(View.VISIBLE);
			ok.setVisibility(View.GONE);
			hideDeleteAllButton();
			isEditMode = false;
			delete = false;
			// Redraws the rows so they switch back from the delete button to the info button now
			// that delete is false.
			adapter.notifyDataSetChanged();
			break;
		case R.id.edit:
			edit.setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);
			// showDeleteAllButton also sets delete to true and, when the button was hidden,
			// redraws the rows.
			showDeleteAllButton();
			isEditMode = true;
			break;
		case R.id.deleteAll:
			// temp becomes empty, so the check after the switch hides the list and shows the empty
			// message.
			deleteAllCallLogs();
			break;
		case R.id.applogo:
		case R.id.backbtn:
			this.finish();
		}
		// Runs after every button, so the filter and the list or message visibility are always
		// refreshed.
		hideHistoryListAndDisplayMessageIfEmpty();
	}
	
	/**
	 * Clears the in-memory list and removes every stored log through a fresh DBAdapter; the
	 * current adapter still points at the old list until the next Setlist.
	 */
	private void deleteAllCallLogs() {
		temp = new ArrayList<LogsGetterSetter>();
		DBAdapter database = new DBAdapter(this);
		database.deleteAllLogs();
	}

	/**
	 * Acts only while the button is visible. With animation on, it becomes INVISIBLE in
	 * onAnimationEnd, so it stays on screen while sliding out.
	 */
	private void hideDeleteAllButton() {
		if ( deleteAll != null && deleteAll.getVisibility() == View.VISIBLE) {
			if(isAnimationDisabled()) {
				deleteAll.setVisibility(View.INVISIBLE);
			} else {
				Animation slideOutRightToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_right_to_left);
				slideOutRightToLeft.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						deleteAll.setVisibility(View.INVISIBLE);
						// The listener removes itself once the animation ends.
						animation.setAnimationListener(null);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				deleteAll.startAnimation(slideOutRightToLeft);
			}
		}
	}

	private void showDeleteAllButton() {
		// delete is set even if the button is already visible, but the rows are redrawn only when
		// it was hidden.
		delete = true;
		if ( deleteAll != null && deleteAll.getVisibility() != View.VISIBLE) {
			if(isAnimationDisabled()) {
				// info holds the info button of whichever row getView built last, because getView
				// reassigns it for every row.
				info.setVisibility(View.INVISIBLE);
				deleteAll.setVisibility(View.VISIBLE);				
			} else {
				Animation slideInLeftToRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_to_right);
				slideInLeftToRight.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						deleteAll.setVisibility(View.VISIBLE);
						animation.setAnimationListener(null);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				deleteAll.startAnimation(slideInLeftToRight);
			}
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Reads the private flag declared below; when true the delete-all button appears and
	 * disappears at once instead of sliding.
	 */
	public boolean isAnimationDisabled() {
		return isAnimationDisabled;
	}
	
	/**
	 * Adapter over the list passed to its constructor. super gets resource 0 because getView
	 * inflates its own layout, and getCount and getItem read mListe1 rather than ArrayAdapter's
	 * internal storage.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public class AllCallsAdapter extends ArrayAdapter<LogsGetterSetter> {

		private List<LogsGetterSetter> mListe;
		private List<LogsGetterSetter> mListe1;
		private LayoutInflater inflater;
		String displayname;
		String checkNameOfView;
		Activity activity;
		/**
		 * Shadows the activity's temp. getView takes number, name, date and id from this item, but
		 * call type and the info screen extras from CallHistoryActivity.this.temp, so both lists
		 * must match position for position.
		 */
		LogsGetterSetter temp;

		public AllCallsAdapter(List<LogsGetterSetter> temp ,CallHistoryActivity recentcallFragement) {

			super(recentcallFragement, 0);
			inflater = LayoutInflater.from(recentcallFragement);
			mListe1 = temp;
			activity = recentcallFragement;
			
		}

		public class ViewHolder {
			ImageView image;
			TextView text;

		}

		@Override
		public int getCount() {
			return mListe1.size();

		}

		@Override
		public LogsGetterSetter getItem(int position) {
			return mListe1.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			temp = getItem(position);
			String s = temp.getNumber();
			// Keeps the user part of a SIP address: the text after the first ":" and before the
			// first "@". Example: "sip:12345@host" gives "12345". A number without ":" throws
			// here.
			s = s.split(":")[1].split("@")[0];
			

			// A stored name that is itself a SIP address is replaced by the phone contact name
			// looked up by the extracted number.
			if(CallHistoryActivity.this.temp.get(position).getName().contains("sip:")) { 
				nametext = Utils.getContactNameUsingMobileNumber(s, CallHistoryActivity.this);
			} else { 
				nametext = temp.getName();
			}
			try {
				// An empty name falls back to Utils.contactExists; any exception is only printed
				// and the current name is kept.
				if(TextUtils.isEmpty(nametext)) {
					nametext = Utils.contactExists(activity,s);
				}else{
					nametext = nametext;
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			 
			try {
				// URLDecoder also turns "+" into a space. The replacements that follow run on the
				// decoded text; a name that isn't encoded, such as "50% off", stays as it is.
				nametext = URLDecoder.decode(nametext,"UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}
			// Strips the SIP wrapping when the name is a raw address. Example: "<sip:0001112345@"
			// + SERVER_HOST + ":5060>" loses "<sip:00011", then the host and port suffix, leaving
			// "12345".
			nametext = nametext.replace("<sip:00011", "");
			nametext = nametext.replace("@" + telvariaApplication.SERVER_HOST + ":5060>", "");
			nametext = nametext.replace("@" + telvariaApplication.SERVER_HOST + ":5070>", "");
			nametext = nametext.replace("@" + telvariaApplication.SERVER_HOST + ":5080>", "");
			// Removes "00011" wherever it is still found in the name, matching the prefix
			// btn_call_ adds when dialing.
			nametext = nametext.replace("00011", "");
			// Decoding already turns "%2520" into "%20". These two replacements still clean names
			// that were not decoded because decoding threw.
			nametext = nametext.replace("%2520", " ");
			nametext = nametext.replace("%20", " ");
			// Inflated with a null parent, so the row root's own layout parameters are not
			// applied.
			View vi = inflater.inflate(R.layout.recent_call_custom_list, null);

			ImageView image = (ImageView) vi.findViewById(R.id.call_image);
			final TextView text = (TextView) vi.findViewById(R.id.contact_name);
			final TextView date1 = (TextView) vi.findViewById(R.id.work);
			// info and delete_log are activity fields, so each call overwrites them with this
			// row's buttons.
			info = (ImageButton) vi.findViewById(R.id.info);
			delete_log = (ImageButton) vi.findViewById(R.id.delete_log);
			
			LinearLayout linearlayout = (LinearLayout)vi.findViewById(R.id.linear);
			RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.mainlay);
			if(delete){
				delete_log.setVisibility(View.VISIBLE);
				info.setVisibility(View.INVISIBLE);	
			}else{
				delete_log.setVisibility(View.INVISIBLE);
				info.setVisibility(View.VISIBLE);
			}

			text.setTypeface(font);
			text.setSelected(true);

			final String datetext = SipHome.getTimeString(temp.getDate());
			date1.setText(datetext);
			text.setText(nametext);

				
			// The name view carries the extracted number, and the date view carries the call id
			// that the delete handlers parse back into an int.
			text.setTag(s);
			date1.setTag(temp.getcallID());

			// call_type is an activity field. A type other than these three leaves the icon unset
			// and call_type holding the previous row's value.
			if (CallHistoryActivity.this.temp.get(position).getType() == CallLog.Calls.OUTGOING_TYPE) {
				image.setBackgroundResource(R.drawable.callgreen);
				call_type = "Outgoing";
			}
			if (CallHistoryActivity.this.temp.get(position).getType() == CallLog.Calls.MISSED_TYPE) {
				image.setBackgroundResource(R.drawable.missedcall);
				call_type = "Missed";
			}
			if (CallHistoryActivity.this.temp.get(position).getType() == CallLog.Calls.INCOMING_TYPE) {
				image.setBackgroundResource(R.drawable.incoming);
				call_type = "Incoming";
			}

			// call_type is worked out again at click time because the shared field holds whatever
			// row was drawn last.
			info.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (CallHistoryActivity.this.temp.get(position).getType() == CallLog.Calls.OUTGOING_TYPE) {
						call_type = "Outgoing";
					}
					if (CallHistoryActivity.this.temp.get(position).getType() == CallLog.Calls.MISSED_TYPE) {
						call_type = "Missed";
					}
					if (CallHistoryActivity.this.temp.get(position).getType() == CallLog.Calls.INCOMING_TYPE) {
						call_type = "Incoming";
					}

					Intent go_to_next_activity = new Intent(
							CallHistoryActivity.this, HistoryInfo.class);
					go_to_next_activity.putExtra("SipUri", CallHistoryActivity.this.temp.get(position).getNumber());
					go_to_next_activity.putExtra("DisplayName", CallHistoryActivity.this.temp.get(position).getName());
					go_to_next_activity.putExtra("PictureUri", "");
					go_to_next_activity.putExtra("CallType", call_type);
					int duration = CallHistoryActivity.this.temp.get(position).getDuration();
					go_to_next_activity.putExtra("CallDuration", duration);
					// Expects at least three space-separated parts from SipHome.getTimeString: the
					// first is sent as CallDate and the second and third, joined, as CallTime.
					go_to_next_activity.putExtra("CallTime", datetext.split(" ")[1] + " " + datetext.split(" ")[2]);
					go_to_next_activity.putExtra("CallDate", datetext.split(" ")[0]);
					go_to_next_activity.putExtra("CallStatus", CallHistoryActivity.this.temp.get(position).getCall_status());
					startActivity(go_to_next_activity);
				}
			});

			delete_log.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
				    try {
				        // Deletes the stored log whose id is in the date tag, saves the scroll
				        // position and reloads; a tag that is not a number is only printed.
				        int id_ = Integer.parseInt(date1.getTag().toString());
				        db = new DBAdapter(CallHistoryActivity.this);
				        db.getdeleteLog(id_);
				        db.close();
				       
				        listposition = all_calls.getFirstVisiblePosition();
				        Setlist();
				    }catch(Exception e) {
				        e.printStackTrace();
				    }
				}
			});

		
			// Long press offers two actions: the first repeats the row delete button, the second
			// sets isdeleteenbale and redraws the rows.
			linearlayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					CharSequence[] items = { "Delete selected log", "Delete multiple logs" };
				    AlertDialog.Builder builder = new AlertDialog.Builder(CallHistoryActivity.this);
				    builder.setItems(items, new DialogInterface.OnClickListener() {
				        
				        @Override
				        public void onClick(DialogInterface dialog, int item) {
				            if (item == 0) {
				            	try {
						            int id_ = Integer.parseInt(date1.getTag().toString());
						            db = new DBAdapter(CallHistoryActivity.this);
						            db.getdeleteLog(id_);
						            db.close();
						          
						            listposition = all_calls.getFirstVisiblePosition();
						            Setlist();
						        }catch(Exception e) {
						            e.printStackTrace();
						        }
				            }
				            if (item == 1) {
				            	isdeleteenbale = true;
				                adapter.notifyDataSetChanged();
				               
				            }
				        }
				    });
				    AlertDialog alert = builder.create();
				    alert.show();

					
					return true;
				}
			});

			return vi;

		}
		
		

	}
	
	@Override
	public void onBackPressed () {
		// While multiple-delete is on, back only clears it and redraws; otherwise the screen
		// closes.
		if (isdeleteenbale) {
			isdeleteenbale = false;
			adapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
			this.finish();
		}
		
	}

	private void initializeAllControls() {
		applogo = (ImageView) findViewById(R.id.applogo);
		backbtn = (ImageView) findViewById(R.id.backbtn);
		
	}

	private void setActionForAllComponents() {

		// The logo and the back arrow both just finish the activity.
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
		this.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binds by action string; service is set only later in onServiceConnected, so placeCall
		// can't dial until that callback has run.
		bindService(new Intent("com.telvaria.service.SipService"),connection, Context.BIND_AUTO_CREATE);
		// Saves the scroll position before Setlist replaces the adapter.
		listposition = all_calls.getFirstVisiblePosition();
		 Setlist();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(connection);

	}

	/**
	 * Keeps service in step with the binding: set from the binder on connect, back to null on
	 * disconnect.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
	
			service = null;

		}
	};

	private boolean isAnimationDisabled = false;

	private boolean preferLinphoneContacts = false;

	/**
	 * Sends the push notification before checking the service, so it goes out even when nothing is
	 * dialed. The account id comes from the active-account query; with no active account it stays
	 * -1 and no call is placed. Ids of 0 and above go to the SIP service; any other negative id
	 * goes through a CallHandlerPlugin.
	 */
	public void placeCall(String uri, Bundle b) {
		SipHome.push_notification(getApplicationContext(), uri);
		if(service != null) {

			String toCall = uri;

			Long accountToUse = -1L;
			SipProfile acc = null;
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
					ACC_PROJECTION, "active=?",
					new String[] { "1" }, null);

			// the last active account wins
			if (c != null) {
				try {
					if (c.getCount() > 0 && c.moveToFirst()) {
						do {
							acc = new SipProfile(c);
							accountToUse = acc.id;
						} while (c.moveToNext());
					}
				} catch (Exception e) {
					Log.e("ContactInfoDetail", "Error on looping over sip profiles", e);
				} finally {
					c.close();
				}
			}

			if (acc != null) {
				accountToUse = acc.id;
			}

			// Place the call finally

			if (!TextUtils.isEmpty(toCall)) {
				if (accountToUse >= 0) {
					// It is a SIP account, try to call service for that
					try {
						service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Service can't be called to make the call");
					}
				} else if (accountToUse.longValue() != -1L) {
					// It's an external account, find correct external account
					CallHandlerPlugin ch = new CallHandlerPlugin(
							CallHistoryActivity.this);
					// The plugin loads asynchronously and placePluginCall runs from its onLoad
					// callback.
					ch.loadFrom(accountToUse, toCall,
							new CallHandlerPlugin.OnLoadListener() {
								@Override
								public void onLoad(CallHandlerPlugin ch) {
									placePluginCall(ch);
								}

							});

				}

			}
		}
	}

	/**
	 * If the plugin names a number to exclude and the service is bound, tells the service to
	 * ignore the next outgoing call for it, then sends the plugin's PendingIntent; a cancelled
	 * intent is only logged.
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			String nextExcludeTel = ch.getNextExcludeTelNumber();
			if (service != null && nextExcludeTel != null) {
				try {
					service.ignoreNextOutgoingCallFor(nextExcludeTel);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
				}
			}
			ch.getIntent().send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(THIS_FILE, "Pending intent cancelled", e);
		}	
	}
	 /**
	  * Order matters: load, close the database, filter for missed-only mode, then build the
	  * adapter on the resulting temp and restore the saved scroll row.
	  */
	 private void Setlist() {
	      
	        temp = db.getAllLogs(); // gets All call logs
	       
	        db.close();
	        hideHistoryListAndDisplayMessageIfEmpty(); // the missed view stays filtered

	        // temp is already filtered here when missed-only mode is on, so this adapter shows the
	        // same entries the empty check saw.
	        adapter = new AllCallsAdapter(temp, CallHistoryActivity.this);
	        all_calls.setAdapter(adapter);
	        all_calls.setSelection(listposition);
	        

	    }
	 
	/**
	 * Dials with the "00011" prefix and video off; getView strips the same prefix from displayed
	 * names.
	 */
	public void btn_call_(String Number) {
        	Bundle b = new Bundle();
		
		b.putBoolean("opt_call_video", false);

		placeCall("00011"+Number, b);

	}
  
	
	/**
	 * On a "success" result, stores the balance string under "Balance" with a synchronous commit.
	 * A JSONException is swallowed, but a balance that is not a number throws from parseFloat.
	 */
	public void getresponceBalanceAmount(String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.optString("result").equalsIgnoreCase("success")) {
				new_balance = jsonObj.optString("balance");

				double cost_total = Math.round(Float
						.parseFloat(new_balance) * 100.0) / 100.0;

				editor.putString("Balance", new_balance);
				editor.commit();

				db = new DBAdapter(CallHistoryActivity.this);
				Integer.parseInt(db
						.getLogstime());

				
				db.close();
			}
		} catch (JSONException e) {

		}
	}	

	// formats the balance with two decimals
    public static String balanceFormator(double bal){
        
        // "0.00" always gives two decimals, rounding half-even as DecimalFormat does by default.
        // Example: 5 gives "5.00" and 3.14159 gives "3.14" in a locale that uses a point.
        DecimalFormat df = new DecimalFormat( "0.00" ); 
        
        String s = df.format( bal ).replaceAll("\\.0", "\\." + "0");
        return s;

    }

}
