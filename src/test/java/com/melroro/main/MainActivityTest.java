/*
 * Drives the main screen through Robolectric: the timed hand-off from the guide screen, leaving
 * with a double back press, the one-pixel screen on screen off and on, the distance alarm fed from
 * a JSON tracker file, and the position kept across a connect and a drop of the link. Tests share
 * the app, main screen and bike from AppTestBase. The monitor test points the standins.data
 * property at target/monitor.json, and dropData clears it after every test so later tests do not
 * read that file.
 */
package com.melroro.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.base.MelroRoApplication;
import com.melroro.live.SinglePixelActivity;
import com.melroro.standins.StandinBike;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
	/**
	 * Runs after each test so the tracker file path set by the monitor test does not carry over
	 * into other tests.
	 */
	@After
	public void dropData() {
		System.clearProperty("standins.data");
	}

	@Test
	public void guideShowsThreeSecondsThenMainInItsDisconnectedView() throws Exception {
		assertTrue(app instanceof MelroRoApplication);
		assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
		org.robolectric.android.controller.ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).create();
		long t0 = System.nanoTime();
		GuideActivity guide = c.start().postCreate(null).resume().visible().get();
		waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
		// 2900_000_000 ns is 2.9 s, so the main screen must not have been started any sooner than
		// that.
		assertTrue(System.nanoTime() - t0 > 2900_000_000L);
		assertTrue(guide.isFinishing());
		MainActivity main = startNext(guide, MainActivity.class);
		assertEquals(View.VISIBLE, main.mBikeFragment.mScanTv.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.fragment_connect_stall_RL).getVisibility());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		startMain();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
		// 2.1 s passes the two-second window, so the next press only arms the exit again and the
		// third press, right after it, leaves.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void screenOffStartsTheOnePixelScreenAndScreenOnFinishesIt() {
		startMain();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		StandinBike.pump(10);
		SinglePixelActivity pixel = startNext(main, SinglePixelActivity.class);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		StandinBike.pump(10);
		assertTrue(pixel.isFinishing());
	}

	@Test
	public void monitorNotifiesOnceTheBikeMovedFiftyMetres() throws Exception {
		prefs().edit().putString("imei", "861234567890123").putString("LastLat", "30").putString("LastLng", "120").commit();
		System.setProperty("standins.data", "target/monitor.json");
		track(30.00044);// 48.91 m once both points are converted
		startMain();
		waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(main, "mDeviceNew") != null);
		StandinBike.pump(100);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// 48.91 m is still under 50 m from LastLat/LastLng, so no notification may exist yet.
		assertEquals(0, shadowOf(nm).size());
		track(30.00045);// 50.03 m
		// Runs one monitor round directly on the test thread.
		main.new MonitorTask().run();
		waitFor(() -> shadowOf(nm).size() == 1);
		// The notification is posted with id 1 and titled circle_tip1, and its sound URI ends with
		// the resource id of the circle_notify raw sound.
		assertEquals(main.getString(R.string.circle_tip1), shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());
		assertTrue(shadowOf(nm).getNotification(1).sound.toString().endsWith("/" + R.raw.circle_notify));
	}

	/**
	 * Overwrites the tracker file with one running tracker for the test imei at the given latitude
	 * and longitude 120.
	 */
	private static void track(double lat) throws Exception {
		Files.write(Paths.get("target/monitor.json"),
				("{\"trackers\":{\"861234567890123\":{\"RunStatus\":\"1\",\"BLat\":" + lat + ",\"BLng\":120}}}").getBytes());
	}

	@Test
	public void connectStopsMonitoringAndDisconnectStoresTheLastPosition() {
		bike.imei = "861234567890123";
		startMain();
		connect(PWD);
		// Connecting turns monitoring off and stores the connected bike's imei in the preferences.
		waitFor(() -> !prefs().getBoolean("isMonitor", true) && bike.imei.equals(prefs().getString("imei", "")));
		bike.dropLink();
		// Dropping the link writes the last position as strings into LastLat and LastLng.
		waitFor(() -> "22.548757".equals(prefs().getString("LastLat", "")));
		assertEquals("114.064452", prefs().getString("LastLng", ""));
	}
}
