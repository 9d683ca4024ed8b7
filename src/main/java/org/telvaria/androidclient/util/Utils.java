/*
 * Static helpers for an Android chat client: they show dialogs, check connectivity, reshape user
 * and group IDs, format text and dates, and turn images into thumbnails and back. A set of public
 * static maps and lists acts as an in-memory contact cache. The write and read methods save it to
 * and load it from InternalStorage under fixed keys, and readroster refills RosterMAP from the
 * roster provider. Other lookups query content providers for chat, room and contact rows, or the
 * platform's phone-number lookup. Those that change chat rows broadcast "New_Message" afterwards.
 */
package org.telvaria.androidclient.util;

import org.telvaria.androidclient.telvariaApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.telvaria.R;
import com.telvaria.customdialog.QustomDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smackx.MessageEventManager;
import org.telvaria.androidclient.data.ChatProvider;
import org.telvaria.androidclient.data.ContactProvider;
import org.telvaria.androidclient.data.RoomProvider;
import org.telvaria.androidclient.data.RosterProvider;

/**
 * Holds only static members; every cache field here is shared by the whole process, so any caller
 * that writes one changes what all later readers see.
 */
public class Utils {

	/**
	 * The dialog is shown first and the custom layout is set after; if either step throws, the
	 * stack trace is printed and the dialog is still returned, so the caller always gets a
	 * non-null dialog to dismiss.
	 */
	public static ProgressDialog displayProgressDialog(Context mContext) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		try {
			dialog.show();
			dialog.setContentView(R.layout.progressdialog);
			dialog.setCancelable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * Keeps the part before the first "@", so "alice@host/res" gives "alice"; input without "@" is
	 * returned unchanged. A null JID throws NullPointerException.
	 */
	public static String getnameFromJid(String JID) {
		String number;
		if (JID.contains("@")) {
			number = JID.split("@")[0];
		} else {
			number = JID;
		}
		return number;

	}

	/**
	 * Builds the dialog but does not show it; the caller must call show(). The dialog cannot be
	 * dismissed by back press, only by its Ok button.
	 */
	public static AlertDialog alertDialogWithMessage(final Context mContext,
			String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(mContext.getString(R.string.message))
 .setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				});

		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}

	/**
	 * Reports whether a mobile network is available, not whether it is connected; false when the
	 * device reports no mobile network info.
	 */
	public static boolean checkMobileDataUsage(Context context) {
		boolean mob_avail = false;
		ConnectivityManager cm;
		cm = (ConnectivityManager) context
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no info for it
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mob_avail = mobile != null && mobile.isAvailable();
		return mob_avail;
	}

	/**
	 * True when either the mobile or the Wi-Fi network is connected at the moment of the call.
	 */
	public static boolean checkInternetConn(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// a device without a mobile or Wi-Fi radio has no info for it
		return (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected());
	}

	/**
	 * Shows the dialog immediately; any exception while building or showing it is ignored, so
	 * nothing appears and the caller is not told.
	 */
	public static void Dialog(Activity activity, String dialogmsg, String Message) {
		try {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
			alertbox.setTitle(dialogmsg);
			alertbox.setMessage(Message);
			alertbox.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();

						}
					});
			alertbox.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Also stores the preferences and a fresh editor in the static fields; returns null when
	 * "account_jabberID" was never saved, unlike getLoggedIn_UsernamewithDomain, which returns "".
	 */
	public static String getLoggedIn_Username(Context context) {

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();

		String ID = sharedPreferences.getString("account_jabberID", null);
		
		 
		return ID;
	}

	public static String adddomain_username(String username) {
		if (!username.contains("@203.0.113.10")) {
			username = username + "@" + "203.0.113.10";
			return username;
		} else {
			return username;
		}

	}

	/**
	 * Uppercases the first character and lowercases the rest: "hELLO" gives "Hello". The text must
	 * be non-empty, since substring(0, 1) throws on "".
	 */
	public static String formatString_toCapital(String text) {
		text = text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
		return text;
	}
	
	/**
	 * Column or key names, exposed as constants so that callers use the same strings.
	 */
	public static final String ContactName = "contact_name";
	public static final String ContactNumber = "contact_number";
	public static final String Contact_isFav = "isfavorite";

	private static SharedPreferences.Editor editor;
	private static SharedPreferences sharedPreferences;
	public static MessageEventManager messageEventManager = null;

	/**
	 * Process-wide flags; nothing in this class reads or writes them.
	 */
	public static boolean GetcontactfromList = false;
	public static boolean Editbeforecalling = false;
	public static boolean Placecall = false;
	public static boolean Isdevicecontact = false;
	public static boolean FromChatwindow = false;
	public static boolean Autologin = false;

	/**
	 * Saves the three phone-contact caches under the keys "MAP", "Contactlist" and "IMAGEMAP",
	 * which readcontact reads back. A failed write is ignored without a trace, and once a write
	 * fails the later ones are skipped.
	 */
	public static void Writecontact(Context context) {
		try {
			InternalStorage.writeObject(context, "MAP", PhoneConatctListMap);
			InternalStorage.writeObject(context, "Contactlist",
					PhoneContactlist);
			InternalStorage.writeObject(context, "IMAGEMAP", contactimagemap);
		} catch (Exception e) {
		}

	}

	/**
	 * Loads the caches in the same order as Writecontact writes them; if one read throws, the
	 * later fields keep their previous values.
	 */
	public static void readcontact(Context context) {
		try {
			PhoneConatctListMap = (Map) InternalStorage.readObject(context,
					"MAP");

			PhoneContactlist = (List<String[]>) InternalStorage.readObject(
					context, "Contactlist");

			contactimagemap = (Map) InternalStorage.readObject(context,
					"IMAGEMAP");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves the server-side contact map under "contacts" and the ID map under "IDMAP";
	 * readservercontact and readserverID read each of them back separately.
	 */
	public static void Writeservercontact(Context context) {
		try {

			InternalStorage.writeObject(context, "contacts",
					talkhomecontactmap);
			InternalStorage.writeObject(context, "IDMAP", talkhomeIDtmap);

		} catch (Exception e) {
		}

	}

	/**
	 * Replaces talkhomecontactmap with the stored "contacts" object; on failure the old map stays.
	 */
	public static void readservercontact(Context context) {
		try {
			talkhomecontactmap = (Map) InternalStorage.readObject(context,
					"contacts");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces talkhomeIDtmap with the stored "IDMAP" object; on failure the old map stays.
	 */
	public static void readserverID(Context context) {
		try {
			talkhomeIDtmap = (Map) InternalStorage
					.readObject(context, "IDMAP");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes only the "contacts" key, leaving "IDMAP" as last saved.
	 */
	public static void WriteUpdatedcontact(Context context) {
		try {

			InternalStorage.writeObject(context, "contacts",
					talkhomecontactmap);

		} catch (Exception e) {
		}

	}

	public static Map PhoneConatctListMap = new HashMap();
	public static Map talkhomecontactmap = new HashMap();
	public static Map talkhomeIDtmap = new HashMap();
	public static List<String[]> PhoneContactlist = new ArrayList<String[]>();

	/**
	 * Resolves in two steps: talkhomecontactmap maps the JID to a key, and PhoneConatctListMap
	 * maps that key to a display name. When the JID is unknown, or the second map has no entry
	 * (its null makes toString throw), the JID itself is returned.
	 */
	public static String GetconatctName(String JID) {
		String name;
		try {
			if (talkhomecontactmap.containsKey(JID)) {
				name = talkhomecontactmap.get(JID).toString();
				name = PhoneConatctListMap.get(name).toString();
				return name;
			} else {
				name = JID;
				return name;
			}
		} catch (Exception e) {
			name = JID;
			return name;
		}

	}

	/**
	 * Pads to two decimals: "5" gives "5.00" and "1.5" gives "1.50"; "1.25" and "1.234" are left
	 * as they are. Only the digits after the first dot are counted.
	 */
	public static String Setbalance(String balance) {
		try {
			if (balance.contains(".")) {

				String Amount = balance.substring(balance.indexOf(".") + 1,
						balance.length());
				if (Amount.length() == 1) {
					balance = balance + "0";
				}
			} else {
				balance = balance + ".00";
			}
		} catch (Exception e) {
		}

		return balance;

	}

	public static Map contactimagemap = new HashMap();
	public static Map RosterMAP = new HashMap();
	/**
	 * Shared list and map caches; the methods of this class do not use them.
	 */
	public static HashMap<String, List<String[]>> Hashmapconatcarraylist = new HashMap<String, List<String[]>>();
	public static List<String[]> SelectContactList = new ArrayList<String[]>();
	public static ArrayList<String> UserIdlist = new ArrayList<String>();
	public static Map sendsmsmap = new HashMap();

	/**
	 * Clearing first means RosterMAP holds only the current provider rows. Rows come sorted by
	 * alias, so when two JIDs share a user part the later row's status wins.
	 */
	public static void readroster(Context context) {


		RosterMAP.clear();

		Cursor cursor = context.getContentResolver().query(
				RosterProvider.CONTENT_URI, ROSTER_QUERY, null, null, "alias");

		final int JIDIdx = cursor.getColumnIndex("jid");
		final int MODE_IDX = cursor.getColumnIndex("status_mode");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String jid = cursor.getString(JIDIdx);

			int status_mode = cursor.getInt(MODE_IDX);
			// The key is the user part of the JID, for example "alice" for "alice@host", and the
			// status mode is stored as a String.
			RosterMAP.put(Utils.RemoveJid(jid), String.valueOf(status_mode));
			cursor.moveToNext();
		}
		cursor.close();

	}

	/**
	 * Whole-string match of an optional sign followed by digits, so "-42" is true, "12a" is false,
	 * and a lone "+" is true because the digits may be absent; empty or null is false.
	 */
	public static boolean isNumeric(String s) {

		return TextUtils.isEmpty(s) ? false : Pattern.compile("[-+]?[0-9]*")
				.matcher(s).matches();

	}

	/**
	 * Creates the telvaria directory, including any missing parents, before building the path. The
	 * name is a plain concatenation with no separators: "a", "b", "vid" and "99" give
	 * ".../telvaria/abvid99".
	 */
	public static String getVideoFileName(String senderJID,
			String receiverJID, String fileType, String longTimeVal) {
		String uriSting = null;
		File file = new File(Environment.getExternalStorageDirectory().getPath(),
				"telvaria/");
		if (!file.exists()) {
			file.mkdirs();
		}
		String fileName = senderJID + receiverJID + fileType + longTimeVal;
		uriSting = (file.getAbsolutePath() + "/" + fileName);
		return uriSting;
	}

	/**
	 * mkdir creates only the last level, so this relies on the telvaria directory existing, as
	 * getVideoFileName ensures. A failed createNewFile is logged and the File is returned anyway.
	 */
	public static File createFileAndDeleteOldFile(String senderJID,
			String receiverJID) {

		String dir = Environment.getExternalStorageDirectory() + "/telvaria/"
				+ "Images_Send";
		File directory = new File(dir);
		if (!directory.isDirectory()) {
			directory.mkdir();
		}
		long dtMili = System.currentTimeMillis();
		// The millisecond timestamp makes repeated calls for the same pair give different names.
		String fileName = senderJID + receiverJID + "image" + dtMili;
		File mFileTemp = new File(dir, fileName);
		try {
			mFileTemp.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mFileTemp;
	}

	/**
	 * Falls back to the number itself when no phone contact matches; ifcontactExists returns "" in
	 * that case instead.
	 */
	public static String contactExists(Context context, String number) {
		String name = number;

		// The number is URI-encoded so that characters such as "+" or "#" survive as a path
		// segment of the lookup URI.
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		try {
			if (cur.moveToFirst()) {

				name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

				return name;

			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return name;
	}

	/**
	 * Resolves the path, fits the image within 240x240, compresses it to JPEG at quality 100 and
	 * Base64-encodes it. Null when the image cannot be decoded.
	 */
	public static String createThumb(String filePath, Context context) {
		String file = getRealPathFromURI(context, filePath);
		Bitmap thumb = decodeImageFile(file, 240, 240);
		if (thumb == null)
			return null;
		String thubmOfSEndFile = Base64.encodeBytes(getBytesFromBitmap(thumb));
		return thubmOfSEndFile;
	}

	public static String getRealPathFromURI(Context context, String contentURI) {
		String result;
		Uri contentUri = Uri.parse(contentURI);
		Cursor cursor = context.getContentResolver().query(contentUri, null,
				null, null, null);
		if (cursor == null) {
			result = contentUri.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = cursor.getString(idx);
			cursor.close();
		}
		return result;
	}

	/**
	 * Decodes, then scales to fit the requested box. The unscaled bitmap is recycled once the
	 * scaled copy exists. Any Throwable, including OutOfMemoryError, gives null.
	 */
	public static Bitmap decodeImageFile(String path, int DESIREDWIDTH,
			int DESIREDHEIGHT) {
		Bitmap scaledBitmap = null;
		try {
			Bitmap unscaledBitmap = ScalingUtilities.decodeFile(path,
					DESIREDWIDTH, DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);
			scaledBitmap = ScalingUtilities.createScaledBitmap(
				unscaledBitmap, DESIREDWIDTH,
				DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);
			unscaledBitmap.recycle();

		} catch (Throwable e) {
			scaledBitmap = null;
		}

		return scaledBitmap;

	}

	/**
	 * JPEG at quality 100, so the result is still lossy but at the encoder's highest quality.
	 */
	public static byte[] getBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * The inverse of createThumb's encoding step: null when the Base64 is invalid, and
	 * BitmapFactory also returns null for bytes that are not an image.
	 */
	public static Bitmap getBitmapFromDecodedStringThumb(String thumb) {
		byte[] decodedString = null;
		try {
			decodedString = Base64.decode(thumb);
		} catch (IOException e) {

			e.printStackTrace();
			return null;
		}
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		return decodedByte;
	}

	/**
	 * Integer division truncates, so 1999 ms gives 1.
	 */
	public static long getCurrentTimeInSec() {
		long sec = System.currentTimeMillis() / 1000;
		return sec;
	}

	public static String getDataAndType(String extension) {
		String dataAndType = null;
		if (extension.equals("doc") || extension.equals("docx")) {
			dataAndType = "application/msword";
		} else if (extension.equals("ppt") || extension.equals("pptx")) {
			dataAndType = "application/vnd.ms-powerpoint";
		} else if (extension.equals("xls") || extension.equals("xlsx")) {
			dataAndType = "application/vnd.ms-excel";
		} else if (extension.equals("pdf")) {
			dataAndType = "application/pdf";
		} else if (extension.equals("txt")) {
			dataAndType = "text/plain";
		} else {
			dataAndType = "*/*";
		}
		return dataAndType;
	}

	/**
	 * Sums every per-chat unread count in ChatProvider.ChatConstants.unreadChatCount; an empty map
	 * gives 0.
	 */
	public static int totalUnreadChat() {
		int total = 0;

		Iterator<Map.Entry<String, Integer>> iter = ChatProvider.ChatConstants.unreadChatCount
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Integer> mapEntry = iter
					.next();
			int count = mapEntry.getValue();
			total += count;
		}

		return total;
	}

	/**
	 * Height comes before width in the parameters. Each axis is scaled on its own, so the aspect
	 * ratio can change: a 100x50 bitmap with newWidth 200 and newHeight 50 gets scale factors 2
	 * and 1.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Errors end the copy silently, and neither
	 * stream is closed, so the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * True when any network is reported as active, without checking that it is connected.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Drops the resource part after the first "/": "alice@host/phone" gives "alice@host". A null
	 * JID is caught and returns null after printing the trace.
	 */
	public static String getjid(String JID) {
		String Number = JID;
		try {
		if (JID.contains("/")) {
			Number = JID.split("/")[0];
		} else {
			Number = JID;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Number;

	}

	/**
	 * Sets the "read" column on the chat row matching both the JID and the packet ID, then
	 * broadcasts the "New_Message" action so its receivers see the change.
	 */
	public static void changeMessageDeliveryStatus(String packetID,
			int new_status, String tojid, Context context) {
		ContentValues cv = new ContentValues();
		cv.put("read", new_status);
		context.getContentResolver().update(ChatProvider.CONTENT_URI, cv,
				"jid=? AND pid=?", new String[] { tojid, packetID });
		Intent intent = new Intent("New_Message");
		context.sendBroadcast(intent);
	}

	/**
	 * Marks the matching chat row's status as "failed" and broadcasts the same "New_Message"
	 * action as changeMessageDeliveryStatus.
	 */
	public static void updateDB(String tojid, String packetID, Context context) {
		ContentValues cv = new ContentValues();
		cv.put("status", "failed");
		context.getContentResolver().update(ChatProvider.CONTENT_URI, cv,
				"jid=? AND pid=?", new String[] { tojid, packetID });
		Intent intent = new Intent("New_Message");
		context.sendBroadcast(intent);
	}

	/**
	 * Columns queried by readroster; only "jid" and "status_mode" are read from the rows.
	 */
	private static final String[] ROSTER_QUERY = new String[] {
			"_id", "jid", "alias",
			"status_mode", "status_message" };

	/**
	 * Same result as getnameFromJid, except that a null JID returns null instead of throwing.
	 */
	public static String RemoveJid(String JID) {
		String Number = JID;
		try {
		if (JID.contains("@")) {
			Number = JID.split("@")[0];
		} else {
			Number = JID;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Number;

	}

	public static String ifcontactExists(Context context, String number) {
		String name = "";

		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		try {
			if (cur.moveToFirst()) {

				name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

				return name;

			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return name;
	}

	public static void addImageToGallery(String filePath, Context context) {

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);

		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	public static void addVideoToGallery(String filepath, Context context) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, System.currentTimeMillis());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.MediaColumns.DATA, filepath);
		context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				values);

	}

	public static String getLoggedIn_UsernamewithDomain(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String jabberid = sharedPreferences.getString("account_jabberID",
				"");
		return jabberid;
	}
	
	
	
	
	/**
	 * Columns requested from ContactProvider by the contact lookups below.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
		"_id", "jid",
		"name", "mobile",
		"status_message", "image_uri", "sipnumber", "contact_type" };
	
	
	

	/**
	 * Returns the text before the first underscore: "team_1234" gives "team", and a name without
	 * "_" is returned whole.
	 */
	public static String getGroupNamefromJID(String groupname){
		String strarray[] = groupname.split("_");
		return strarray[0].toString();
	}
	
	
	
	/**
	 * If several rows match, the last one's name is kept. When no row matches, the name falls back
	 * to the prefix from getGroupNamefromJID.
	 */
	public static String getGroupName(String _groupjid , Context context){

		
		String name="";
			String selection = "group_jid=?";
			Cursor cursor = context.getContentResolver().query(
					RoomProvider.CONTENT_URI, PreferenceConstants.GROUP_QUERY,
					selection, new String[] { _groupjid }, "group_name");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				name = cursor.getString(cursor
						.getColumnIndex("group_name"));
				cursor.moveToNext();
			}
			cursor.close();
		
		if (name == "") {
			name = getGroupNamefromJID(_groupjid );
		}
		
		return name;
	}
	
	

	/**
	 * Same split as RemoveJid but without the catch, so a null jid throws.
	 */
	public static String getuserID(String jid) {

		return jid.contains("@") ? jid.split("@")[0] : jid;

	}

	/**
	 * Formats in the device's default time zone with English month names: in UTC, 0 gives "1
	 * January 1970".
	 */
	public static String getDateString(long milliSeconds) {
		SimpleDateFormat dateFormater = new SimpleDateFormat("d MMMM yyyy",
				Locale.US);
		Date date = new Date(milliSeconds);
		return dateFormater.format(date);
	}

	/**
	 * Shown at once, cannot be cancelled by back press, and is closed only by its OK button.
	 */
	public static void showAlertDialog(Activity activity, String title,
			String message) {
		final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(
				activity).setTitle(title).setTitleColor("#2D5872")
				.setDividerColor("#2D5872").setMessage(message);
		qustomDialogBuilder.setCancelable(false);
		qustomDialogBuilder.setPositiveButton("OK",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
		qustomDialogBuilder.show();
	}

	/**
	 * JIDs with the fixed address suffix are reduced to their user part to match the stored jid
	 * column, and only rows with contact_type '1' count. If several rows match, the last row's
	 * image is kept. An exception returns whatever was decoded before it, which is null if it came
	 * on the first row.
	 */
	public static Bitmap getProfilePic(String JID , Context context){
		Bitmap my_btmp = null;
		Cursor cursor = null;
		try {
			if (JID.contains("@203.0.113.10")) {
				JID = getnameFromJid(JID);
				
			}
			
			String selection = "contact_type='1' AND jid=?";
			cursor = context.getContentResolver().query(
					ContactProvider.CONTENT_URI, PROJECTION_FROM,
					selection, new String[] { JID }, "name");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				
				String imageuri = cursor.getString(cursor.getColumnIndex("image_uri"));
				my_btmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(),Uri.parse(imageuri));
				cursor.moveToNext();
			}
			return my_btmp;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		 

		return my_btmp;
	}
	
	
	/**
	 * Returns the stored name of the last matching contact, defaulting to the user part of the
	 * JID, or to the JID when it lacks the fixed suffix; a query failure returns that default.
	 */
	public static String getContactName(String JID , Context context){
		String name;
		if (JID.contains("@203.0.113.10")) {
			name = getnameFromJid(JID);
			JID = name;
		}else{
			name = JID;
		}
		try {
			String selection = "contact_type='1' AND jid=?";
			Cursor cursor = context.getContentResolver().query(
					ContactProvider.CONTENT_URI, PROJECTION_FROM,
					selection, new String[] { JID }, "name");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				
				name = cursor.getString(cursor.getColumnIndex("name"));
				cursor.moveToNext();
			}
			cursor.close();
			return name;
		} catch (Exception e) {
			e.printStackTrace();
		}
	return name;	
	}
	
	
	/**
	 * Non-null avatar bytes are cropped to 69x69; otherwise the bundled img_myaccount drawable is
	 * decoded.
	 */
	public static Bitmap getBitmap(byte[] mAvatar,Context context) {
		Bitmap ava;
		if (mAvatar != null) {
			ava = scaleImage(69, 69, mAvatar);
		} else {
			ava = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.img_myaccount);

		}
		return ava;
	}
	/**
	 * Uses CROP logic, so the result fills the whole box; the intermediate bitmap is recycled
	 * after the scaled copy is made.
	 */
	public static Bitmap scaleImage(int widht, int hight, byte[] arrey) {
		Bitmap scaledBitmap = null;

		Bitmap unscaledBitmap = ScalingUtilities.decodeByte(arrey, 0,
				widht, hight, ScalingUtilities.ScalingLogic.CROP);

		scaledBitmap = ScalingUtilities.createScaledBitmap(
				unscaledBitmap, widht, hight,
				ScalingUtilities.ScalingLogic.CROP);
		unscaledBitmap.recycle();
		return scaledBitmap;

	}
	
/**
 * First asks the phone's contacts for a name, taking column 0 of the first row. If the result is
 * still numeric, either because nothing matched or because the name is all digits, the number is
 * looked up in ContactProvider's mobile column instead. There, the last matching row's name wins.
 */
public static String getContactNameUsingMobileNumber(String phoneNumber,Context context){
		
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = { android.provider.Contacts.PeopleColumns.NAME };
		// Use the ContactsContract lookup when the platform provides it
		try {
			// CONTENT_FILTER_URI is a static field, so the argument passed to get is ignored. When
			// the class is absent the older Contacts URI and NAME column are kept.
			Field f = Class.forName("android.provider.ContactsContract$PhoneLookup").getField("CONTENT_FILTER_URI");
			mBaseUri = (Uri) f.get(mBaseUri);
			projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
		} catch (Exception e) {

		}
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
		String contactName = phoneNumber;
	     if (cur.moveToFirst()) {
	  	 contactName = cur.getString(0);
	     }
	     if (isNumeric(contactName)) {

	    	 // Since the prefix is at most five characters, contains matches only an exact "00011"
	    	 // start: "00011555123" becomes "555123" for the mobile lookup. Otherwise the numeric
	    	 // name or the original number is used unchanged.
	    	 String upToNCharacters = phoneNumber.substring(0,  Math.min(phoneNumber.length(), 5)); 
		  	
	    	 // Strip the "00011" dialling prefix before matching stored mobile numbers
	    	 if (upToNCharacters.contains("00011")) {
	    		
			  		contactName = phoneNumber.substring(5);
			  		
			}
	    	 try {

	  	
	  		String selection = "mobile=?";
	  		
				Cursor cursor = context.getContentResolver().query(
						ContactProvider.CONTENT_URI, PROJECTION_FROM,
						selection, new String[] { contactName }, "name");
	  
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					String contact = cursor.getString(cursor
							.getColumnIndex("name"));
					String mobile = cursor.getString(cursor
							.getColumnIndex("mobile"));
					String id = cursor.getString(cursor
							.getColumnIndex("jid"));
					String number = cursor.getString(cursor
							.getColumnIndex("sipnumber"));

					String content = cursor.getString(cursor
							.getColumnIndex("image_uri"));
					contactName = contact;
					
					cursor.moveToNext();
				}
				cursor.close();
	  
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
	     }
	   
	       cur.close();
	    
		return contactName;
		
	}

/**
 * Returns the image_uri of the last contact whose jid matches, after the same "00011" prefix
 * stripping. A non-numeric input or no match gives null, while a query exception gives "".
 */
public static String getContactPic(String phoneNumber,Context context){

	String imageURI = null;
	
	
	    if (isNumeric(phoneNumber)) {
	    	 String upToNCharacters = phoneNumber.substring(0,  Math.min(phoneNumber.length(), 5)); 
			  	
	    	 // Strip the "00011" dialling prefix before matching stored jids
	    	 if (upToNCharacters.contains("00011")) {
	    		
			  		phoneNumber = phoneNumber.substring(5);
			  		
			}
	    	 try {

		  	
		  		String selection = "jid=?";
		  		
					Cursor cursor = context.getContentResolver().query(
							ContactProvider.CONTENT_URI, PROJECTION_FROM,
							selection, new String[] { phoneNumber }, "name");
		  
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {

						imageURI = cursor.getString(cursor
								.getColumnIndex("image_uri"));
						
						
						cursor.moveToNext();
					}
					cursor.close();
		  
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
		     }
		return imageURI;
	}



/**
 * Replaces the calling thread's StrictMode policy with one that permits everything, so that the
 * socket connect below is allowed even on the main thread. The policy stays in force on that
 * thread after the method returns.
 */
public static boolean checkMyInternetAccess() {

	 boolean isInternetWorking = false;

	 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	         .permitAll().build();
	 StrictMode.setThreadPolicy(policy);
	 
	 Socket sock = new Socket();
	 try {
	     // True only if a TCP connection to port 80 on SERVER_HOST completes within 1000 ms; the
	     // socket is closed either way, and a close error is ignored.
	     SocketAddress sockaddr = new InetSocketAddress(telvariaApplication.SERVER_HOST, 80);
	     int timeoutMs = 1000;
	     sock.connect(sockaddr, timeoutMs);
	     isInternetWorking = true;
	 }
	 catch(Exception e) {
	     e.printStackTrace();
	 }
	 finally {
	     try {
	         sock.close();
	     } catch (IOException e) {
	     }
	 }
	
	 return isInternetWorking;
	}


}
