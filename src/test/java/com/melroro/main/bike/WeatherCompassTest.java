/*
 * Drives MainActivity under Robolectric to check the weather panel, the altitude text and the
 * compass. Location fixes and taps on the weather area trigger weather refreshes. The tests point
 * those refreshes at a JSON file through the standins.data system property. Results are read back
 * from view texts and from the drawable resource id that Robolectric records for the icon's
 * background.
 */
package com.melroro.main.bike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.main.MainActivity;
import com.melroro.standins.StandinBike;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class WeatherCompassTest extends AppTestBase {
	/**
	 * Fails with ClassCastException if the id does not belong to a TextView.
	 */
	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Returns 0 while no background is set, so a waitFor on a real drawable id keeps polling until
	 * an icon has been applied.
	 */
	int icon() {
		android.graphics.drawable.Drawable d = main.findViewById(R.id.fragment_connect_weather_iv).getBackground();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Without this, a missing-file path left by one test would make later tests in the same JVM
	 * show the network error.
	 */
	@After
	public void dropData() {
		System.clearProperty("standins.data");
	}

	@Test
	public void locationFetchesTheWeatherAndAFailureShowsTheNetworkMessage() {
		// Built by hand rather than through startMain so the test keeps the controller and can
		// destroy the activity at the end.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		// The altitude 512.4 must appear as 512m, so the fraction is dropped from the display.
		moveTo(22.54, 114.05, 512.4);
		waitFor(() -> text(R.id.fragment_connect_weather_temp_tv).equals("26℃ ~ 31℃"));
		assertEquals(R.drawable.weather_sunny, icon());
		assertEquals(main.getString(R.string.LSWeather_Sunny), text(R.id.fragment_connect_weather_type_tv));
		assertEquals("512m", text(R.id.fragment_connect_location_altitude_tv));
		// The path is changed before the tap, so this refresh has to fail and show a dialog with
		// the network-anomaly text.
		System.setProperty("standins.data", "target/no-such-file.json");
		click(main.findViewById(R.id.fragment_connect_weather_RL));
		ArrayList<View> found = new ArrayList<>();
		waitFor(() -> {
			// The same list is reused across polls, but only whether it has become non-empty
			// matters.
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found,
					main.getString(R.string.LSCommon_NetworkAnomalies), View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		// Destroying the screen must unregister every location listener held by the shadow
		// LocationManager.
		screen.destroy();
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void eachIdGroupHasItsIconAndTextAndKelvinIsRoundedToCelsius() throws Exception {
		System.setProperty("standins.data", "target/weather.json");
		startMain();
		// Each case is a triple of weather id, expected icon and expected text. Ids 300 and 500
		// share the light-rain pair, 501 and 502 give moderate and heavy rain, and 701 and 803
		// give overcast and cloudy.
		int[] cases = { 200, R.drawable.weather_thunderstorm, R.string.LSWeather_Thunderstorm, 300,
				R.drawable.weather_light_rain, R.string.LSWeather_LightRain, 501, R.drawable.weather_moderate_rain,
				R.string.LSWeather_ModerateRain, 800, R.drawable.weather_sunny, R.string.LSWeather_Sunny, 502,
				R.drawable.weather_heavy_rain, R.string.LSWeather_HeavyRain, 500, R.drawable.weather_light_rain,
				R.string.LSWeather_LightRain, 601, R.drawable.weather_snow, R.string.LSWeather_Snow, 701,
				R.drawable.weather_overcast, R.string.LSWeather_Overcast, 803, R.drawable.weather_cloudy,
				R.string.LSWeather_Cloudy };
		for (int i = 0; i < cases.length; i += 3) {
			// The file is rewritten before each tap so the next refresh reads the new id. The
			// temperatures stay the same in every case.
			Files.write(Paths.get("target/weather.json"), ("{\"places\":[{\"name\":\"X\",\"lat\":0,\"lon\":0,\"main\":\"\","
					+ "\"description\":\"\",\"temp\":0,\"temp_min\":263.6,\"temp_max\":300.6,\"id\":" + cases[i] + "}]}").getBytes());
			click(main.findViewById(R.id.fragment_connect_weather_RL));
			int expected = cases[i + 1];
			// Consecutive cases never share an icon, so seeing the expected one proves that this
			// tap's refresh has landed before the text is checked.
			waitFor(() -> icon() == expected);
			assertEquals(main.getString(cases[i + 2]), text(R.id.fragment_connect_weather_type_tv));
		}
		// 263.6 K and 300.6 K are -9.55 and 27.45 degrees Celsius. Showing -10 rather than -9
		// shows that the values are rounded, not truncated.
		assertEquals("-10℃ ~ 27℃", text(R.id.fragment_connect_weather_temp_tv));
	}

	@Test
	public void anOrientationReadingRotatesTheCompass() {
		// The orientation sensor is registered before startMain so the screen can find it and
		// listen to it.
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		startMain();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 90, 0, 0 }).build());
		RotateAnimation turn = (RotateAnimation) main.findViewById(R.id.fragment_connect_compass).getAnimation();
		// RotateAnimation has no getter for its angles, so mToDegrees is read by reflection. An
		// azimuth of 90 must end the turn at 90.
		assertEquals(90f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0f);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 100, 0, 0 }).build());
		turn = (RotateAnimation) main.findViewById(R.id.fragment_connect_compass).getAnimation();
		// The second reading, 100, must start its turn from the previous 90, so each rotation
		// continues from the last heading.
		assertEquals(90f, (float) ReflectionHelpers.getField(turn, "mFromDegrees"), 0f);
	}
}
