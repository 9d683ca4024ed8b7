package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.telvaria.AppHost;
import com.telvaria.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void signInWithEmptyUserIdFlagsTheFieldAndSendsNothing() {
		Application app = AppHost.start();
		Login login = Robolectric.buildActivity(Login.class).setup().visible().get();
		EditText password = (EditText) login.findViewById(R.id.edittext_password);
		shadowOf(login).setCurrentFocus(password);
		password.setText("secret");
		login.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("User Id not be empty.", ((EditText) login.findViewById(R.id.edittext_userid)).getError().toString());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
