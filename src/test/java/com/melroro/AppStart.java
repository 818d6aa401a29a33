/*
 * Drives the app through its first two screens under Robolectric and saves a picture of each. It
 * starts StandinServers, installs a StandinBike and enables network location. It then builds
 * GuideActivity and, once the guide's pending work has run, builds whichever activity the guide
 * started. That screen is given a location and a short run of the app before its capture. Each
 * capture lays the window out at 480 by 800, writes target/<name>.png and prints the visible
 * texts.
 */
package com.melroro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melroro.main.GuideActivity;
import com.melroro.standins.StandinBike;
import com.melroro.standins.StandinServers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on Robolectric as a phone would. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		StandinServers.start();
		new StandinBike("EBIKE-01", "00:11:22:AA:BB:CC", "123456").install(RuntimeEnvironment.getApplication());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		show("guide", guide);
		// Waits 3.5 s and then runs the main looper's pending work, after which the activity the
		// guide started can be read back.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The next screen's class is taken from the intent, so this works whichever activity the
		// guide opens. Passing the intent lets that activity see its extras.
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.06);
		shadowOf(locations).simulateLocation(here);
		// Lets the main looper and the app's threads run for 1500 ms, so the connection and
		// location updates appear in the capture.
		StandinBike.pump(1500);
		show("main", main);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out the decor view by hand gives the window a fixed phone size
		// before it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Hidden views are skipped together with all their children, and both INVISIBLE and GONE
		// count as hidden.
		if (view.getVisibility() != View.VISIBLE) {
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
