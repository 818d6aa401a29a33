/*
 * Tests the password step of connecting from the scan screen. The right password connects, hides
 * the scan prompt and closes the scan screen. A five-digit password is refused before anything
 * reaches the bike. A wrong six-digit one ends with the password error HUD and no link.
 */
package com.melroro.main.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConnectTest extends AppTestBase {
	@Test
	public void rightPasswordConnectsAndShowsTheConnectedView() {
		ScanDeviceActivity scan = scanned();
		tapBike(scan.findViewById(R.id.scanblue_listview), PWD);
		waitFor(() -> bike.online() && main.mBikeFragment.mScanTv.getVisibility() == View.GONE && scan.isFinishing());
	}

	@Test
	public void shortOrWrongPasswordIsRefused() {
		ListView list = scanned().findViewById(R.id.scanblue_listview);
		tapBike(list, "12345");
		assertTrue(hud(R.string.LSBLE_BLE_PwdTip));
		// Half a second for any frame to go out; none may have been sent.
		StandinBike.pump(500);
		assertTrue(bike.received.isEmpty());
		tapBike(list, "654321");
		waitFor(() -> hud(R.string.LSBLE_ConnectPasswordError) && !main.bleDeviceAction.isConnect);
		assertFalse(bike.online());
		assertEquals(View.VISIBLE, main.mBikeFragment.mScanTv.getVisibility());
	}

	/** Opens the scan screen from the main screen and waits for the bike in its list. */
	private ScanDeviceActivity scanned() {
		startMain();
		click(main.mBikeFragment.mScanTv);
		ScanDeviceActivity scan = startNext(main, ScanDeviceActivity.class);
		ListView list = scan.findViewById(R.id.scanblue_listview);
		// Only one row may appear, because the scan lists the bike once.
		waitFor(() -> list.getAdapter().getCount() == 1);
		return scan;
	}

	private static void tapBike(ListView list, String pwd) {
		// Clicks the first row as a user would, then types the password into the dialog that click
		// opens.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		((EditText) inDialog(R.id.dialog_input)).setText(pwd);
		click(inDialog(R.id.dialog_right));
	}

	/** True if a dialog (the HUDs too) showed the text. */
	private boolean hud(int text) {
		ArrayList<View> found = new ArrayList<View>();
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			d.getWindow().getDecorView().findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}
}
