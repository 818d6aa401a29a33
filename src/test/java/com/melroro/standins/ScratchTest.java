package com.melroro.standins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melroro.main.MainActivity;
import com.melroro.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	StandinBike bike;

	@After
	public void tearDown() {
		if (bike != null) bike.stop();
		StandinServers.stop();
	}

	List<String> actions(Application app) {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) out.add(i.getAction().replace("Melroro.android.ble.broadaction.action.", ""));
		return out;
	}

	@Test
	public void bikeAndServers() throws Exception {
		StandinServers.start();
		Application app = RuntimeEnvironment.getApplication();
		bike = new StandinBike("EBIKE-01", "00:11:22:AA:BB:CC", "123456").install(app);
		bike.imei = "861234567890123";
		bike.imeiZeros = 1;
		bike.speed10 = 123;
		bike.battery = 64;
		bike.mileage100 = 123456;
		bike.gear = 2;
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		final List<String> found = new ArrayList<>();
		BluetoothAdapter.LeScanCallback cb = new BluetoothAdapter.LeScanCallback() {
			public void onLeScan(BluetoothDevice d, int rssi, byte[] rec) { found.add(d.getName() + "/" + d.getAddress() + "/" + rssi); }
		};
		assertTrue(adapter.startLeScan(cb));
		StandinBike.pump(1100);
		adapter.stopLeScan(cb);
		System.out.println("found " + found);
		assertTrue(found.contains("EBIKE-01/00:11:22:AA:BB:CC/-60"));

		long c0 = System.currentTimeMillis(), n0 = System.nanoTime();
		main.bleDeviceAction.setpwd("654321");
		main.bleDeviceAction.connect(bike.address);
		StandinBike.pump(1000);
		System.out.println("clock: app ms " + (System.currentTimeMillis() - c0) + " real ms " + (System.nanoTime() - n0) / 1000000);
		System.out.println("after wrong: " + actions(app) + " frames " + bike.received);
		assertTrue(actions(app).contains("ACTION_Pwd_Fail"));
		assertFalse(bike.online());
		bike.received.clear();

		main.bleDeviceAction.setpwd("123456");
		main.bleDeviceAction.connect(bike.address);
		StandinBike.pump(3000);
		System.out.println("after right: " + actions(app) + " frames " + bike.received);
		assertTrue(actions(app).contains("ACTION_Connect_Success"));
		assertTrue(bike.online());
		assertEquals(0, bike.badFrames);
		System.out.println("imei pref " + SharedPreferencesUtils.getString(app, "imei", "?") + " action imei " + main.bleDeviceAction.getImei());
		assertEquals("861234567890123", SharedPreferencesUtils.getString(app, "imei", ""));
		Object frag = field(main, "mBikeFragment");
		System.out.println("speed " + text(frag, "mSpeedTv") + " battery " + text(frag, "mBatteryTv") + " mile " + text(frag, "mMileTv") + " gear " + text(frag, "mGearTv") + " lock " + bike.lock);

		main.bleDeviceAction.readOrder(0x23);
		main.bleDeviceAction.setOrder(300 & 0xFF, 300 >> 8, 0x29);
		main.bleDeviceAction.readOrder(0x29);
		main.bleDeviceAction.setOrder(1, 0x11);
		main.bleDeviceAction.setOrder(7, 0x2F);
		main.bleDeviceAction.setUnitOrder(0);
		main.bleDeviceAction.clearMileOrder();
		main.bleDeviceAction.setPwdOrder("111111".getBytes());
		main.bleDeviceAction.renameBLE("RENAMED");
		StandinBike.pump(1500);
		System.out.println("after orders: " + actions(app) + " frames " + bike.received);
		assertEquals("RENAMED", bike.name);
		assertEquals("111111", bike.password);
		assertEquals(300, bike.detail[0x29]);
		assertEquals(0, bike.detail[0x32]);
		assertEquals(1, bike.light);
		assertEquals(0, bike.mileage100);
		assertTrue(actions(app).contains("ACTION_ReName_Success"));

		bike.dropLink();
		StandinBike.pump(500);
		System.out.println("after drop: " + actions(app));
		assertFalse(bike.online());
		StandinBike.pump(4000);
		System.out.println("after reconnect: online " + bike.online() + " frames " + bike.received.subList(Math.max(0, bike.received.size() - 3), bike.received.size()));

		final String[] got = new String[1];
		RequestParams p = new RequestParams();
		p.addBodyParameter("imei", "861234567890123");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, "http://gps-service.example/gps/gpsgetlastinfo", p, new RequestCallBack<String>() {
			public void onSuccess(ResponseInfo<String> r) { got[0] = r.result; }
			public void onFailure(HttpException e, String m) { got[0] = "FAIL " + m; }
		});
		for (int i = 0; i < 300 && got[0] == null; i++) StandinBike.pump(10);
		System.out.println("http: " + got[0]);
		assertTrue(got[0].contains("\"BLat\":22.548757"));
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static String text(Object frag, String name) throws Exception {
		java.lang.reflect.Field f = frag.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return String.valueOf(((android.widget.TextView) f.get(frag)).getText());
	}
}
