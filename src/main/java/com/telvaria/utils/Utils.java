/*
 * Builds GET addresses for the account service by appending query parameters to one base that ends
 * in "?", so the first parameter needs no separator. Every caller-supplied value passes through
 * encode, so spaces and reserved characters cannot split the query. It also checks e-mail syntax.
 */
package com.telvaria.utils;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.telvaria.androidclient.telvariaApplication;

/**
 * Addresses of the account web service (server.php on the server host, answered in JSON) and the
 * e-mail check of the account screens.
 */
public class Utils {

	private static String serverUrl() {
		return "http://" + telvariaApplication.SERVER_HOST + "/app1/ws1/server.php?";
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty value. For example, "a b&c" gives "a+b%26c".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this branch returns the raw value only if that
			// encoder were missing.
			return value;
		}
	}

	/** Calls of the user in one month (1 to 12). */
	public static String accounthistory(int year, int month, String userid) {
		// The month is padded to two digits, so month 3 gives "month=03", while the year is
		// written as given.
		return serverUrl() + "month=" + String.format("%02d", month) + "&year=" + year + "&name=" + encode(userid);
	}

	public static String checkRate(String userid, String destination) {
		return serverUrl() + "action=checkrate&name=" + encode(userid) + "&destination=" + encode(destination);
	}

	public static String changepin(String userid, String currentPin, String newPin) {
		return serverUrl() + "action=changepin&name=" + encode(userid) + "&pin=" + encode(currentPin) + "&newpin="
				+ encode(newPin);
	}

	public static String personalinfo(String userid, String firstName, String lastName, String email,
			String accountNumber, String password) {
		return serverUrl() + "action=personalinfo&name=" + encode(userid) + "&firstname=" + encode(firstName)
				+ "&lastname=" + encode(lastName) + "&emailaddress=" + encode(email) + "&mobile="
				+ encode(accountNumber) + "&password=" + encode(password);
	}

	public static boolean isEmailValid(String email) {
		// A null address gives false instead of reaching the matcher.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
