/*
 * Starts the app as a user would and follows it to the first screen that opens no further screen.
 * It then dumps that screen's texts and a PNG of it. NATIVE graphics mode makes decor.draw produce
 * real pixels. The qualifiers set a 360×640 dp screen at xhdpi, which is twice the baseline
 * density, so the image is 720×1280 px.
 */
package com.telvaria;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.telvaria.ui.SipHome;

/**
 * The app's start under Robolectric, its host; not a test (the README's start command runs it).
 * Starts the launcher, follows the screens it opens, prints the shown screen's texts and writes
 * target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = AppHost.start();
		Activity shown = Robolectric.buildActivity(SipHome.class).setup().visible().get();
		// Keeps taking the next screen the app opened until AppHost.next returns null; the last
		// one becomes the shown screen.
		for (Activity next = AppHost.next(app); next != null; next = AppHost.next(app)) {
			shown = next;
		}
		View decor = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName());
		for (String text : AppHost.texts(decor)) {
			System.out.println(text);
		}
		// Uses the decor view's measured size after setup().visible(), so the image covers the
		// whole window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start/screen.png");
		// mkdirs creates target/start if it is missing, so the FileOutputStream below can open the
		// file.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png.getAbsolutePath());
	}
}
