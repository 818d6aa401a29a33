/*
 * Checks the scan screen against a Bluetooth adapter that starts switched off. The screen must ask
 * to enable Bluetooth, then list scan results by name, leaving out the unnamed device and showing
 * the bike's name only once. It must also choose the signal icon from the RSSI, and clear and
 * refill the list when the title bar rescan is tapped.
 */
package com.melroro.main.bike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ScanTest extends AppTestBase {
	@Test
	public void asksForBluetoothThenListsEachNameOnceWithItsRssiAndRescans() {
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(false);
		startMain();
		click(main.mBikeFragment.mScanTv);
		ScanDeviceActivity scan = startNext(main, ScanDeviceActivity.class);
		ShadowActivity.IntentForResult ask = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(adapter).setEnabled(true);
		// Bluetooth is switched on before the OK result is delivered, so the screen can go on to
		// scan.
		shadowOf(scan).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
		BluetoothDevice twin = adapter.getRemoteDevice("00:11:22:33:44:55");
		// A second device with the bike's name at another address; it must not add a row.
		shadowOf(twin).setName(bike.name);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -50, new byte[0]);// no name
			cb.onLeScan(twin, -30, new byte[0]);
		}
		ListView list = scan.findViewById(R.id.scanblue_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(R.drawable.ble_scan_rssi_5, rssiIcon(list));
		// A weaker signal than before, so after the rescan the icon drops one step.
		bike.rssi = -45;
		click(scan.findViewById(R.id.part_titlebar_right_text));
		assertEquals(0, list.getAdapter().getCount());
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(R.drawable.ble_scan_rssi_4, rssiIcon(list));
	}

	private static int rssiIcon(ListView list) {
		return shadowOf(list.getAdapter().getView(0, null, list).findViewById(R.id.device_rssi).getBackground())
				.getCreatedFromResId();
	}
}
