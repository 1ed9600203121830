/*
 * Launches whatever activity the package's launch intent names and checks that it keeps the screen
 * on. It then checks that the activity starts HomeAct and finishes at exactly 6000 ms on the main
 * looper. Finally it sets up HomeAct with that intent and prints the text of each text view it
 * shows.
 */
package black.video.compressed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the launcher activity that the manifest names, as the device would. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashKeepsTheScreenOnThenOpensHomeAfter6000ms() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("black.video.compressed");
		// The class is loaded from the intent's component name, so the test follows whatever
		// launcher the manifest declares.
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).create().get();
		assertTrue((splash.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// At 5999 ms nothing may have started yet; the single extra millisecond pins the delay to
		// 6000.
		ShadowLooper.idleMainLooper(5999, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeAct.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Activity screen = Robolectric.buildActivity(HomeAct.class, next).setup().get();
		System.out.println("Started " + splash.getClass().getSimpleName()
				+ "; after 6000 ms the screen is " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth-first; buttons, as TextView subclasses, are printed too, and other
	 * leaf views are skipped.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView) {
			System.out.println("  text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
