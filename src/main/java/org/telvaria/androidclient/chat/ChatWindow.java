/*
 * Shows the conversation with one contact. The rows are the ChatProvider rows for that jid, sorted
 * by date, and they are reloaded through a content observer while the window is resumed. Each
 * reload also sends displayed notifications for unread incoming rows and marks them read. The chat
 * service is bound in onCreate, and its adapter stays null until the connection arrives, so sends
 * made before then are skipped. An image or video gets its row only after UploadThread reports
 * 1007. A document gets its row at once, before UploadDocument starts. Incoming media rows without
 * a local file start one DownloaderThread per packet id, and its 1001 answer stores the file path,
 * which the observer then redraws.
 */
package org.telvaria.androidclient.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvaria.R;
import com.telvaria.ui.SipHome;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.telvaria.activities_and_fragments.Recipient_View_Profile;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.service.IXMPPChatService;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.util.DownloaderThread;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.UploadDocument;
import org.telvaria.androidclient.util.UploadThread;
import org.telvaria.androidclient.util.Utils;

/**
 * The conversation with one contact, whose full jid is the intent's data. Texts go out through
 * the chat service, which stores them; images and videos are uploaded by UploadThread and sent
 * when it hands back their address (1007); documents are copied, uploaded and sent by
 * UploadDocument (1005 on failure); incoming media are fetched by DownloaderThread (1001).
 */
public class ChatWindow extends Activity implements View.OnClickListener {

	/**
	 * Of these extra keys, only INTENT_EXTRA_USERNAME is read in this class; the contact's jid
	 * comes from the intent data.
	 */
	public static final String INTENT_EXTRA_JID = "org.telvaria.androidclient.chat.ChatWindow.JID";
	public static final String INTENT_EXTRA_USERNAME = "org.telvaria.androidclient.chat.ChatWindow.USERNAME";
	public static final String INTENT_EXTRA_MESSAGE = "org.telvaria.androidclient.chat.ChatWindow.MESSAGE";
	public static final String INTENT_EXTRA_PHONENUMBER = "org.telvaria.androidclient.chat.ChatWindow.PHONENUMBER";
	public static final String INTENT_EXTRA_BALANCE = "org.telvaria.androidclient.chat.ChatWindow.BALANCE";

	/**
	 * The request codes tell the picker results apart in onActivityResult. An image or video
	 * result becomes upload type "1" or "2".
	 */
	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_VIDEO = 2;
	private static final int REQUEST_DOCUMENT = 3;

	/**
	 * CursorAdapter needs _id. bindView reads the other columns; read and status drive the
	 * delivery label.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "date", "from_me", "message", "file_path",
			"status", "read", "pid", "subject" };

	/**
	 * myJid comes from preferences and is empty when the account jid is not set.
	 */
	private String mWithJabberID, mUserName, myJid;
	private EditText mInput;
	private ListView mList;
	private CursorAdapter mAdapter;
	private XMPPChatServiceAdapter mServiceAdapter;
	private Intent mServiceIntent;
	private ServiceConnection mServiceConnection;
	/** Path and type code of the image or video being uploaded by UploadThread. */
	private String mUploadPath, mUploadType;
	/** Packet ids whose download has been started by this window. */
	private Set<String> mDownloads = new HashSet<String>();

	/**
	 * The observer watches every ChatProvider change, including rows of other contacts, and each
	 * change runs a full reload on the main thread.
	 */
	private ContentObserver mChatObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			loadMessages();
		}
	};

	/** 1007: the image or video is on the server, obj its address; 1005: a document upload failed. */
	public Handler activityHandleUpload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A 1007 message without an address is ignored.
			if (msg.what == 1007 && msg.obj != null) {
				sendUploadedMedia((String) msg.obj);
			} else if (msg.what == 1005) {
				// For 1005, obj carries the text to show.
				Toast.makeText(ChatWindow.this, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	};

	/** 1001: obj "path:packetId", a media file fetched for the row of that packet. */
	public Handler activityHandlerDownalod = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				storeDownload(ChatWindow.this, (String) msg.obj);
			}
		}
	};

	/** obj "path:packetId": the fetched file's path is stored on the row of that packet. */
	static void storeDownload(Context context, String obj) {
		// lastIndexOf splits at the final colon, so a path that contains colons survives. For
		// example "/sdcard/a.jpg:1699" gives path "/sdcard/a.jpg" and pid "1699". obj must contain
		// a colon.
		int colon = obj.lastIndexOf(':');
		ContentValues values = new ContentValues();
		values.put("file_path", obj.substring(0, colon));
		// Every row carrying that pid gets the path. The resulting provider change redraws the
		// list with the file.
		context.getContentResolver().update(ChatProvider.CONTENT_URI, values, "pid=?",
				new String[] { obj.substring(colon + 1) });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_window);
		// The full jid from the intent data is the value matched against the jid column and passed
		// to sends.
		mWithJabberID = getIntent().getDataString();
		mUserName = getIntent().getStringExtra(INTENT_EXTRA_USERNAME);
		// When the caller gave no name, the contact name is looked up from the jid.
		if (mUserName == null) {
			mUserName = Utils.getContactName(mWithJabberID, this);
		}
		myJid = PreferenceManager.getDefaultSharedPreferences(this).getString("account_jabberID", "");

		TextView header = (TextView) findViewById(R.id.chat_header);
		header.setText(mUserName);
		header.setOnClickListener(this);
		mInput = (EditText) findViewById(R.id.chat_input);
		mList = (ListView) findViewById(R.id.chat_list);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_image).setOnClickListener(this);
		findViewById(R.id.btn_video).setOnClickListener(this);
		findViewById(R.id.btn_document).setOnClickListener(this);

		mAdapter = new ChatAdapter(this);
		mList.setAdapter(mAdapter);

		mServiceIntent = new Intent(this, XMPPService.class);
		mServiceIntent.setAction("org.whosthat.androidclient.XMPPSERVICE");
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The adapter is bound to this contact's jid and is recreated on each connection.
				mServiceAdapter = new XMPPChatServiceAdapter(IXMPPChatService.Stub.asInterface(service), mWithJabberID);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mServiceAdapter = null;
			}
		};
		// BIND_AUTO_CREATE starts the service if needed. The binding lasts until onDestroy.
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer is active only while the window is resumed, so messages are marked read
		// only while it is visible. The reload here catches up on anything that changed while
		// paused.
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
		// This unbinds the service bound in onCreate, and changeCursor(null) closes the last
		// cursor.
		unbindService(mServiceConnection);
		mAdapter.changeCursor(null);
	}

	/** Shows the conversation and marks what came in as read (for the sender too). */
	private void loadMessages() {
		// The LIKE pattern matches group_jid values that end with the broadcast suffix, keeping
		// group messages out of this one-to-one view.
		mAdapter.changeCursor(getContentResolver().query(ChatProvider.CONTENT_URI, PROJECTION,
				"jid = ? AND group_jid NOT LIKE ?",
				new String[] { mWithJabberID, "%" + PreferenceConstants.BROADCAST + "203.0.113.10" }, "date"));
		// The unread counter is keyed by the bare id from RemoveJid, so opening the chat clears
		// it.
		ChatProvider.ChatConstants.unreadChatCount.remove(Utils.RemoveJid(mWithJabberID));

		// Each unread incoming packet id gets a displayed notification before the rows switch to
		// read=1. The reload that this update triggers finds none left, so the loop ends. An
		// exception on one notification is caught so the rest still go out.
		Cursor unread = getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "pid" },
				"jid = ? AND from_me = 0 AND read = 0", new String[] { mWithJabberID }, null);
		while (unread.moveToNext()) {
			try {
				Utils.messageEventManager.sendDisplayedNotification(mWithJabberID, unread.getString(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When nothing is unread, nothing is written.
		if (unread.getCount() != 0) {
			ContentValues values = new ContentValues();
			values.put("read", 1);
			getContentResolver().update(ChatProvider.CONTENT_URI, values, "jid = ? AND from_me = 0 AND read = 0",
					new String[] { mWithJabberID });
		}
		unread.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			String text = mInput.getText().toString().trim();
			// With empty text or no service connection, nothing is sent and the input is kept. A
			// sent text shows up through the observer once the service stores it.
			if (text.length() != 0 && mServiceAdapter != null) {
				mServiceAdapter.sendMessage(mWithJabberID, text);
				mInput.setText("");
			}
			break;
		case R.id.btn_image:
			pick("image/*", REQUEST_IMAGE);
			break;
		case R.id.btn_video:
			pick("video/*", REQUEST_VIDEO);
			break;
		case R.id.btn_document:
			pick("*/*", REQUEST_DOCUMENT);
			break;
		case R.id.chat_header:
			// The profile screen receives the bare number, and its add-to-contact flag comes from
			// Utils.isNumeric on the displayed name. finish() closes this chat.
			Intent profile = new Intent(this, Recipient_View_Profile.class);
			profile.putExtra("recipient_name", mUserName);
			profile.putExtra("recipient_mobile", Utils.RemoveJid(mWithJabberID));
			profile.putExtra("recipient_add_to_contact", Utils.isNumeric(mUserName));
			startActivity(profile);
			finish();
			break;
		}
	}

	private void pick(String type, int requestCode) {
		// The MIME type filters the picker, and the result returns to onActivityResult with the
		// same request code.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without a URI are ignored.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// The content URI is turned into a file path, because both upload classes take a path.
		String path = Utils.getRealPathFromURI(this, data.getData().toString());
		if (requestCode == REQUEST_DOCUMENT) {
			// The extension is the text after the last dot, so "/sd/report.pdf" gives "pdf". A
			// path with no dot yields the whole path.
			String extension = path.substring(path.lastIndexOf('.') + 1);
			// The current time in milliseconds serves as the packet id. It is stored as the row's
			// pid and handed to UploadDocument.
			long packetID = System.currentTimeMillis();
			// The row is inserted before the upload with message and subject "DOC", so the
			// document appears in the list at once.
			ContentValues values = newOutgoingRow("DOC", "DOC");
			values.put("pid", String.valueOf(packetID));
			getContentResolver().insert(ChatProvider.CONTENT_URI, values);
			new UploadDocument(this, Utils.RemoveJid(myJid), Utils.RemoveJid(mWithJabberID), path, packetID,
					extension, mServiceAdapter, "ChatWindow").start();
		} else {
			mUploadPath = path;
			// "1" and "2" are the codes that isImage and isVideo recognise.
			mUploadType = requestCode == REQUEST_IMAGE ? "1" : "2";
			// No row is inserted yet; it appears only when the 1007 answer reaches
			// sendUploadedMedia.
			new UploadThread(this, path, mUploadType, "ChatWindow").start();
		}
	}

	/** Stores the uploaded image or video as an outgoing row and sends its address. */
	private void sendUploadedMedia(String url) {
		// The row stores the address as the message and the type code as the subject. The local
		// file_path lets the sender's row show and open the file without downloading it.
		ContentValues values = newOutgoingRow(url, mUploadType);
		values.put("file_path", mUploadPath);
		Uri row = getContentResolver().insert(ChatProvider.CONTENT_URI, values);
		// The new row's id and the file size in bytes, as a string, go out with the message.
		long insertId = ContentUris.parseId(row);
		String length = String.valueOf(new File(mUploadPath).length());
		if (mUploadType.equals("1")) {
			mServiceAdapter.sendImage(mWithJabberID, url, "", insertId, mUploadType, length);
		} else {
			mServiceAdapter.sendVideo(mWithJabberID, url, "", insertId, mUploadType, length);
		}
	}

	private ContentValues newOutgoingRow(String message, String subject) {
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("from_me", 1);
		values.put("jid", mWithJabberID);
		values.put("jid_name", mUserName);
		try {
			// Outgoing text is stored URL-encoded, for example "a b" becomes "a+b". bindView
			// decodes only from_me rows.
			values.put("message", URLEncoder.encode(message, "UTF-8"));
		} catch (Exception e) {
			// If encoding throws, the raw text is stored instead.
			values.put("message", message);
		}
		// read=0 shows as sent; bindView shows 1 as delivered and 2 as read.
		values.put("read", 0);
		values.put("subject", subject);
		return values;
	}

	/**
	 * Any of these subject codes, or the word "Image", counts as an image. Videos use their own
	 * set of codes below.
	 */
	private static boolean isImage(String subject) {
		return "1".equals(subject) || "4".equals(subject) || "9".equals(subject) || "Image".equals(subject);
	}

	private static boolean isVideo(String subject) {
		return "2".equals(subject) || "5".equals(subject) || "10".equals(subject) || "Video".equals(subject);
	}

	private class ChatAdapter extends CursorAdapter {

		ChatAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Both directions use one row layout; bindView sets the alignment per row.
			return getLayoutInflater().inflate(R.layout.chat_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int fromMe = cursor.getInt(cursor.getColumnIndex("from_me"));
			String message = cursor.getString(cursor.getColumnIndex("message"));
			String subject = cursor.getString(cursor.getColumnIndex("subject"));
			final String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
			String pid = cursor.getString(cursor.getColumnIndex("pid"));
			// When message is null the subject is shown instead, so the split below does not fail
			// on null.
			if (message == null) {
				message = subject;
			}
			message = message.split("#:#")[0];
			// Only own rows are decoded, because newOutgoingRow is what encodes them.
			if (fromMe == 1) {
				try {
					message = URLDecoder.decode(message, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			((LinearLayout) view).setGravity(fromMe == 1 ? Gravity.RIGHT : Gravity.LEFT);
			TextView text = (TextView) view.findViewById(R.id.chat_row_text);
			ImageView image = (ImageView) view.findViewById(R.id.chat_row_image);
			// Row views are recycled, so the image and the click listener are reset on every bind
			// before being set again.
			image.setVisibility(View.GONE);
			view.setOnClickListener(null);

			boolean media = isImage(subject) || isVideo(subject) || "DOC".equals(subject);
			if (media) {
				text.setText(isImage(subject) ? getString(R.string.chat_image)
						: isVideo(subject) ? getString(R.string.chat_video) : getString(R.string.chat_document));
				// A download starts only for incoming rows that have no local file and a pid not
				// started before. The row position is passed as a string.
				if (filePath == null && fromMe == 0 && pid != null && !mDownloads.contains(pid)) {
					mDownloads.add(pid);
					// The extension is taken from the address after its last dot.
					String extension = message.substring(message.lastIndexOf('.') + 1);
					new DownloaderThread(ChatWindow.this, ChatWindow.this, message,
							String.valueOf(cursor.getPosition()), subject, extension, pid).start();
				}
				if (isImage(subject) && filePath != null) {
					// The image is decoded scaled to fit 240 by 240.
					image.setImageBitmap(Utils.decodeImageFile(filePath, 240, 240));
					image.setVisibility(View.VISIBLE);
				}
				if (filePath != null) {
					// Images and videos open with a wildcard MIME type, and documents get a type
					// from their file extension.
					final String type = isImage(subject) ? "image/*" : isVideo(subject) ? "video/*"
							: Utils.getDataAndType(filePath.substring(filePath.lastIndexOf('.') + 1));
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent open = new Intent(Intent.ACTION_VIEW);
							open.setDataAndType(Uri.fromFile(new File(filePath)), type);
							startActivity(open);
						}
					});
				}
			} else {
				text.setText(message);
			}

			// Own messages get a status after the time. "failed" overrides read, then read=2 means
			// read, 1 means delivered, and anything else means sent.
			String info = SipHome.getTimeString(cursor.getLong(cursor.getColumnIndex("date")));
			if (fromMe == 1) {
				int read = cursor.getInt(cursor.getColumnIndex("read"));
				info = info + "  " + getString("failed".equals(cursor.getString(cursor.getColumnIndex("status")))
						? R.string.chat_status_failed
						: read == 2 ? R.string.chat_status_read
								: read == 1 ? R.string.chat_status_delivered : R.string.chat_status_sent);
			}
			((TextView) view.findViewById(R.id.chat_row_info)).setText(info);
		}
	}
}
