/*
 * Runs the app once under Robolectric against the test backend and writes out the first screen
 * after the splash, its visible texts and a rendered picture. Robolectric only records started
 * activities, so each next screen is built by hand from the intent its predecessor queued on the
 * application. The backend is stopped in finally even when a step throws.
 */
package com.dratavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavel.edu.SplashViewActivity;
import com.dratavel.edu.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example (not part of the test run): Robolectric plays the host. The app is launched
 * from its launcher against the backend stand-in, the splash passes, and the first screen's texts
 * are printed and its picture written to target/first-screen.png.
 *   mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		TestBackend.start();
		try {
			Robolectric.buildActivity(StartActivity.class).setup();
			ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
			Robolectric.buildActivity(SplashViewActivity.class, app.getNextStartedActivity()).setup();
			// Moves the main looper's clock on by a second, so that tasks posted with up to that
			// delay run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Runs the looper until some activity start is queued, for up to ten seconds; if none
			// is queued in time, first is null.
			TestBackend.waitFor(() -> app.peekNextStartedActivity() != null);
			Intent first = app.getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(first.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(screen, first).setup().get();
			// The condition is already true, so this only idles the main looper once, running work
			// the first screen posted during setup.
			TestBackend.waitFor(() -> true);
			System.out.println("First screen: " + screen.getSimpleName());
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/first-screen.png");
		} finally {
			TestBackend.stop();
		}
	}

	private static void printTexts(View v)
	{
		// Depth-first, printing only shown TextViews whose text is not empty.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
