package com.lorririx.magiceye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorririx.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (README, "Start"): mvn -B -q test -Dtest=StartApp
 *
 * Robolectric is the host that Android is on a phone. This starts the stand-in servers, points the
 * app's settings at them, launches the manifest's launcher activity, runs the main looper, starts
 * each activity the app starts, and for the screen left in front writes a screenshot to target/
 * and prints the activity and its visible texts. It launches the app twice: a first launch and a
 * later one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Screenshot counter, incremented before use, so the first file gets 1 and the second launch
	 * gets 2.
	 */
	private int shots;

	/** Starts the stand-in servers and points the app's settings (system properties) at them. */
	@BeforeClass
	public static void startServers() throws Exception {
		// The web service, upload, sign-in, camera-cloud and camera stand-ins (StandIns).
		StandIns.start();
	}

	@Test
	public void start() throws Exception {
		StandIns.reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		show(run(launcher));
		show(run(launcher));
	}

	/** Starts the intent's activity and, as Android does, each activity started after it, for 5 s. */
	private Activity run(Intent intent) throws Exception {
		// Ten rounds of 500 ms of main-looper idling make the 5 s; each round builds the activity
		// started in the round before, so front ends as the last activity started in that time.
		Activity front = null;
		for (int i = 0; i < 10; i++) {
			if (intent != null) {
				Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				front = Robolectric.buildActivity(c, intent).setup().get();
			}
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			// Taking the next started activity removes it from the shadow's queue, so each is
			// built once; null means nothing new was started in that round.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return front;
	}

	private void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Sized from the decor view as laid out in the Robolectric window; ARGB_8888 keeps full
		// colour for the lossless PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A launcher activity named Main on the first launch would give target/start-1-Main.png.
		File png = new File("target", "start-" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("In front: " + activity.getClass().getName() + " (screenshot " + png + ")");
		printTexts(decor);
	}

	/**
	 * Walks the tree depth first, skipping any subtree whose root isn't shown, and prints each
	 * non-empty text indented by two spaces.
	 */
	private void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
