/*
 * Static, process-wide state shared by screens and services; the maps are ConcurrentHashMaps and
 * the sync flag is volatile, while the lists are plain ArrayLists.
 */
package org.telvaria.androidclient.util;

import com.example.mobilinkui.generics.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared state and constants of the chat side.
 */
public class PreferenceConstants {

	public static boolean isInternetWorking = false;
	/**
	 * volatile so a write on one thread is seen by others.
	 */
	public static volatile boolean iscontactSyncRunning = false;

	/** Normalised phone numbers sent by the contact sync. */
	public static List<String> IDNumber = new ArrayList<String>();
	public static List<ContactItem> DeviceContacts = new ArrayList<ContactItem>();
	public static List<ContactItem> TelvariaContacts = new ArrayList<ContactItem>();

	/** A group's broadcast jid is group id + BROADCAST + chat domain, e.g. "team_7#broadcast@203.0.113.10". */
	public static final String BROADCAST = "#broadcast@";
	/** Joins the fields of group notices and of evoprate_media values (used with String.split). */
	public static final String SEPARATOR = "#:#";

	/**
	 * Projections: a cursor's column index follows this order, so group_name is index 2.
	 */
	public static final String[] GROUP_QUERY = new String[] { "_id", "group_jid", "group_name", "members",
			"admin_jid", "creation_date", "group_pic" };
	public static final String[] CONTACT_QUERY = new String[] { "_id", "jid", "name", "mobile", "status_message",
			"contact_type", "image_uri" };

	/** Now in seconds, refreshed by the chats tab's timer. */
	public static long CURRENTTIMESTAMP = System.currentTimeMillis() / 1000;
	/** Evaporating messages: expiry second -> pid. */
	public static Map<Long, String> evoprate_msg_list = new ConcurrentHashMap<Long, String>();
	/** Evaporating media: pid -> MediaStore id + SEPARATOR + flag ("1" keeps the gallery copy). */
	public static Map<String, String> evoprate_media = new ConcurrentHashMap<String, String>();
}
