/*
 * Checks the in-app web screens. SipHome's menu items and ProfileScreen's add-funds button each
 * start an activity with a header and a WebView, and the test reads which page that WebView last
 * loaded. setUp starts the app, installs the phone book, signs a user in and builds the home
 * screen. Network state is changed through the shadow ConnectivityManager, and the screen's
 * WebViewClient callbacks are called directly to check error, sign-in and redirect handling.
 */
package org.telvaria.activities_and_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telvaria.AccountFixture;
import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.ui.HomeFixture;
import com.telvaria.ui.PhoneBook;
import com.telvaria.ui.SipHome;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.telvaria.androidclient.telvariaApplication;

/** The web pages, opened from SipHome's menu and ProfileScreen as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * The page the news screen loads first and falls back to after a failed page.
	 */
	private static final String FEED = "http://feeds.bbci.co.uk/news/rss.xml";
	private Application app;
	private SipHome home;

	@Before
	public void start() {
		app = AppHost.start();
		PhoneBook.install();
		HomeFixture.signIn(app, "alice");
		home = HomeFixture.home(HomeFixture.background());
	}

	@After
	public void restoreExecutor() {
		// Clears any executor override the home fixture set up, so it does not leak into other
		// tests.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.webview);
	}

	private Activity open(int menuItem) {
		// The menu click only starts an activity, so AppHost.next is what builds and returns it.
		shadowOf(home).clickMenuItem(menuItem);
		return AppHost.next(app);
	}

	/** The title and the address the opened page loads. */
	private static String page(Activity screen) {
		// When nothing was loaded the address part reads "null", as the offline test expects.
		return ((TextView) screen.findViewById(R.id.header_text)).getText() + " " + shadowOf(web(screen)).getLastLoadedUrl();
	}

	private Activity addFunds() {
		Activity profile = Robolectric.buildActivity(ProfileScreen.class).setup().get();
		profile.findViewById(R.id.btn_addfunds).performClick();
		// Returns null when the button starts nothing, which is what the offline test checks.
		return AppHost.next(app);
	}

	@Test
	public void eachKeyLoadsItsPageForTheStoredUser() {
		// Every entry loads the same account page with the signed-in name as its user parameter
		// and a different fragment.
		assertEquals("My Account http://www.sampleapp.example/account/?user=alice#my-account", page(open(R.id.menu_my_account)));
		assertEquals("Order Packages http://www.sampleapp.example/account/?user=alice#order-packages",
				page(open(R.id.menu_order_services)));
		assertEquals("Club Packages http://www.sampleapp.example/account/?user=alice#moboclub", page(open(R.id.menu_club)));
		assertEquals("Add Funds http://www.sampleapp.example/account/?user=alice#add-funds", page(addFunds()));
	}

	@Test
	public void offlineNoPageIsLoadedAndAddFundsNeedsTheServer() {
		// With no active network, screens still open and set their header but load no page.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("My Account null", page(open(R.id.menu_my_account)));
		assertNull(shadowOf(web(open(R.id.menu_news))).getLastLoadedUrl());

		// An unresolvable server host stands in for an unreachable backend, so add funds starts no
		// screen and only shows the alert.
		telvariaApplication.SERVER_HOST = "server.invalid";
		assertNull(addFunds());
		assertEquals("Check Your Internet Connectivity", AccountFixture.lastAlert());
	}

	@Test
	public void newsLoadsTheFeedAndGoesBackToItAfterAFailedPage() {
		Activity news = open(R.id.menu_news);
		WebView web = web(news);
		assertEquals(FEED, shadowOf(web).getLastLoadedUrl());

		String story = "https://www.bbc.co.uk/news/world";
		web.loadUrl(story);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A failed story page makes the client reload the feed and show a toast.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", story);
		assertEquals(FEED, shadowOf(web).getLastLoadedUrl());
		assertEquals("May be technical issue occurs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void httpAuthIsAnsweredOnlyForTheConfiguredHostAndRealm() {
		WebView web = web(open(R.id.menu_my_account));
		final List<String> answers = new ArrayList<String>();
		// Records each answer in order: the user name on proceed, or "cancel".
		HttpAuthHandler handler = new HttpAuthHandler() {
			public void proceed(String user, String password) {
				answers.add(user);
			}

			public void cancel() {
				answers.add("cancel");
			}
		};
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A request from another host is cancelled, while the configured host with the same realm
		// is answered with the user name.
		client.onReceivedHttpAuthRequest(web, handler, "other.example", "sampleapp");
		client.onReceivedHttpAuthRequest(web, handler, "www.sampleapp.example", "sampleapp");
		assertEquals("[cancel, YOUR_HTTP_AUTH_USERNAME]", answers.toString());
	}

	@Test
	public void aRedirectLeavesNoDialogAndAFailingFeedIsNotReloaded() {
		WebView web = web(open(R.id.menu_news));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A start, a redirected start and a finish in a row must leave none of the shown dialogs
		// still up.
		client.onPageStarted(web, FEED, null);
		client.onPageStarted(web, FEED.replace("http:", "https:"), null);
		client.onPageFinished(web, FEED.replace("http:", "https:"));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());

		final List<String> started = new ArrayList<String>();
		// The old client is still held in client; this recording client only notes any page start
		// that follows.
		web.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				started.add(url);
			}
		});
		shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // loads from now on start pages
		// An error on the feed itself must not reload the feed, or a failing feed would keep
		// reloading.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", FEED);
		// Runs any posted work, so an empty list proves no reload was queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", started.toString());
	}
}
