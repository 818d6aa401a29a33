/*
 * Checks the IMEI requests sent after connecting, counted as frames starting 55A14016. When the
 * bike gives two zero answers, the third ask succeeds, the IMEI is saved under imei in the melroro
 * preferences and a dialog shows it. When it gives four, the app stops after three asks and saves
 * nothing.
 */
package com.melroro.main.bike.ble;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import org.junit.Test;

public class ImeiTest extends AppTestBase {
	@Test
	public void asksUpToThreeTimesStoresAndShowsTheImei() {
		bike.imei = "861234567890123";
		bike.imeiZeros = 2;
		startMain();
		connect(PWD);
		waitFor(() -> dialogMessage().equals("imei:" + bike.imei));// the dialog comes 3 s after the answer
		assertEquals(3, asks());
		assertEquals(bike.imei, app.getSharedPreferences("melroro", Context.MODE_PRIVATE).getString("imei", ""));
	}

	@Test
	public void givesUpAfterThreeZeroAnswers() {
		bike.imei = "861234567890123";
		bike.imeiZeros = 4;
		startMain();
		connect(PWD);
		waitFor(() -> asks() == 3);
		StandinBike.pump(1000);// no fourth ask
		assertEquals(3, asks());
		assertEquals("", app.getSharedPreferences("melroro", Context.MODE_PRIVATE).getString("imei", "x"));
	}

	private int asks() {
		int n = 0;
		for (String s : bike.received)
			n += s.startsWith("55A14016") ? 1 : 0;
		return n;
	}
}
