package com.melroro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.main.MainActivity;
import com.melroro.standins.StandinBike;
import com.melroro.standins.StandinServers;
import com.melroro.view.Dialog;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sets up the phone as the app expects it (BLE, an enabled adapter, a top task, network location),
 * the stand-in servers and bike, and starts screens the way the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The password the bike is installed with; connect(PWD) is expected to succeed.
	 */
	protected static final String PWD = "123456";
	protected Application app;
	protected StandinBike bike;
	protected MainActivity main;

	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandinServers.start();
		bike = new StandinBike("EBIKE-01", "00:11:22:AA:BB:CC", PWD).install(app);
		// Without an enabled provider simulated fixes reach no listener.
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Reports MainActivity as the top task to code that asks ActivityManager.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@After
	public void bikeLeaves() {
		// Static, so it clears whatever the test installed before the next test installs again.
		StandinBike.uninstall();
	}

	/** Lets the main looper and the app's threads run until the condition holds, for up to 5 s. */
	protected static void waitFor(BooleanSupplier condition) {
		// 50 rounds of 100 ms give at most 5 s. The test fails only if the condition still does
		// not hold at the end.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			StandinBike.pump(100);
		assertTrue(condition.getAsBoolean());
	}

	protected SharedPreferences prefs() {
		// The same file as SharedPreferencesUtils; mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences("melroro", 0);
	}

	protected LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	protected void moveTo(double lat, double lng, double altitude) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setAltitude(altitude);
		shadowOf(locations()).simulateLocation(here);
	}

	protected MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}

	/** Connects through the app's own BLEDeviceAction, as the scan screen does, and waits for the bike to be online. */
	protected void connect(String pwd) {
		// setDeviceNull first, then the password, then connect. A bike that never comes online
		// fails the test after 5 s.
		main.bleDeviceAction.setDeviceNull();
		main.bleDeviceAction.setpwd(pwd);
		main.bleDeviceAction.connect(bike.address);
		waitFor(bike::online);
	}

	/** Starts the activity the given screen asked for, from its intent. */
	protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// A missing intent or a different screen fails with both names in the message.
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
		}
		// Built from the intent, so its extras reach the screen.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected static void click(View view) {
		view.performClick();
		// A short pump, so the click's follow-up work runs before the next assertion.
		StandinBike.pump(100);
	}

	/** The latest dialog's view with the given id (the dialogs of com.melroro.view.Dialog). */
	protected static <V extends View> V inDialog(int id) {
		// Reads the latest dialog whether or not it still shows.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	protected static boolean dialogShowing() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** The message of the showing dialog of com.melroro.view.Dialog, or "" when none shows. */
	protected static String dialogMessage() {
		// Also gives "" when the showing dialog has no dialog_message view.
		TextView message = dialogShowing() ? inDialog(R.id.dialog_message) : null;
		return message == null ? "" : message.getText().toString();
	}
}
