/*
 * Checks the ride buttons of the bike fragment against StandinBike: each press must send a frame
 * with the expected prefix, change the bike's state, and update the button's selected state or the
 * gear text. The lock rules come last. Locking is refused while moving and asks for confirmation
 * at standstill. While locked, the light, gear and horn send nothing until the bike is unlocked
 * again.
 */
package com.melroro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.main.bike.EBikeFragment;
import com.melroro.standins.StandinBike;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RideControlsTest extends AppTestBase {
	@Test
	public void lockLightHornAndGears() {
		bike.detail[0x2d] = 0;// 3 gears
		startMain();
		EBikeFragment f = main.mBikeFragment;
		connect(PWD);
		// After login the bike reports lock 1, with the lock button unselected and gear 1 shown.
		waitFor(() -> sent("55A1811001") && bike.lock == 1 && !f.mLockBtn.isSelected()
				&& "1".equals(f.mGearTv.getText().toString()));
		click(f.mLightBtn);
		waitFor(() -> sent("55A1811101") && bike.light == 1 && f.mLightBtn.isSelected());
		touch(f.mHornBtn, MotionEvent.ACTION_DOWN);
		waitFor(() -> bike.horn == 1 && f.mHornBtn.isSelected());
		touch(f.mHornBtn, MotionEvent.ACTION_UP);
		waitFor(() -> sent("55A1811200") && bike.horn == 0 && !f.mHornBtn.isSelected());
		for (int i = 2; i <= 3; i++) {
			String gear = "" + i;
			click(f.mAddGearBtn);
			waitFor(() -> gear.equals("" + bike.gear) && gear.equals(f.mGearTv.getText().toString()));
		}
		// A fourth step past the top of three gears; no frame with that prefix may be sent.
		click(f.mAddGearBtn);
		StandinBike.pump(300);
		assertFalse(sent("55A1811504"));
		click(f.mReduceGearBtn);
		waitFor(() -> sent("55A1811502") && bike.gear == 2 && "2".equals(f.mGearTv.getText().toString()));

		// speed10 is in tenths, so 80 shows as 8.
		bike.speed10 = 80;
		bike.sendState();
		waitFor(() -> "8".equals(f.mSpeedTv.getText().toString()));
		click(f.mLockBtn);
		assertTrue(hud(R.string.lock_tip));
		bike.speed10 = 0;
		bike.sendState();
		waitFor(() -> "0".equals(f.mSpeedTv.getText().toString()));
		click(f.mLockBtn);
		assertEquals(app.getString(R.string.LSCommon_PromptLock), text(inDialog(R.id.dialog_message)));
		click(inDialog(R.id.dialog_right));
		waitFor(() -> sent("55A1811000") && bike.lock == 0 && f.mLockBtn.isSelected());
		// The frame count before the presses made while locked; it must not grow.
		int frames = bike.received.size();
		click(f.mLightBtn);
		click(f.mAddGearBtn);
		touch(f.mHornBtn, MotionEvent.ACTION_DOWN);
		assertTrue(hud(R.string.LSBLE_BLE_UnLock));
		assertEquals(frames, bike.received.size());
		click(f.mLockBtn);
		waitFor(() -> bike.lock == 1 && !f.mLockBtn.isSelected());
	}

	/**
	 * True if any frame the bike received starts with the given prefix.
	 */
	private boolean sent(String head) {
		for (String s : bike.received)
			if (s.startsWith(head))
				return true;
		return false;
	}

	private static void touch(View v, int action) {
		// Down time, event time, x, y and meta state are all 0, so only the action matters; the
		// pump then gives the press time to take effect.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		StandinBike.pump(300);
	}

	private static String text(View v) {
		return ((android.widget.TextView) v).getText().toString();
	}

	private boolean hud(int text) {
		ArrayList<View> found = new ArrayList<View>();
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			d.getWindow().getDecorView().findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}
}
