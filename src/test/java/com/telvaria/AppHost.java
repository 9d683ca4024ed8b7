/*
 * Plays the system's part for the app under Robolectric. It points the server host at this
 * machine, starts the backend replacement, and creates the XMPP and SIP services with their
 * binders registered for the app's bind intents. Call start once before any screen. next then
 * drives the activity launches the app records, and texts reads what a screen shows.
 */
package com.telvaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.XMPPService;

/**
 * Plays the system's part for the app under Robolectric: points the server-host setting at this
 * machine, starts the backend replacement, creates the bound services, and launches the activity
 * intents the app records.
 */
public final class AppHost {

	private AppHost() {
	}

	public static Application start() {
		Application app = RuntimeEnvironment.getApplication();
		// Set in both places because code may read either the static field or the stored
		// preference.
		telvariaApplication.SERVER_HOST = "127.0.0.1";
		app.getSharedPreferences(telvariaApplication.SERVER_PREFERENCES, 0).edit().putString("server_host", "127.0.0.1").commit();
		server.BackendServer.ensureStarted();
		Service xmpp = Robolectric.buildService(XMPPService.class).create().get();
		// One service instance serves both binds: this action is not the chat action, so it gets
		// the roster binder, and the next one gets the chat binder.
		bind(app, xmpp, new Intent(app, XMPPService.class).setAction("org.chatex.androidclient.XMPPSERVICE"));
		bind(app, xmpp, new Intent(app, XMPPService.class).setAction("org.whosthat.androidclient.XMPPSERVICE"));
		bind(app, Robolectric.buildService(com.telvaria.service.SipService.class).create().get(),
				new Intent("com.telvaria.service.SipService"));
		return app;
	}

	private static void bind(Application app, Service service, Intent intent) {
		// Registers the binder from onBind under this intent, so a bindService with an equal
		// intent receives it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** Idles the main looper, then launches the next activity the app started, if any. */
	public static Activity next(Application app) {
		// Idling first lets posted startActivity calls run; an intent without a component returns
		// null, just like no intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup drives the activity through create, start and resume before it is made
			// visible.
			return Robolectric.buildActivity(cls, intent).setup().visible().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts the screen shows, top to bottom. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
