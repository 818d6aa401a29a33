package com.melroro.main.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import org.junit.Test;

public class ConnectJobTest extends AppTestBase {
	@Test
	public void rightPasswordConnectsAndShowsTheConnectedView() {
		startMain();
		click(main.mBikeFragment.mScanTv);
		ScanDeviceActivity scan = startNext(main, ScanDeviceActivity.class);
		StandinBike.pump(1200);
		ListView list = scan.findViewById(R.id.scanblue_listview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		((EditText) inDialog(R.id.dialog_input)).setText(PWD);
		click(inDialog(R.id.dialog_right));
		StandinBike.pump(2500);
		assertTrue(bike.online());
		assertEquals(View.GONE, main.mBikeFragment.mScanTv.getVisibility());
		assertTrue(scan.isFinishing());
	}
}
