/*
 * Shows and sends the messages of one group. The broadcast jid is the group id plus a fixed
 * suffix. It selects the rows (group_jid) and it is the recipient of every send. Rows reload
 * through a content observer while the window is resumed, and unlike ChatWindow nothing is marked
 * read. Only types 9 and 10 count as media. An incoming one without a file is downloaded once per
 * pid, and its path is stored through ChatWindow.storeDownload.
 */
package org.telvaria.androidclient.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaria.R;
import com.telvaria.ui.SipHome;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.telvaria.activities_and_fragments.GroupDetailActivity;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.service.IXMPPChatService;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.DownloaderThread;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.Utils;

/**
 * The chat of one group (extra GROUPJID, the group id). Messages go to the group's broadcast jid,
 * which the chat service hands to every member; the rows of the group are those whose group_jid is
 * that jid. Group images and videos (types 9 and 10) are fetched by DownloaderThread (1001). The
 * header opens GroupDetailActivity.
 */
public class GroupChatWindow extends Activity implements View.OnClickListener {

	/**
	 * mBroadcastJID is derived once in onCreate and used for the query, the sends and the service
	 * adapter.
	 */
	private String groupJid, mBroadcastJID;
	private EditText mInput;
	private CursorAdapter mAdapter;
	private XMPPChatServiceAdapter mServiceAdapter;
	private Intent mServiceIntent;
	private ServiceConnection mServiceConnection;
	/**
	 * These are the packet ids already handed to a DownloaderThread during this window's life, so
	 * reloads do not start duplicates.
	 */
	private Set<String> mDownloads = new HashSet<String>();

	/**
	 * This reloads on any ChatProvider change and runs on the main thread.
	 */
	private ContentObserver mChatObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			loadMessages();
		}
	};

	/** 1001: obj "path:packetId", a media file fetched for the row of that packet. */
	public Handler activityHandlerDownalod = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				// This reuses ChatWindow's "path:packetId" parsing, so both windows store
				// downloads the same way.
				ChatWindow.storeDownload(GroupChatWindow.this, (String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat_window);
		groupJid = getIntent().getStringExtra("GROUPJID");
		// The suffix must match the one ChatWindow filters out, so these rows stay out of the
		// one-to-one view.
		mBroadcastJID = groupJid + PreferenceConstants.BROADCAST + "203.0.113.10";

		findViewById(R.id.chat_header).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		mInput = (EditText) findViewById(R.id.chat_input);
		mAdapter = new GroupChatAdapter(this);
		((ListView) findViewById(R.id.chat_list)).setAdapter(mAdapter);

		mServiceIntent = new Intent(this, XMPPService.class);
		mServiceIntent.setAction("org.whosthat.androidclient.XMPPSERVICE");
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service adapter is bound to the broadcast jid rather than to a single
				// contact.
				mServiceAdapter = new XMPPChatServiceAdapter(IXMPPChatService.Stub.asInterface(service), mBroadcastJID);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mServiceAdapter = null;
			}
		};
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.chat_header)).setText(Utils.getGroupName(groupJid, this));
		// The observer runs only while the window is resumed, and the reload here catches up on
		// changes made while paused.
		getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI, true, mChatObserver);
		loadMessages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(mChatObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This ends the binding made in onCreate and closes the last cursor.
		unbindService(mServiceConnection);
		mAdapter.changeCursor(null);
	}

	private void loadMessages() {
		// jid is included so bindView can name the sender of each row.
		mAdapter.changeCursor(getContentResolver().query(ChatProvider.CONTENT_URI,
				new String[] { "_id", "date", "from_me", "jid", "message", "file_path", "pid", "subject" },
				"group_jid = ?", new String[] { mBroadcastJID }, "date"));
	}

	@Override
	public void onClick(View v) {
		// Any click other than the header comes from the send button.
		if (v.getId() == R.id.chat_header) {
			startActivity(new Intent(this, GroupDetailActivity.class).putExtra("GROUPJID", groupJid));
			return;
		}
		String text = mInput.getText().toString().trim();
		// With empty text or no service connection, nothing is sent and the input is kept.
		if (text.length() != 0 && mServiceAdapter != null) {
			mServiceAdapter.sendMessage(mBroadcastJID, text);
			mInput.setText("");
		}
	}

	private class GroupChatAdapter extends CursorAdapter {

		GroupChatAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.chat_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int fromMe = cursor.getInt(cursor.getColumnIndex("from_me"));
			// message is split without a null check, keeping only the text before the first "#:#".
			String message = cursor.getString(cursor.getColumnIndex("message")).split("#:#")[0];
			String subject = cursor.getString(cursor.getColumnIndex("subject"));
			String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
			String pid = cursor.getString(cursor.getColumnIndex("pid"));
			((LinearLayout) view).setGravity(fromMe == 1 ? Gravity.RIGHT : Gravity.LEFT);

			TextView sender = (TextView) view.findViewById(R.id.chat_row_sender);
			// The sender is shown only on others' messages, named from the row's jid.
			sender.setVisibility(fromMe == 1 ? View.GONE : View.VISIBLE);
			sender.setText(Utils.getContactName(cursor.getString(cursor.getColumnIndex("jid")), GroupChatWindow.this));

			TextView text = (TextView) view.findViewById(R.id.chat_row_text);
			ImageView image = (ImageView) view.findViewById(R.id.chat_row_image);
			image.setVisibility(View.GONE);
			// Only subject "9" (image) and "10" (video) are treated as media; every other row
			// shows as text.
			if ("9".equals(subject) || "10".equals(subject)) {
				text.setText("9".equals(subject) ? R.string.chat_image : R.string.chat_video);
				// Unlike ChatWindow, the download gets an empty extension.
				if (filePath == null && fromMe == 0 && !mDownloads.contains(pid)) {
					mDownloads.add(pid);
					new DownloaderThread(GroupChatWindow.this, GroupChatWindow.this, message,
							String.valueOf(cursor.getPosition()), subject, "", pid).start();
				}
				if ("9".equals(subject) && filePath != null) {
					image.setImageBitmap(Utils.decodeImageFile(filePath, 240, 240));
					image.setVisibility(View.VISIBLE);
				}
			} else {
				// Only own rows are decoded, matching the URL-encoded storage of outgoing text.
				if (fromMe == 1) {
					try {
						message = URLDecoder.decode(message, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				text.setText(message);
			}
			((TextView) view.findViewById(R.id.chat_row_info))
					.setText(SipHome.getTimeString(cursor.getLong(cursor.getColumnIndex("date"))));
		}
	}
}
