/*
 * Checks the connectivity probe and the service that keeps PreferenceConstants.isInternetWorking
 * current. One test counts the open descriptors under /proc/self/fd across twenty probes to show
 * the probe closes its sockets. The other starts SipHome, takes the service intent it starts and
 * runs the service by hand. It then moves the server host from an unresolvable name to the
 * loopback address, and finally removes the active network. Tasks go to AccountFixture's paused
 * executor, so the polling loop settles it on each pass. stop destroys the service the second test
 * built.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telvaria.AccountFixture;
import com.telvaria.AppHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.util.PreferenceConstants;
import org.telvaria.androidclient.util.Utils;

/** Background: the connectivity service SipHome starts keeps isInternetWorking to the server host's reachability. */
@RunWith(RobolectricTestRunner.class)
public class InternetConnectivityTest {
	private Application app;
	private PausedExecutorService background;
	private ServiceController<InternetConnectivityService> service;

	@Before
	public void start() {
		app = AppHost.start();
		background = AccountFixture.background();
		PhoneBook.install();
		HomeFixture.signIn(app, "alice");
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Waits for the service's periodic check (first after 10 s, then every 3 s) to set the flag. */
	private boolean flagBecomes(boolean expected) throws InterruptedException {
		// 20 s covers the first check at 10 s plus several of the 3 s repeats.
		long end = System.currentTimeMillis() + 20000;
		while (PreferenceConstants.isInternetWorking != expected && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			// Settling on each pass delivers the results of any task the check has queued on the
			// paused executor.
			AccountFixture.settle(background);
		}
		return PreferenceConstants.isInternetWorking == expected;
	}

	@Test
	public void theProbeLeavesNoSocketOpen() throws Exception {
		File fds = new File("/proc/self/fd");
		// Counts descriptors before probing; every socket left open would add one.
		int before = fds.list().length;
		for (int i = 0; i < 20; i++)
			assertTrue(Utils.checkMyInternetAccess());
		long end = System.currentTimeMillis() + 5000; // the backend closes its end as it sees ours closed
		// A slack of 10 allows for unrelated descriptors, while twenty leaked sockets would exceed
		// it.
		while (fds.list().length >= before + 10 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(fds.list().length < before + 10);
	}

	@Test
	public void theFlagFollowsTheServerHostsReachability() throws Exception {
		// A name in the reserved .invalid domain never resolves, so the first check must clear the
		// flag.
		telvariaApplication.SERVER_HOST = "server.invalid";
		// The flag is set true first, so the assertion below shows that the check changed it.
		PreferenceConstants.isInternetWorking = true;
		HomeFixture.home(background);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(InternetConnectivityService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		service = Robolectric.buildService(InternetConnectivityService.class, started).create().startCommand(0, 1);
		AccountFixture.settle(background);
		assertFalse(PreferenceConstants.isInternetWorking);

		telvariaApplication.SERVER_HOST = "127.0.0.1";
		assertTrue(flagBecomes(true));

		// With no active network, the flag must drop even though the host is reachable.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(flagBecomes(false));
	}
}
