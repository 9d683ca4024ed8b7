/*
 * Holds process-wide static state and a configuration object built in onCreate. The adapters and
 * screens read and write that state directly, and getApp and getConfig reach the instance from any
 * Context.
 */
package org.telvaria.androidclient;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.example.mobilinkui.generics.ContactItem;

import java.util.ArrayList;
import java.util.List;

import org.telvaria.androidclient.data.telvariaConfiguration;

public class telvariaApplication extends Application {

	public static final String XMPP_IDENTITY_TYPE = "phone";
	public static final String XMPP_IDENTITY_NAME = "TelvaRia";
	public static boolean Iscontactsyn = false;
	public static String ActiveGroupName = "";
	/**
	 * The backend, SIP and ping host: the preference "server_host", read once at start from a file
	 * of its own, which sign-out and a failed sign-in leave alone.
	 */
	public static String SERVER_HOST = "203.0.113.10";
	public static final String SERVER_PREFERENCES = "server";
	private telvariaConfiguration mConfig;
	/**
	 * Shared by every participant adapter, and each adapter constructor clears it.
	 */
	public static List<ContactItem> selected_contact=new ArrayList<ContactItem>();
	
	
	public void onCreate() {
		// When the "server" file has no entry, the value above is kept.
		SERVER_HOST = getSharedPreferences(SERVER_PREFERENCES, MODE_PRIVATE).getString("server_host", SERVER_HOST);
		mConfig =  new telvariaConfiguration(PreferenceManager.getDefaultSharedPreferences(this));
	}

	public static telvariaApplication getApp(Context ctx) {
		// Throws ClassCastException unless this class is the application class declared for the
		// app.
		return (telvariaApplication) ctx.getApplicationContext();
	}

	public static telvariaConfiguration getConfig(Context ctx) {
		// Returns null if called before onCreate has run.
		return getApp(ctx).mConfig;
	}

	public static void setActiveGroupName(String name) {
		ActiveGroupName = name;
	}
}
