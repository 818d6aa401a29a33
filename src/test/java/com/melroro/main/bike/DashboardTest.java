/*
 * Checks how the bike fragment turns state frames into the dashboard. One source is a full frame
 * sent by StandinBike after login; the other is hand-made frames that show passes straight to
 * showalldata, placing values at fixed offsets of a 26-byte array. Speed, mileage, battery, gear,
 * lock and light states and the fault dialog pages are read back from views and, by reflection,
 * from the speed arc and the battery drawing.
 */
package com.melroro.main.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.view.View;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;
import com.melroro.uebikysmart.view.MainDrawA;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class DashboardTest extends AppTestBase {
	EBikeFragment f;

	@Test
	public void stateFrameUpdatesTheDashboard() {
		startMain();
		f = main.mBikeFragment;
		connect(PWD);
		waitFor(() -> bike.lock == 1);// the app unlocks after the login
		bike.lock = 0;
		bike.light = 1;
		bike.gear = 3;
		bike.faults = 0x0A;// motor and brake
		bike.battery = 15;
		bike.speed10 = 125;// 12.5 km/h of maxspeed 25 (detail 0x25)
		bike.mileage100 = 10025;
		bike.sendState();
		waitFor(() -> "12".equals(f.mSpeedTv.getText().toString()) && arc() == 90);
		assertEquals(15, ((MainDrawA) getField(f, "paint")).getProgress());
		assertEquals("15%", text(R.id.fragment_connect_battery));
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.fragment_connect_lowpower_tip).getVisibility());
		// mileage100 is in hundredths, so 10025 shows as 100.25.
		assertEquals("100.25", f.mMileTv.getText().toString());
		assertEquals("1503.75", text(R.id.fragment_connect_cal));
		assertEquals("3", f.mGearTv.getText().toString());
		assertTrue(f.mLockBtn.isSelected() && f.mLightBtn.isSelected() && !f.mHornBtn.isSelected());
		assertEquals(app.getString(R.string.LSEBike_Trouble), text(R.id.fragment_connect_trouble));
		// Fault bits 0x0A are bits 1 and 3, so the dialog opens on Trouble3 as page 1 of 2, and
		// next shows Trouble2.
		assertEquals(app.getString(R.string.LSEBike_Trouble3), faultPage());
		assertEquals("1/2", ((TextView) inDialog(R.id.dialog_vp_page)).getText().toString());
		click(inDialog(R.id.dialog_next));
		assertEquals(app.getString(R.string.LSEBike_Trouble2), ((TextView) inDialog(R.id.dialog_vp_title)).getText());
	}

	@Test
	public void decodingRules() {
		startMain();// English: miles (0.6214)
		f = main.mBikeFragment;
		assertEquals("mPh", f.mSpeedUnitTv.getText().toString());
		// Speed 1000 tenths is 100.0 km/h, shown as 62 mPh at factor 0.6214; mileage 100 plus 25
		// hundredths is 100.25 km, which gives 62.2954, shown as 62.30.
		show(0, 0, 1000 % 256, 1000 / 256, 100, 0, 25);// 100.0 km/h, 100.25 km
		assertEquals("62", f.mSpeedTv.getText().toString());
		assertEquals("62.30", f.mMileTv.getText().toString());
		// Battery 0 shows as 1% with the low-power tip visible, while 150 is capped at 100%.
		assertEquals("1%", text(R.id.fragment_connect_battery));
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.fragment_connect_lowpower_tip).getVisibility());
		show(0, 150);
		assertEquals("100%", text(R.id.fragment_connect_battery));
		assertEquals(View.GONE, f.getView().findViewById(R.id.fragment_connect_lowpower_tip).getVisibility());
		int[] titles = { R.string.LSEBike_Trouble4, R.string.LSEBike_Trouble2, R.string.LSEBike_Trouble5,
				R.string.LSEBike_Trouble3 };
		for (int bit = 0; bit < 4; bit++) {
			// One fault bit at a time gives a single page carrying that bit's title.
			show(1 << bit, 50);
			assertEquals(app.getString(titles[bit]), faultPage());
			assertEquals("1/1", ((TextView) inDialog(R.id.dialog_vp_page)).getText().toString());
			click(inDialog(R.id.dialog_right));
		}
		show(0, 50);
		click(f.getView().findViewById(R.id.fragment_connect_trouble));
		assertFalse(dialogShowing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseMeansKilometres() {
		startMain();
		assertEquals("km/h", main.mBikeFragment.mSpeedUnitTv.getText().toString());
		assertEquals(1.0, main.mBikeFragment.unitNum, 0);
	}

	/** A state frame into the fragment: faults, battery, speed lo/hi, mileage lo/hi, hundredths. */
	private void show(int... v) {
		byte[] d = new byte[26];
		// Byte offsets for faults, battery, speed low and high, mileage low and high, and mileage
		// hundredths; any byte not given stays 0.
		int[] at = { 9, 11, 12, 13, 16, 17, 20 };
		for (int i = 0; i < v.length; i++)
			d[at[i]] = (byte) v[i];
		f.showalldata(d);
		StandinBike.pump(20);
	}

	private String faultPage() {
		click(f.getView().findViewById(R.id.fragment_connect_trouble));
		return ((TextView) inDialog(R.id.dialog_vp_title)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private int arc() {
		// Reads the first highlight's sweep angle from the speed dial by reflection.
		List<?> h = getField(getField(f, "mSpeedDB"), "mHighlights");
		return (Integer) getField(h.get(0), "sweepAngle");
	}
}
