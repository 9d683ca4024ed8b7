/*
 * Key names shared by the list adapters: the group row key, the contact id key and the keys for
 * each child row map.
 */
package org.telvaria.androidclient.util;

public class AdapterConstants {
	public static final String[] GROUP_NAME = new String[] { "groupName" };

	public static final String CONTACT_ID = "contactId";

	/**
	 * Names of the keys for the maps in the children list.
	 */
	public static final String[] CHILD_DATA_KEYS = new String[] { "screenName",
			"statusMode" };
}
