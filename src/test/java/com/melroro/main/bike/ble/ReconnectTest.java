/*
 * Checks reconnection to the bike whose address and password are saved under ReconnectDevice and
 * ReconnectDevicePwd in the melroro preferences. A saved bike must connect at start and again
 * after a dropped link, with the scan label hidden only while online. A second connect on an open
 * link must drop it and then recover. A wrong saved password must stop retries quietly.
 */
package com.melroro.main.bike.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReconnectTest extends AppTestBase {
	@Test
	public void savedBikeReconnectsAtStartAndAfterALinkDrop() {
		save(PWD);
		startMain();
		waitFor(() -> bike.online() && main.mBikeFragment.mScanTv.getVisibility() == View.GONE);
		bike.dropLink();
		waitFor(() -> !bike.online() && main.mBikeFragment.mScanTv.getVisibility() == View.VISIBLE);
		waitFor(() -> bike.online() && main.mBikeFragment.mScanTv.getVisibility() == View.GONE);
	}

	@Test
	public void aConnectWhileTheLinkIsOpenFailsAndTheReconnectStillRuns() {
		startMain();
		connect(PWD);
		// Connecting again while already linked is expected to break the link first; the reconnect
		// must then restore it.
		main.bleDeviceAction.connect(bike.address);
		waitFor(() -> !bike.online());
		waitFor(bike::online);
	}

	@Test
	public void wrongSavedPasswordStopsReconnecting() {
		save("654321");
		startMain();
		StandinBike.pump(7500);
		assertFalse(bike.online() || main.bleDeviceAction.isToReconnect);
		assertEquals(1, verifies());
		ArrayList<View> found = new ArrayList<View>();
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			d.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.LSBLE_BikeHasBeenDisconnected),
					View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.isEmpty());
	}

	private void save(String pwd) {
		// commit writes synchronously, so the saved device is in place before startMain reads it.
		app.getSharedPreferences("melroro", Context.MODE_PRIVATE).edit().putString("ReconnectDevice", bike.address)
				.putString("ReconnectDevicePwd", pwd).commit();
	}

	private int verifies() {
		int n = 0;
		for (String s : bike.received)
			n += s.startsWith("55A10601") ? 1 : 0;
		return n;
	}
}
