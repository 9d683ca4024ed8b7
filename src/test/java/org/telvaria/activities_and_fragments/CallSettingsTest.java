/*
 * Follows SettingScreen's "Call setting" entry through its confirmation alert to the PREFS_GLOBAL
 * intent, checks that the intent resolves to PrefsGlobal, and edits server_host there. A binder
 * from a created XMPPService is registered with the shadow application first, so SettingScreen can
 * bind to the chat service under Robolectric. The final check reads the server preferences file,
 * not the default preferences.
 */
package org.telvaria.activities_and_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.telvaria.R;
import com.telvaria.ui.PrefsGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telvaria.androidclient.service.XMPPService;
import org.telvaria.androidclient.telvariaApplication;

/** SettingScreen's "Call setting" opens the PREFS_GLOBAL screen, which edits server_host. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

	@Test
	@SuppressWarnings("deprecation")
	public void callSettingOpensTheServerSetting() {
		Application app = RuntimeEnvironment.getApplication();
		Intent chat = new Intent(app, XMPPService.class).setAction("org.chatex.androidclient.XMPPSERVICE");
		// Any bindService with an intent equal to this one is answered with this component and
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(chat, new ComponentName(app, XMPPService.class),
				Robolectric.buildService(XMPPService.class, chat).create().get().onBind(chat));
		SettingScreen screen = Robolectric.buildActivity(SettingScreen.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Position 0 is the "Call setting" entry.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Runs the posted work so the confirmation alert is showing before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.setting_alert), shadowOf(dialog).getMessage().toString());
		// Confirming starts the settings screen; the next idle lets that happen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The screen is started for a result, so it appears among activities started for result.
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.telvaria.ui.action.PREFS_GLOBAL", started.getAction());
		// Resolving through the package manager shows that the manifest maps this action to
		// PrefsGlobal.
		ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
		assertNotNull(target);
		assertEquals(PrefsGlobal.class.getName(), target.activityInfo.name);

		PrefsGlobal prefs = Robolectric.buildActivity(PrefsGlobal.class, started).setup().get();
		EditTextPreference host = (EditTextPreference) prefs.findPreference("server_host");
		// Before any edit the preference shows the configured default host.
		assertEquals("203.0.113.10", host.getText());
		host.setText("127.0.0.1");
		// setText persists at once, into the SERVER_PREFERENCES file.
		assertEquals("127.0.0.1", app.getSharedPreferences(telvariaApplication.SERVER_PREFERENCES, 0).getString("server_host", null));
	}
}
