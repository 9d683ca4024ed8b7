/*
 * Stands in for the Android system during tests that walk through sign-in and sign-out. It keeps
 * its own stack of activity controllers and owns one controller each for the chat, ping and SIP
 * services. launch() pushes screens, and settle() is the loop that drains Robolectric's queues of
 * started and stopped services and activities. Each queued item is turned into the matching
 * lifecycle calls on that state, repeating until a round changes nothing. waitFor() and
 * waitForTop() call settle() repeatedly, and close() must be called at the end to tear the
 * services down.
 */
package com.telvaria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.telvaria.service.SipService;
import com.telvaria.ui.Login;
import com.telvaria.ui.PingService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.service.XMPPService;

/**
 * Plays the system's part along the sign-in and sign-out paths: launches the activities the app
 * starts (the one below comes back when the top one finishes; finished ones are destroyed), and
 * runs the services it starts and stops: one chat service serving every binding, destroyed once
 * stopped and no screen is bound to it, then made anew; PingService, whose ping runs on a real
 * thread; the SIP engine stand-in.
 */
public final class Device {
	private final ShadowApplication shadow;
	private final Application app;
	private final PausedExecutorService background;
	/**
	 * Controllers of the live screens, bottom first; the last entry is the top screen.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Screens that were paused and stopped because another was launched over them. Set membership
	 * makes each screen get stopped once and restarted once.
	 */
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<ActivityController<? extends Activity>>();
	private ServiceController<XMPPService> chat;
	/**
	 * Set when the app stops the chat service, and cleared by a later start that carries extras.
	 * The service is only replaced once this is true and no screen still binds it.
	 */
	private boolean chatStopped;
	/**
	 * Null until PingService is first started, and reset to null when it is stopped so that the
	 * next start builds a fresh one.
	 */
	private ServiceController<PingService> ping;
	private ServiceController<SipService> sip;

	public Device(Application app, PausedExecutorService background) {
		this.app = app;
		this.shadow = shadowOf(app);
		this.background = background;
		// The chat service exists from construction, so the first bindService from any screen
		// already finds a binder.
		newChatService();
	}

	private void newChatService() {
		chat = Robolectric.buildService(XMPPService.class).create();
		chatStopped = false;
		// Both actions map to the same component and the same binder, so every binding reaches
		// this one chat instance.
		for (String action : new String[] { "org.chatex.androidclient.XMPPSERVICE", "org.whosthat.androidclient.XMPPSERVICE" }) {
			Intent intent = new Intent(app, XMPPService.class).setAction(action);
			shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, XMPPService.class),
					chat.get().onBind(intent));
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public Activity launch(Intent intent) {
		// Stops the current top only if it is not already in the stopped set; a screen launched
		// over an already stopped top does not stop it twice.
		if (!stack.isEmpty() && stopped.add(stack.get(stack.size() - 1)))
			stack.get(stack.size() - 1).pause().stop();
		try {
			// The class comes from the explicit component in the intent. An intent without a
			// component would throw here, and an unknown class becomes an IllegalStateException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(cls, intent).setup().visible());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return top();
	}

	/** Runs the app's work, background tasks and the system's answers until nothing is left. */
	public void settle() {
		// Each pass sets busy whenever it acted on something, so the loop ends only after a full
		// pass finds every queue empty.
		for (boolean busy = true; busy;) {
			AccountFixture.settle(background);
			busy = false;
			// The stopped services are drained before finishing screens are handled, so
			// chatStopped is already current when chatBound() is checked below.
			for (Intent i; (i = shadow.getNextStoppedService()) != null; busy = true)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(PingService.class.getName())) {
					if (ping != null)
						ping.destroy();
					ping = null;
				} else if (i.getComponent() != null && i.getComponent().getClassName().equals(XMPPService.class.getName()))
					chatStopped = true;
			// Iterates over a copy because finishing screens are removed from the stack inside the
			// loop.
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack))
				if (c.get().isFinishing()) {
					stack.remove(c);
					(stopped.remove(c) ? c : c.pause().stop()).destroy();
					busy = true;
				}
			// The order matters: destroying the screens first drops their bindings, and only then
			// can an unbound, stopped chat service be replaced.
			if (chatStopped && !chatBound()) {
				chat.destroy();
				newChatService();
				busy = true;
			}
			for (Intent i; (i = shadow.getNextStartedService()) != null; busy = true)
				start(i);
			// what the screens started until now; what these start comes next round
			List<Intent> started = new ArrayList<Intent>();
			// Intents without a component are dropped rather than launched.
			for (Intent i; (i = shadow.getNextStartedActivity()) != null;)
				if (i.getComponent() != null)
					started.add(i);
			for (Intent i : started) {
				launch(i);
				busy = true;
			}
			// If the surviving top was stopped when something was launched over it, it is
			// restarted and resumed, which is how the screen below comes back.
			if (!stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1))) {
				stack.get(stack.size() - 1).restart().resume();
				busy = true;
			}
		}
	}

	/** Robolectric records each bind as a start too: the app's starts carry extras, its binds none. */
	private void start(Intent i) {
		// Implicit intents have no component, so their action serves as the name; this is how the
		// SIP engine's start is matched.
		String name = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
		// PingService runs even without extras, while the other services ignore extras-less
		// intents as binds.
		if (i.getExtras() == null && !name.equals(PingService.class.getName()))
			return;
		if (name.equals(XMPPService.class.getName())) {
			chatStopped = false;
			// Clears chatStopped first, because a new start keeps the service alive even if a stop
			// was seen earlier.
			chat.withIntent(i).startCommand(0, 1);
		} else if (name.equals(PingService.class.getName())) {
			if (ping == null)
				ping = Robolectric.buildService(PingService.class, i).create();
			// The AsyncTask executor is set back to the default for this one start, so the ping's
			// task runs on a real thread; the paused background executor is restored right after.
			ShadowPausedAsyncTask.overrideExecutor(null);
			ping.withIntent(i).startCommand(0, 1);
			ShadowPausedAsyncTask.overrideExecutor(background);
		} else if (name.equals("com.telvaria.service.SipService")) {
			if (sip == null)
				sip = Robolectric.buildService(SipService.class, i).create();
			sip.withIntent(i).startCommand(0, 1);
		}
	}

	/** Whether a live screen holds its binding to the chat service (its field xmppServiceConnection). */
	private boolean chatBound() {
		for (ActivityController<? extends Activity> c : stack) {
			try {
				// Screens without the field throw NoSuchFieldException, which is swallowed below,
				// so they count as not bound.
				Field f = c.get().getClass().getDeclaredField("xmppServiceConnection");
				f.setAccessible(true);
				if (shadow.getBoundServiceConnections().contains(f.get(c.get())))
					return true;
			} catch (ReflectiveOperationException e) {
				// binds no chat service
			}
		}
		return false;
	}

	/** Ends the services: no ping or chat connection outlives the test. */
	public void close() throws Exception {
		if (ping != null)
			ping.destroy();
		ChatFixture.stop(chat);
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Settles until the condition holds, for at most 20 s. */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks the condition before each round and sleeps 50 ms between rounds. Once 20000 ms
		// pass, fail() throws an AssertionError and ends the loop.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				fail("condition not reached");
			settle();
		}
	}

	/** Settles until the top screen is of the class. */
	public <T extends Activity> T waitForTop(Class<T> cls) throws Exception {
		waitFor(() -> cls.isInstance(top()));
		return cls.cast(top());
	}

	/** Types the credentials into the Login on top and presses sign in. */
	public void signIn(String userid, String password) {
		Login login = (Login) top();
		((EditText) login.findViewById(R.id.edittext_userid)).setText(userid);
		EditText pwd = (EditText) login.findViewById(R.id.edittext_password);
		pwd.setText(password);
		// Moves the window's focus to the password field before the button is clicked.
		shadowOf(login).setCurrentFocus(pwd);
		login.findViewById(R.id.btn_login).performClick();
	}
}
