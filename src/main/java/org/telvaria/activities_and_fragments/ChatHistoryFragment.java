/*
 * Shows the user's chat history as a list with one row per conversation partner, plus a tab that
 * swaps in a groups view hosted in a child fragment. setChatWindowAdapter queries the chat
 * provider, fills Items with ReceiverChat rows and binds a new CustomListAdapter. It runs on
 * resume, on each "New_Message" broadcast, after deletions and when edit mode toggles.
 * RosterObserver fills the shared ContactActivity.RosterMAP with presence modes, and getView reads
 * that map to pick each row's presence icon. While the fragment is resumed, a one-second timer
 * sweeps the expiring-message maps in PreferenceConstants and deletes rows whose time has passed.
 */
package org.telvaria.activities_and_fragments;

import org.telvaria.androidclient.telvariaApplication;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.telvaria.R;
import com.telvaria.emojicon.EmojiconTextView;
import com.telvaria.models.ConnectionDetector;
import com.telvaria.ui.BadgeView;
import com.telvaria.ui.SipHome;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.chat.GroupItem;
import org.telvaria.androidclient.chat.ReceiverChat;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RosterProvider;
import org.telvaria.androidclient.util.GroupSyncAsyncTask;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.Utils;

public class ChatHistoryFragment extends Fragment implements
		View.OnClickListener {
	
	
	/**
	 * Used only by the debug log in RosterObserver.
	 */
	private static final String TAG = "telvaria.MainWindow";
	SharedPreferences.Editor editor;
	/* The columns we are interested in the roster table */
	private static final String[] ROSTER_QUERY = new String[] {
			"_id", "jid",
			"alias", "status_mode",
			"status_message" };
	
	/**
	 * Row that setSelection scrolls back to after each rebuild; set on row click and before a
	 * delete so the list does not jump to the top.
	 */
	int listposition = 0;
	/**
	 * Columns requested from the chat provider; setChatWindowAdapter reads jid, group_jid, date,
	 * _id, message, from_me, jid_name, read, out_message, pid and subject by name.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "date",
			"from_me", "jid",
			"jid_name",
			"message", "out_message",
			"file_path", "thumb",
			"status", "read",
			"pid", "subject",
			"group_jid",
			"group_display_name",
			"group_admin",
			"group_members",
			"group_creation_date",
			"group_pic"
	};
	
	/**
	 * Contact columns requested by getContactImage, which reads only image_uri.
	 */
	private static final String[] PROJECTION_FROM_CONTACT = new String[] {
		"_id", 
		"jid",
		"name", 
		"mobile",
		"status_message",
		"image_uri",
		"sipnumber",
		"contact_type"
	};
	View rootView;
	ImageView Cont_image;
	private ImageView applogo,backbtn;
	Context context;
	private TextView edit,newDiscussion,ok,noChatHistory;
	private ImageView clearFastChat;
	CustomListAdapter madapter;
	ListView listView1;
	/**
	 * When true, getView shows each row's delete button; toggled by the edit and ok labels and
	 * cleared when switching to the groups tab.
	 */
	private boolean isEditMode=false;
	Button tab_chats,tab_groups;
	/**
	 * True while the chats tab is shown; it routes edit and newDiscussion clicks and gates list
	 * row clicks.
	 */
	Boolean isChatSelected=true;
	FrameLayout frame_layout;
	GroupsFragment group_fragment;
	private Handler mainHandler = new Handler();
	/**
	 * Built with mainHandler, so onChange runs on that handler's thread and can call
	 * notifyDataSetChanged on the adapter.
	 */
	private ContentObserver mRosterObserver = new RosterObserver();
	
	/**
	 * Rows for the chat list; cleared and refilled by every setChatWindowAdapter call, and its
	 * size decides whether the empty-history message is shown.
	 */
	ArrayList<ReceiverChat> Items = new ArrayList<ReceiverChat>();
	ArrayList<GroupItem> groupRecipeientsList;
	String todays_date,yesterday_date;
	Typeface font,fontbold;
	public Animation animRotate;
	SharedPreferences sharedPreferences;
	String jid; 
	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * The timer task posts its sweep through this handler, so the map walk, the provider deletes
	 * and the list rebuild run on the handler's looper rather than on the Timer thread.
	 */
	final Handler handler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the adapter's inflater and for BadgeView construction.
		context=activity;	
		

	}
	@Override
	public void onStart() {
		super.onStart();
		// Every "New_Message" broadcast rebuilds the list through the New_Message receiver; it is
		// unregistered in onDestroy.
		IntentFilter intentfilterHideLoading=new IntentFilter("New_Message");
        getActivity().registerReceiver(New_Message, new IntentFilter(intentfilterHideLoading));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.chatlist, container, false);
	
		listView1 = (ListView) rootView.findViewById(R.id.chatList);
		font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roundedmedium.otf");
		fontbold= Typeface.createFromAsset(getActivity().getAssets(), "fonts/gothamroundedbold.otf");

		
		tab_chats=(Button)rootView.findViewById(R.id.tab_chats);
		tab_groups=(Button)rootView.findViewById(R.id.tab_groups);
		frame_layout = (FrameLayout) rootView.findViewById(R.id.frame_layout);
		applogo = (ImageView) rootView.findViewById(R.id.applogo);
	
		backbtn = (ImageView) rootView.findViewById(R.id.backbtn);
		
		noChatHistory=(TextView)rootView.findViewById(R.id.noChatHistory);
		
		edit=(TextView)rootView.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		
		newDiscussion=(TextView)rootView.findViewById(R.id.newDiscussion);
		newDiscussion.setOnClickListener(this);
		
		ok=(TextView)rootView.findViewById(R.id.ok);
		ok.setOnClickListener(this);
		
		clearFastChat=(ImageView)rootView.findViewById(R.id.clearFastChatField);
		clearFastChat.setOnClickListener(this);
		
		
		// Both strings are fetched once per view creation and compared with the first ten
		// characters of each row's formatted time to label today and yesterday.
		yesterday_date = SipHome.getYesterdayDateString();
		todays_date = SipHome.getTodayDateString();
		
		animRotate = AnimationUtils.loadAnimation(getActivity(),R.anim.rotate);
		// notifyForDescendants is true, so changes under any sub-URI of the roster trigger
		// RosterObserver.
		getActivity()
		.getContentResolver()
		.registerContentObserver(RosterProvider.CONTENT_URI, true,
				mRosterObserver);
		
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

		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			 // Row clicks do nothing while the groups tab is shown.
			 if(isChatSelected){
					    
					listposition = position;
					

    				// The name view's tag holds the bare jid that getView set, so the chat window
    				// opens for that contact whatever display name is shown.
    				TextView text=(TextView)view.findViewById(R.id.mtxt_rosterName);
    				String value =text.getText().toString();
    				String jid=text.getTag().toString();

    				// Dropping the entry removes the unread badge for this contact the next time
    				// the list is rebuilt.
    				ChatProvider.ChatConstants.unreadChatCount.remove(jid);
    				startChatActivity(jid, value, "");
					    
				 }
			}
		});
		
		tab_chats.setSelected(true);
		tab_chats.setTextColor(getResources().getColor(R.color.buttongray));
		tab_groups.setTextColor(getResources().getColor(R.color.logo_color));

		tab_chats.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				tab_chats.setSelected(true);
				tab_chats.setTextColor(getResources().getColor(R.color.buttongray));
				
				tab_groups.setSelected(false);
				tab_groups.setTextColor(getResources().getColor(R.color.logo_color));
				
				
				// Returning to chats restores the chat labels and rebuilds the list from the
				// provider.
				newDiscussion.setText("New conversation");
				
				edit.setText("Edit");
				
				isChatSelected=true;
				listView1.setVisibility(View.VISIBLE);
				frame_layout.setVisibility(View.GONE);
				
				setChatWindowAdapter();
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		tab_groups.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				
				tab_chats.setSelected(false);
				
				tab_chats.setTextColor(getResources().getColor(R.color.logo_color));
				tab_groups.setTextColor(getResources().getColor(R.color.buttongray));
				
				tab_groups.setSelected(true);
				
			
				// Switching to groups leaves edit mode so the edit label is back when the user
				// returns to chats.
				edit.setVisibility(View.VISIBLE);
				
				ok.setVisibility(View.GONE);
				isEditMode=false;
				
				hideAndDisplayMessageIfNoChat();
				
				newDiscussion.setText("New Group");
				
				edit.setText("Refresh Group");
				
				isChatSelected=false;
				noChatHistory.setVisibility(View.GONE);
				listView1.setVisibility(View.GONE);
				frame_layout.setVisibility(View.VISIBLE);
				// The groups fragment is added once and kept; later tab switches only show or hide
				// the frame that holds it.
				if (group_fragment == null) {
					group_fragment = new GroupsFragment();
					getChildFragmentManager().beginTransaction().add(R.id.frame_layout, group_fragment).commit();
				}
				
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
		// Ads are requested once per view creation.
		addvertismentMethod(rootView);
		
		return rootView;
	}
	protected void goBack() {
		getActivity().finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The adapter must exist before the observer runs, because onChange calls
		// madapter.notifyDataSetChanged.
		setChatWindowAdapter();
		mRosterObserver.onChange(false); // the presence the roster holds now
		// Opening the history resets the global unread total; per-contact counts in
		// unreadChatCount are kept for the badges.
		ChatProvider.ChatConstants.totalUnreadChatCount = 0;
		
		// onPause cancels this timer, so the sweep runs only while the fragment is resumed.
		startTimer();
	}
	
	private BroadcastReceiver New_Message = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setChatWindowAdapter();
		}
	};
	/**
	 * First run after one second, then every second; a new Timer is made each time, since a
	 * cancelled Timer cannot schedule again.
	 */
	public void startTimer() {
		timer = new Timer();
		initializeTimerTask();
		timer.schedule(timerTask, 1000, 1000);
	}
	
	/**
	 * evoprate_msg_list maps an expiry time in seconds to a packet id, and evoprate_media maps a
	 * packet id to a media path. Each tick removes entries whose time has come, deletes the media
	 * row and gallery image when a non-empty path matches, then deletes the message row and the
	 * entry.
	 */
	public void initializeTimerTask() { 
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() { 
					public void run() {

						// Seconds, to match the map keys; for example, 1700000000123 ms becomes
						// 1700000000.
						PreferenceConstants.CURRENTTIMESTAMP = System
								.currentTimeMillis() / 1000;

						Iterator<Map.Entry<Long, String>> iter = PreferenceConstants.evoprate_msg_list
								.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Long, String> mapEntry = iter
									.next();
							Long keyValue = mapEntry.getKey();
							String valueis = PreferenceConstants.evoprate_msg_list
									.get(keyValue);

							// Expired when now is at or past the key; with now = 1700 a key of
							// 1700 expires but 1701 waits for a later tick.
							if (PreferenceConstants.CURRENTTIMESTAMP >= keyValue) {

								Iterator<String> myVeryOwnIterator = PreferenceConstants.evoprate_media
										.keySet().iterator();
								while (myVeryOwnIterator.hasNext()) {

									String key = myVeryOwnIterator
											.next();
									String value = PreferenceConstants.evoprate_media
											.get(key);

									// Media entries are matched to the message by its packet id
									// string.
									if (key.equals(mapEntry.getValue()
											.toString())) {

										// An empty path means there is no file to remove, so only
										// the message row is deleted further down.
										if (value.length() != 0) {
											iter.remove();
											myVeryOwnIterator.remove();
											deleteEvoprateImageInDB(mapEntry.getValue().toString(),value);
											if (!PreferenceConstants.evoprate_media.isEmpty()) {
												PreferenceConstants.evoprate_media
														.remove(valueis);
												PreferenceConstants.evoprate_msg_list
														.remove(keyValue);
											}
										}
									}
								}
								deleteEvoprateMsgDB(mapEntry.getValue().toString());
								PreferenceConstants.evoprate_msg_list.remove(keyValue);
							}
						}
					}
				});
			}
		};
	}
	
	/**
	 * Deletes only rows with this packet id whose subject column is '3', then rebuilds the list so
	 * the expired row disappears.
	 */
	private void deleteEvoprateMsgDB(String value) {
		getActivity()
		.getContentResolver()
		.delete(ChatProvider.CONTENT_URI,
				"pid = ? AND subject='3'",
				new String[] {value});
		setChatWindowAdapter();
	}

	/**
	 * Deletes every chat row with this packet id, whatever its subject, before handling the media
	 * file.
	 */
	private void deleteEvoprateImageInDB(String value, String FilePath) {
		getActivity()
		.getContentResolver()
		.delete(ChatProvider.CONTENT_URI,
				"pid = ?",
				new String[] {value});
		
		// The path holds a MediaStore image id and a flag around the separator; for
		// "42<separator>0" image 42 is deleted from the gallery, while a flag of "1" leaves the
		// gallery image in place.
		if(FilePath.contains(PreferenceConstants.SEPARATOR))
		{
			String body[]=FilePath.split(PreferenceConstants.SEPARATOR);
			String imageId=body[0];
			if(!body[1].equals("1"))
			{
				deleteImageFromGallery(imageId);
			}
		}
		setChatWindowAdapter();
	}
	
	public void deleteImageFromGallery(String captureimageid) {		
	    Uri uri = null;
	    Cursor cursor = null;
	    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Removes the external-storage MediaStore image row whose _id equals the given id.
		getActivity().getContentResolver().delete(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"_id=?",
				new String[]{captureimageid}
			);
	     
	    String[] projection = {"_size", "_display_name", "_data", "_id"};
	 
	    Log.i("InfoLog", "on activityresult Uri u "+uri.toString());
	    try {
	     
	        if (uri != null) {
	            cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
	    }
	   
	        if (cursor != null) {
	         if(cursor.moveToLast()) {
	          getActivity().getContentResolver();
	      } 
	         cursor.close();
	    }
	   	   	    
	    }
	    catch (Throwable th) {
	       throw th;
	     
	    }
	 
	} 
	private void startChatActivity(String userID, String userName,
			String message) {
		try {

			Intent chatIntent = new Intent(getActivity(), ChatWindow.class);
			// The data URI is the user id with a fixed host suffix; the jid and display name also
			// go in as extras, and the balance extra is always empty.
			Uri userNameUri = Uri.parse(userID + "@203.0.113.10");
			chatIntent.setData(userNameUri);
			chatIntent.putExtra(ChatWindow.INTENT_EXTRA_BALANCE, "");
			chatIntent.putExtra(ChatWindow.INTENT_EXTRA_JID, userID);
			chatIntent.putExtra(ChatWindow.INTENT_EXTRA_USERNAME, userName);
			startActivity(chatIntent);
			
		} catch (Exception e) {
			// A failed launch is only logged, so the user stays on the list.
			e.printStackTrace();
		}

		
	}
	/**
	 * Rebuilds Items from the chat provider and binds a new adapter to the list; every refresh
	 * path in this fragment ends here.
	 */
	private void setChatWindowAdapter() {

		Cursor cursor = null;
		try {

			Items.clear();
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			editor = sharedPreferences.edit();	
			jid= sharedPreferences.getString("account_jabberID", "No Val");
			// Closes the provider's WHERE clause early to group the rows by jid
			String selection = "1=1 AND jid LIKE ? AND group_jid NOT LIKE ?) GROUP BY (jid";
			
			// The first argument keeps jids ending in the host suffix; the second drops rows whose
			// group_jid ends in the broadcast marker plus that suffix.
			cursor = getActivity().getContentResolver().query(
					ChatProvider.CONTENT_URI, // the URI
					PROJECTION_FROM, // the columns 
					selection,
					new String[] {
							"%@203.0.113.10",
							"%"+PreferenceConstants.BROADCAST+"203.0.113.10"},
					"date DESC" // sort order
					);
			

			for (int i = 0; i < cursor.getCount(); i++) {

				cursor.moveToPosition(i);
				String jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				
				String groupid = cursor
						.getString(cursor
								.getColumnIndex("group_jid"));
				// Rows whose jid contains the broadcast marker are skipped unless their group id
				// contains "#default#"; all other rows are kept.
				if(!jid.contains(PreferenceConstants.BROADCAST+"203.0.113.10") || groupid.contains("#default#")){
				
				long dateMilliseconds = cursor.getLong(cursor
						.getColumnIndex("date"));
				String date = SipHome.getTimeString(dateMilliseconds);

				int _id = cursor.getInt(cursor.getColumnIndex("_id"));
				String message = cursor.getString(cursor
						.getColumnIndex("message"));
				
				
				int from_me = cursor.getInt(cursor
						.getColumnIndex("from_me"));
				String jidName = cursor.getString(cursor
						.getColumnIndex("jid_name"));
				

				// Index 0 is the part before the first '@'; "alice@host" gives "alice", which
				// later serves as the row's tag and key.
				String jidWithOutJabberID[] = jid.split("@");
				cursor.getInt(cursor
						.getColumnIndex("read"));
				
				String outgoing_message= cursor
				.getString(cursor
						.getColumnIndex("out_message"));
					
				String packet_id =cursor.getString(cursor
						.getColumnIndex("pid"));
				String type =cursor.getString(cursor
						.getColumnIndex("subject"));
				String imageuri =getContactImage(jid);
				
				// Only the text before the first "#:#" is kept; outgoing messages (from_me 1) are
				// URL-decoded as UTF-8, so "hi%20there#:#x" becomes "hi there". A null body falls
				// back to the subject value.
				if (message != null) {
					if (message != null && from_me==1) {
						
						message =URLDecoder.decode(message.split("#:#")[0], "UTF-8");
					} else {
						message = message.split("#:#")[0];
						
					}
				} else {
					message = type;
				}
				
				// Today's rows show getDateString's output, yesterday's show "Yesterday", and
				// older ones show the first ten characters of the time string.
				if (todays_date.equalsIgnoreCase(date.substring(0, 10)))
					date = SipHome.getDateString(dateMilliseconds);
				else if (yesterday_date.equalsIgnoreCase(date.substring(0, 10)))
					date = "Yesterday";
				else
					date = date.substring(0, 10);

				// The badge count is passed as 0; unread badges come from unreadChatCount in
				// getView instead.
				Items.add(new ReceiverChat(_id,
						jidWithOutJabberID[0], jidName,
						message,outgoing_message, 0, date,packet_id,imageuri));
			
			}
			}
			
			
		} catch (Exception e) {
			// Errors are only logged, so any rows read before the failure are still bound below.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		
		// A new adapter is built on every rebuild, and setSelection then restores the remembered
		// row.
		madapter = new CustomListAdapter(context, Items,
				"setting",animRotate);
		listView1.setAdapter(madapter);
		listView1.setSelection(listposition); 
	}
	 
	
	/**
	 * Looks up contacts of type '1' by bare jid; when several match, the last one in name order
	 * supplies the URI, and it returns null when none match or the query fails.
	 */
	private String getContactImage(String jid) {
		String selection;
		String  img_uri = null;
		try {
			
			selection = "contact_type='1' AND jid=?";
			
			Cursor cursor = getActivity().getContentResolver()// create cursor
					.query(ContactProvider.CONTENT_URI, // the URI
							PROJECTION_FROM_CONTACT, // the columns 
							selection,
							new String[] { jid.replace("@203.0.113.10", "") },
							"name"); // sort order

			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {

					 img_uri =cursor.getString(cursor
							.getColumnIndex("image_uri"));
					 
					 
				} while (cursor.moveToNext());
			}
			cursor.close();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return img_uri;
	}
	/**
	 * Deletes every chat row for the full jid, then rebuilds the list.
	 */
	private void deleteMsgInDB(String value) {
		getActivity()
		.getContentResolver()
		.delete(ChatProvider.CONTENT_URI,
				"jid = ?",
				new String[] {value});
		setChatWindowAdapter();
	}
	/**
	 * Configures the shared ImageLoader singleton; every CustomListAdapter constructor calls this.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}
	/**
	 * Adapter over the ReceiverChat list; getView inflates a fresh row on each call instead of
	 * reusing convertView, and fills it with name, preview text, time, unread badge, delete
	 * button, presence icon and contact photo.
	 */
	public class CustomListAdapter extends BaseAdapter {
		ArrayList<ReceiverChat> list;
		private LayoutInflater inflater;
		Context contexts;
		Bitmap my_btmp;
		int finalHeight, finalWidth;
		DisplayImageOptions doption = null;
		
		String viewName;
		private ImageLoadingListener animateFirstListener =null;
		Animation animRotate;
		ImageLoader imageLoader;
		public CustomListAdapter(Context context, ArrayList<ReceiverChat> items,
				String viewName,Animation animRotate) {
			inflater = LayoutInflater.from(context);

			list = items;

			this.viewName = viewName;
			this.contexts=context;
			this.animRotate =animRotate;
			initImageLoader(contexts);
			doption = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.trans)
					.showImageOnFail(R.drawable.trans)
					.resetViewBeforeLoading(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			
			animateFirstListener = new AnimateFirstDisplayListener();
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, since rows have no stable id of their own.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view;
			view = inflater.inflate(R.layout.xml_chat_recipeints_view,
					parent, false);

			TextView text_heading = (TextView) view
					.findViewById(R.id.mtxt_rosterName);
			
			EmojiconTextView text_msg = (EmojiconTextView) view
					.findViewById(R.id.mtxt_roster);
			TextView time_text = (TextView) view.findViewById(R.id.mtime);
			TextView badge_text = (TextView) view.findViewById(R.id.mbadge_);
			Cont_image = (ImageView) view.findViewById(R.id.contact_image);
			ImageView presence = (ImageView) view.findViewById(R.id.presence);
			ImageView view1 = (ImageView) view.findViewById(R.id.loading);
			ImageButton delete_log = (ImageButton) view
					.findViewById(R.id.mdelete_);
			delete_log.setVisibility(View.GONE);
			text_heading.setTypeface(fontbold);
			time_text.setTypeface(font);

			

			// The shown name comes from Utils.contactExists with the bare jid.
			String name = Utils.contactExists(getActivity(),
					list.get(position).getFromJID());
			text_heading.setText(name);
			// This tag is how the row click and the delete button recover the contact's jid.
			text_heading.setTag(list.get(position).getFromJID());
			try {
				text_msg.setText(list.get(position).getOutgoing_msg());
		
			} catch (Exception e) {
				e.printStackTrace();
			}
			time_text.setText(list.get(position).getTs() + " ");

			
			// Uploaded media links are shown as a short label
			String message = list.get(position).getOutgoing_msg();
			if (message != null) {
				if (message.contains("http://" + telvariaApplication.SERVER_HOST + ":8080/upload")) {

					// Extensions are matched anywhere in the text, so an upload link containing
					// ".mov" is labelled "Video" and any other upload link, such as one ending
					// ".jpg", is labelled "Image".
					if (message.contains(".mp4") || message.contains(".3gp")
							|| message.contains(".avi")
							|| message.contains(".bdvm")
							|| message.contains(".dat")
							|| message.contains(".dvr-ms")
							|| message.contains(".flv")
							|| message.contains(".ifo")
							|| message.contains(".m2ts")
							|| message.contains(".m4v")
							|| message.contains(".mkv")
							|| message.contains(".mov")
							|| message.contains(".mpeg")
							|| message.contains(".mpg")
							|| message.contains(".mts")
							|| message.contains(".ogm")
							|| message.contains(".ogv")
							|| message.contains(".qt") || message.contains(".rm")
							|| message.contains(".sbe")
							|| message.contains(".ts")
							|| message.contains(".wmv")
							|| message.contains(".wtv")) {
						
						
						message ="Video";
						text_msg.setText(message);
					} else {
						
						 message ="Image";
						text_msg.setText(message);
					}

				}
				// A literal "DOC" body is shown as is, even when it is not an upload link.
				if (list
						.get(position)
						.getOutgoing_msg()
						.equals("DOC")) {
					text_msg.setText("DOC");
				}
			}
			
			text_msg.setTag(list.get(position).getPacketID());
			
			// Badges appear only for jids that still have an unread entry; the badge slides in
			// from 100 px to the left with a bounce over 1000 ms.
			if (ChatProvider.ChatConstants.unreadChatCount
					.containsKey(list.get(position).getFromJID())) {
				
					BadgeView openCon = new BadgeView(
							context.getApplicationContext(), badge_text);
					openCon.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
					openCon.setBackgroundResource(R.drawable.badge_icon);
					openCon.setText(String.valueOf(ChatProvider.ChatConstants.unreadChatCount.get(list.get(
							position).getFromJID())));

					TranslateAnimation anim = new TranslateAnimation(-100f,
							0f, 0f, 0f);
					anim.setInterpolator(new BounceInterpolator());
					anim.setDuration(1000);

					openCon.toggle(anim, null);
																				
			}
			delete_log.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						
						String id = text_heading.getTag().toString();
						// The scroll position is captured first, so the rebuild after deleting
						// keeps the user near the same rows.
						listposition = listView1.getFirstVisiblePosition();
						deleteMsgInDB(id + "@203.0.113.10");
						setChatWindowAdapter();

					} catch (Exception e) {
						e.printStackTrace();
					}
				
				}
				
				});
			
		if(isEditMode){
			delete_log.setVisibility(View.VISIBLE);
		}
		else{
			// INVISIBLE keeps the button's space in the row layout, so rows keep the same layout
			// in and out of edit mode.
			delete_log.setVisibility(View.INVISIBLE);
		}
	
			
			try { 
				
				presence.setTag(list.get(position).getFromJID());
				String StatusMode;
				 // RosterMAP is keyed by bare jid; mode "4" shows online, "3" away, and anything
				 // else offline. A jid missing from the map throws on toString and falls to the
				 // offline icon in the catch.
				 StatusMode= ContactActivity.RosterMAP.get(
								list.get(position).getFromJID()).toString();
				
				
				
				if (StatusMode.equals("4"))
					
					presence.setBackgroundResource(android.R.drawable.presence_online);

				else if (StatusMode.equals("3"))
					presence.setBackgroundResource(android.R.drawable.presence_away);
				else
					presence.setBackgroundResource(android.R.drawable.presence_offline);
			} catch (Exception e) {
				try {
					e.printStackTrace();
					presence.setBackgroundResource(android.R.drawable.presence_offline);
				} catch (Exception e2) {
					e2.printStackTrace();
					// If even the offline icon fails, the row is returned without its contact
					// photo.
					return view;
				}
			}
			
			try {
				
				
				// The photo is decoded from the contact URI on the calling thread; rows without a
				// URI get the unknown_small placeholder.
				if (list.get(position).getImage_uri() !=null) {
					my_btmp = MediaStore.Images.Media
							.getBitmap(
									getActivity()
											.getContentResolver(),
									Uri.parse(list
											.get(position)
											.getImage_uri()));
					Cont_image.setImageBitmap(my_btmp);
				} else {
					Cont_image.setImageDrawable(getResources().getDrawable(
							R.drawable.unknown_small));
				}
			
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		

	}
	

	/**
	 * Rebuilds ContactActivity.RosterMAP from the roster table as bare jid to status mode string,
	 * then asks the adapter to redraw so presence icons follow roster changes.
	 */
	private class RosterObserver extends ContentObserver {
		public RosterObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			
			try {
				Log.d(TAG, "RosterObserver.onChange: " + selfChange);
				ContactActivity.RosterMAP.clear();
				Cursor cursor = getActivity().getContentResolver().query(
						RosterProvider.CONTENT_URI, ROSTER_QUERY, null, null,
						"alias");

				int JIDIdx = cursor.getColumnIndex("jid");
				int MODE_IDX = cursor.getColumnIndex("status_mode");

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String jid = cursor.getString(JIDIdx);
					int status_mode = cursor.getInt(MODE_IDX);
					ContactActivity.RosterMAP.put(Utils.RemoveJid(jid),
							String.valueOf(status_mode));
					cursor.moveToNext();
				}
				cursor.close();
				madapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Unregisters the broadcast receiver registered in onStart and the roster observer registered
	 * in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(New_Message);
		getActivity()
				.getContentResolver()
				.unregisterContentObserver(mRosterObserver);

	}

	@Override
	public void onClick(View v) {
		
		// In the chats tab, edit enters delete mode. In the groups tab the same label reads
		// "Refresh Group" and runs a group sync when online, or shows a no-connection dialog
		// otherwise.
		switch (v.getId()) {
		case R.id.edit:
			            if(isChatSelected)
			            {
			            	edit.setVisibility(View.GONE);
							
							ok.setVisibility(View.VISIBLE);
							isEditMode=true;

							hideAndDisplayMessageIfNoChat();
			            }
			            
			            else{
			            	ConnectionDetector connectiondetector= new ConnectionDetector(getActivity());
							
							Boolean flag = false;
							
							flag=connectiondetector.isConnectingToInternet();
							if (flag) {
								
								GroupSyncAsyncTask async = new GroupSyncAsyncTask(getActivity());
				                async.execute(new String[]{"ChatHistory"});
							}
							else
							{
								SipHome.showDialog(getActivity(), "No Internet Connection","Please check your Internet Connectivity.",true);
							}
			            }
			
			break;
			
		case R.id.ok:
			edit.setVisibility(View.VISIBLE);
			ok.setVisibility(View.GONE);
			isEditMode=false;

			hideAndDisplayMessageIfNoChat();
			break;
			
		case R.id.clearFastChatField:
			break;

		// Chats open the contact picker with from set to "notdirect"; groups open
		// GroupCreateActivity and finish the host activity.
		case R.id.newDiscussion:
			if(isChatSelected)
            {
				Intent goToContactScreen= new Intent(getActivity(),ContactActivity.class);
				goToContactScreen.putExtra("from", "notdirect");
				startActivity(goToContactScreen);
            }
            else
            {
            	Intent intent = new Intent(getActivity(), GroupCreateActivity.class);
				startActivity(intent);
				getActivity().finish();
            }
			
			break;

		default:
			break;
		}
		
		
	}
	/**
	 * Shows the empty-history message when Items is empty; otherwise it rebuilds the adapter,
	 * which is how edit-mode changes reach the delete buttons.
	 */
	private void hideAndDisplayMessageIfNoChat() 
	{

		if ((Items.size() == 0)) {
			noChatHistory.setVisibility(View.VISIBLE);
			listView1.setVisibility(View.GONE);
		} else {
			noChatHistory.setVisibility(View.GONE);
			listView1.setVisibility(View.VISIBLE);
			setChatWindowAdapter();
		}


	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Any error while stopping the timer is ignored so onPause always completes.
			stoptimertask();
		} catch (Exception e) {}
	}
	
	public void stoptimertask() {

		if (timer != null) {
			timer.cancel();
			// Clearing the reference leaves startTimer to build a fresh Timer on the next resume.
			timer = null;
		}
	}
	
	
	private InterstitialAd interstitial;
	
	/**
	 * Loads the banner into add_View and requests an interstitial with the admob_key unit id; the
	 * listener shows the interstitial as soon as it loads.
	 */
	private void addvertismentMethod(View view) {

		interstitial = new InterstitialAd(getActivity());

		// Sets the ad unit ID for the ad.
		interstitial.setAdUnitId(getResources().getString(R.string.admob_key));
		final AdView adView = (AdView) view.findViewById(R.id.add_View);
		AdRequest request = new AdRequest.Builder().build();
		try {
			adView.loadAd(request);
		} catch (Exception e) {

			e.printStackTrace();
		}

		
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				displayInterstitial();
			}

		});
		interstitial.loadAd(request);
	}
	public void displayInterstitial() {
		
		// show is only called once the ad has loaded.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	/**
	 * Fades in an image only the first time its URI completes loading; the static list is shared
	 * by all instances and gains one entry per distinct URI.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
