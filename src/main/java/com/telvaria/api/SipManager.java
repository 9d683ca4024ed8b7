/*
 * Gathers preference key strings in one class that cannot be instantiated, so every screen reads
 * and writes the same names; the values themselves live in the preference store, not here.
 */
package com.telvaria.api;

/**
 * Keys of the preferences that hold the signed-in account and the values handed between screens.
 */
public final class SipManager {
	/**
	 * Holds the signed-in user name; SipHome treats the value "default" as signed out.
	 */
	public static final String LOGIN_USERNAME_VAL = "login_username";
	/** The md5 chat password, which is also the SIP password. */
	public static final String LOGIN_PASSWORD_VAL = "login_password";
	public static final String ACCOUNT_NUMBER_VAL = "account_number";
	public static final String FIRST_NAME_VAL = "first_name";
	public static final String LAST_NAME_VAL = "last_name";
	public static final String EMAIL_NAME_VAL = "email_name";
	/** The last credit read by the dialler. */
	public static final String NUMPAD_BALANCE = "numpad_balance";
	/** Set when a number was picked in ContactDetailActivity, so the contacts tab turns to the dialler. */
	public static final String FROM_CONTACT_DETAIL_ACTIVITY = "from_contact_detail_activity";
	/** A number handed to the dialler tab. */
	public static final String CALL_HISTORY_NUMBER_TO_CALL = "call_history_number_to_call";

	/**
	 * Private constructor: the class holds only constants.
	 */
	private SipManager() {
	}
}
