/*
 * Drives Login's sign-in button. With an empty user id, the field is flagged and nothing else
 * happens. With a refused user id, an alert says so; when the later group sync answers 'Fail', the
 * wait dialog closes and a retry alert is shown. Each test calls AppHost.start itself. The second
 * test routes AsyncTasks to AccountFixture's paused executor, which restoreExecutor clears
 * afterwards.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.telvariaApplication;

import com.telvaria.AccountFixture;
import com.telvaria.AppHost;
import com.telvaria.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void restoreExecutor() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	@Test
	public void signInWithEmptyUserIdFlagsTheFieldAndSendsNothing() {
		Application app = AppHost.start();
		Login login = Robolectric.buildActivity(Login.class).setup().visible().get();
		EditText password = (EditText) login.findViewById(R.id.edittext_password);
		// Puts focus on the password field, as a user typing there would.
		shadowOf(login).setCurrentFocus(password);
		password.setText("secret");
		login.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("User Id not be empty.", ((EditText) login.findViewById(R.id.edittext_userid)).getError().toString());
		// No dialog and no started activity show that validation stopped before any wait dialog or
		// navigation.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aRefusedUserIdIsToldAndSyncsThatKeepFailingEndTheWait() throws Exception {
		AppHost.start();
		PausedExecutorService background = AccountFixture.background();
		String userid = AccountFixture.newUser().userid;
		Login login = Robolectric.buildActivity(Login.class).setup().visible().get();
		EditText password = (EditText) login.findViewById(R.id.edittext_password);
		shadowOf(login).setCurrentFocus(password);
		password.setText("secret");
		((EditText) login.findViewById(R.id.edittext_userid)).setText("nobody" + userid);
		login.findViewById(R.id.btn_login).performClick();
		AccountFixture.settle(background);
		assertEquals("Invalid user id", AccountFixture.lastAlert());

		((EditText) login.findViewById(R.id.edittext_userid)).setText(userid);
		login.findViewById(R.id.btn_login).performClick();
		// The dialog is kept before settling so that its state can be checked after the failure
		// path.
		Dialog wait = ShadowDialog.getLatestDialog();
		AccountFixture.settle(background);
		// Any later attempt aims at a host that never resolves.
		telvariaApplication.SERVER_HOST = "server.invalid";
		login.GroupSyncResponse("Fail"); // as the sync task answers when the server cannot be reached
		// Several passes are needed because a failure may queue a further task, and one settle
		// drains only one layer.
		for (int i = 0; i < 5; i++)
			HomeFixture.settle(background);
		assertEquals("Please try again.", AccountFixture.lastAlert());
		assertFalse(wait.isShowing());
	}
}
