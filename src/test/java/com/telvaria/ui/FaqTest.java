/*
 * Opens the FAQ screen and checks its header and the asset URL its WebView loaded. It then reads
 * faq.html from the app's assets to confirm the page exists and holds the FAQ heading.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.telvaria.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ReadAsset shows the FAQ page shipped in the assets. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

	@Test
	public void showsTheFaqAsset() throws Exception {
		ReadAsset screen = Robolectric.buildActivity(ReadAsset.class).setup().get();
		assertEquals("F.A.Q.", ((TextView) screen.findViewById(R.id.header_text)).getText().toString());
		WebView web = (WebView) screen.findViewById(R.id.webview);
		assertEquals("file:///android_asset/faq.html", shadowOf(web).getLastLoadedUrl());
		InputStream in = screen.getAssets().open("faq.html");
		// The \A delimiter matches only the start of input, so next() returns the whole file as
		// one token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(page.contains("Frequently asked questions"));
	}
}
