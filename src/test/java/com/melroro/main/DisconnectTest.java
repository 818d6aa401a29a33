/*
 * Checks the disconnect path on the bike screen. Once the connected bike is saved as the reconnect
 * device, tapping the left text asks for confirmation. Confirming takes the bike offline, clears
 * the saved device and switches the screen back to scanning.
 */
package com.melroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import org.junit.Test;

public class DisconnectTest extends AppTestBase {
	@Test
	public void leftTextAsksThenForgetsAndDisconnects() {
		startMain();
		connect(PWD);
		waitFor(() -> bike.address.equals(prefs().getString("ReconnectDevice", "")));
		click(main.mBikeFragment.mLeftTv);
		assertEquals(app.getString(R.string.LSBLE_ToDisconnect), ((TextView) inDialog(R.id.dialog_message)).getText());
		click(inDialog(R.id.dialog_right));
		StandinBike.pump(3500);// past the reconnect delay
		assertFalse(bike.online());
		assertEquals("", prefs().getString("ReconnectDevice", "x"));
		assertEquals(View.VISIBLE, main.mBikeFragment.mScanTv.getVisibility());
		assertEquals(View.GONE, main.mBikeFragment.mLeftTv.getVisibility());
	}
}
