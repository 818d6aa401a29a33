/*
 * Tests the map screen opened from the GPS button and the imei binding that starts from it.
 * openMap stores an imei, a last position and the monitoring flag before the main screen starts,
 * so the map sees them when it is created. The tests then check the bike marker at the StandinBike
 * position, the camera moves, the walking route, and the anti-theft circle and its removal. They
 * also check that polling stops while the map is paused, and that a scanned or typed imei ends up
 * in the preferences. frame builds a camera preview buffer holding a real QR code, so the scanner
 * has something to decode.
 */
package com.melroro.main.bike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.flsmart.jinxkebike.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class FindAndBindTest extends AppTestBase {
	static final String IMEI = "861234567890123";

	/**
	 * Both coordinates must match to within 1e-9 degrees.
	 */
	static void near(double lat, double lng, LatLng p) {
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}

	MapActivity openMap(String imei) {
		// With isMonitor true and a stored position, the map is expected to draw the anti-theft
		// circle.
		prefs().edit().putString("imei", imei).putString("LastLat", "39.915").putString("LastLng", "116.404")
				.putBoolean("isMonitor", true).commit();
		startMain();
		click(main.findViewById(R.id.fragment_connect_gps));
		return startNext(main, MapActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void mapShowsMeTheBikeTheRouteAndTheAntiTheftCircle() {
		MapActivity map = openMap(IMEI);
		AMap aMap = ((MapView) map.findViewById(R.id.map_map)).getMap();
		assertEquals(map.getString(R.string.bind_2), text(map, R.id.part_titlebar_right_text));
		// moveTo sets the user's own position; the bike's point below is converted from Baidu
		// coordinates, and the marker must sit on it.
		moveTo(22.54, 114.05, 0);
		LatLng bike = new CoordinateConverter(app).from(CoordinateConverter.CoordType.BAIDU)
				.coord(new LatLng(22.548757, 114.064452)).convert();
		waitFor(() -> !aMap.getMapScreenMarkers().isEmpty());
		Marker marker = aMap.getMapScreenMarkers().get(0);
		near(bike.latitude, bike.longitude, marker.getPosition());
		assertEquals("Futian, Shenzhen", marker.getTitle());
		click(map.findViewById(R.id.map_location_user));
		near(22.54, 114.05, aMap.getCameraPosition().target);
		click(map.findViewById(R.id.map_location_car));
		// Exact equality, because the camera must move to the converted bike point itself.
		waitFor(() -> aMap.getCameraPosition().target.latitude == bike.latitude);
		click(map.findViewById(R.id.map_location_seek));
		waitFor(() -> ReflectionHelpers.getField(map, "walkRouteOverlay") != null);
		// The route line must run from the user's position to the bike.
		Polyline line = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "walkRouteOverlay"), "line");
		List<LatLng> path = line.getPoints();
		near(22.54, 114.05, path.get(0));
		near(bike.latitude, bike.longitude, path.get(path.size() - 1));
		Circle circle = ReflectionHelpers.getField(map, "circle");
		// The centre is not the stored 39.915, 116.404 as given but the shifted point the map
		// works out from it.
		near(39.908656740, 116.397627291, circle.getCenter());
		View revoke = map.findViewById(R.id.map_location_revoke);
		click(revoke);
		// Revoking removes the circle from the map, hides the button and clears isMonitor.
		assertFalse(ReflectionHelpers.<List<Circle>>getField(aMap, "circles").contains(circle));
		assertEquals(View.GONE, revoke.getVisibility());
		assertFalse(prefs().getBoolean("isMonitor", true));
		main.setMisMonitor(true);// the link dropped again
		// Pausing and then resuming makes the map draw the circle again, now that monitoring is
		// back on.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
		assertEquals(1, ReflectionHelpers.<List<Circle>>getField(aMap, "circles").size());
	}

	@Test
	public void aPausedMapPollsTheTrackerNoMore() {
		MapActivity map = openMap(IMEI);
		AMap aMap = ((MapView) map.findViewById(R.id.map_map)).getMap();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
		// Two seconds of pumping while paused must bring no marker.
		StandinBike.pump(2000);
		assertTrue(aMap.getMapScreenMarkers().isEmpty());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
		waitFor(() -> !aMap.getMapScreenMarkers().isEmpty());
	}

	@Test
	public void withoutImeiTheTextBindsAndWithoutStoredPositionTheRevokeIconHides() {
		// With an empty imei the title text offers binding, bind_1, instead of bind_2.
		MapActivity map = openMap("");
		assertEquals(map.getString(R.string.bind_1), text(map, R.id.part_titlebar_right_text));
		View revoke = map.findViewById(R.id.map_location_revoke);
		waitFor(() -> ReflectionHelpers.getField(map, "circle") != null);
		assertEquals(View.VISIBLE, revoke.getVisibility());
		prefs().edit().putString("LastLat", "").commit();
		synchronized (ReflectionHelpers.getField(prefs(), "mLock")) {// a slow read: a worker thread would lose the race with the layout pass
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
			StandinBike.pump(100);
		}
		waitFor(() -> revoke.getVisibility() == View.GONE);
		StandinBike.pump(200);
		// No log line under the MelroRo tag may read uncaughtException, so the empty LastLat must
		// have been handled without a crash.
		assertFalse(ShadowLog.getLogsForTag("MelroRo").stream().anyMatch(l -> "uncaughtException".equals(l.msg)));
	}

	/**
	 * Builds a 640x480 NV21 frame: the Y plane is 640*480 bytes and the chroma half as many again,
	 * 460800 in all, every byte set to 255 for white. The 400x400 QR code is drawn black at x+120,
	 * y+40, which centres it, since (640-400)/2 is 120 and (480-400)/2 is 40.
	 */
	static byte[] frame(String text) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				if (qr.get(x, y))
					nv21[(y + 40) * 640 + x + 120] = 0;
		return nv21;
	}

	int icon(Activity a) {
		// The drawable resource that the torch icon's background was created from.
		return shadowOf(a.findViewById(R.id.zxing_light_iv).getBackground()).getCreatedFromResId();
	}

	@Test
	public void bindTextScansAQrCodeIntoTheImeiScreenWhichSavesIt() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		MapActivity map = openMap("");
		click(map.findViewById(R.id.part_titlebar_right_text));
		ScanZxingActivity scan = startNext(map, ScanZxingActivity.class);
		Camera camera = ReflectionHelpers.getField(scan.findViewById(R.id.zxingview), "camera");
		click(scan.findViewById(R.id.zxing_light_LL));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.activity_zxing_light, icon(scan));
		click(scan.findViewById(R.id.zxing_light_LL));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.activity_zxing_nolight, icon(scan));
		Camera.Parameters size = camera.getParameters();
		// The preview size must match the 640x480 frames that frame builds.
		size.setPreviewSize(640, 480);
		camera.setParameters(size);
		ShadowCamera preview = Shadow.extract(camera);
		// 14 digits: the scanner starts no screen.
		preview.invokePreviewCallback(frame("86123456789012"));
		assertNull(shadowOf(scan).peekNextStartedActivity());
		preview.invokePreviewCallback(frame(IMEI));
		BindingWriteActivity write = startNext(scan, BindingWriteActivity.class);
		assertTrue(scan.isFinishing());
		EditText edit = write.findViewById(R.id.binding_write_edit);
		View ok = write.findViewById(R.id.binding_write_btn);
		assertEquals(IMEI, edit.getText().toString());
		assertTrue(ok.isEnabled());
		// 14 digits disable the button; the 15-digit number enables it and is saved on click.
		edit.setText("86987654321098");
		assertFalse(ok.isEnabled());
		edit.setText("869876543210987");
		click(ok);
		assertEquals("869876543210987", prefs().getString("imei", ""));
	}

	@Test
	public void manualEntryOpensTheImeiScreen() {
		// Built on its own, with no map before it; the typed-entry button opens an empty imei
		// screen whose button is disabled.
		ScanZxingActivity scan = Robolectric.buildActivity(ScanZxingActivity.class).setup().get();
		click(scan.findViewById(R.id.zxing_write_LL));
		assertFalse(startNext(scan, BindingWriteActivity.class).findViewById(R.id.binding_write_btn).isEnabled());
		assertTrue(scan.isFinishing());
	}
}
