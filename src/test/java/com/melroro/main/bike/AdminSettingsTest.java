/*
 * Covers the hidden admin path. Five quick taps on the title bar logo of the bike fragment,
 * followed by a password dialog, open the admin settings screen. From there a row opens a detail
 * screen that reads one bike setting, checks typed values against a range and writes them back.
 * The open helper builds each new screen from the intent its parent started and pauses the
 * previous one held in top, so only one screen is resumed at a time.
 */
package com.melroro.main.bike;

import static com.melroro.main.bike.UserSettingsTest.assertHud;
import static com.melroro.main.bike.UserSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AdminSettingsTest extends AppTestBase {
	/**
	 * The controller of the screen most recently opened by open; it is paused before the next one
	 * is built.
	 */
	private ActivityController<? extends Activity> top;

	@Test
	public void fiveQuickLogoTapsAndTheAdminPasswordOpenAdminSettings() {
		BLESettingActivity admin = openAdmin();
		assertEquals(View.VISIBLE, admin.findViewById(R.id.ble_settting_LL).getVisibility());
	}

	@Test
	public void adminTapsRefuseAWrongPasswordAndALockedBike() {
		connected();
		// Five taps and then a wrong password: a HUD reports it and no screen is started.
		tapLogo("654321");
		assertHud("密码不正确");
		assertNull(shadowOf(main).getNextStartedActivity());
		// lock 0 is the locked state, so the taps are refused without any password being typed.
		bike.lock = 0;
		bike.sendState();
		StandinBike.pump(900);// more than 800 ms: the count starts again
		tapLogo(null);
		assertHud(app.getString(R.string.LSBLE_BLE_UnLock));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void detailSettingReadsChecksWritesAndReadsBack() {
		BLEDetailSettingActivity d = detail(openAdmin(), R.id.ble_setting_4);
		assertShows(d, 50);
		// Opening the row sent a read frame with this prefix.
		assertTrue(sent("55A14024"));
		Button btn = d.findViewById(R.id.detail_setting_btn);
		// 101 is above the range, so the button is disabled and a toast is shown.
		edit(d, "101");
		assertFalse(btn.isEnabled());
		assertEquals("不在取值范围", ShadowToast.getTextOfLatestToast());
		edit(d, "77");
		assertTrue(btn.isEnabled());
		click(btn);
		settle(() -> bike.detail[0x24] == 77);
		assertEquals(77, bike.detail[0x24]);
		assertShows(d, 77);
		assertHud(app.getString(R.string.set_success));
	}

	@Test
	public void detailRangeTwoByteValuesAndUnknownOrder() {
		BLESettingActivity admin = openAdmin();
		BLEDetailSettingActivity d = detail(admin, R.id.ble_setting_3);
		assertShows(d, 260);// 82 23 04 01
		Button btn = d.findViewById(R.id.detail_setting_btn);
		String[] typed = { "", "49", "50", "500", "501" };
		for (int i = 0; i < typed.length; i++) {
			edit(d, typed[i]);
			// The typed text serves as the failure message; only 50 and 500, the two ends of the
			// range, enable the button.
			assertEquals(typed[i], i == 2 || i == 3, btn.isEnabled());
		}
		edit(d, "500");
		click(btn);
		settle(() -> bike.detail[0x23] == 500);
		// 500 is 0x01F4, sent low byte first as F4 01, the same order in which 260 is read as 04
		// 01.
		assertTrue(sent("55A18223F401"));
		assertShows(d, 500);
		// Setting 0x2c to -1 makes opening row c end in the unknown-command HUD.
		bike.detail[0x2c] = -1;
		detail(admin, R.id.ble_setting_c);
		assertHud("指令不存在");
	}

	private void connected() {
		startMain();
		connect(PWD);
		UserSettingsTest.closeImei();
	}

	private BLESettingActivity openAdmin() {
		connected();
		tapLogo("123456");
		return open(main, BLESettingActivity.class);
	}

	private void tapLogo(String pwd) {
		View logo = main.mBikeFragment.getView().findViewById(R.id.part_titlebar_center_image);
		for (int i = 0; i < 5; i++)
			logo.performClick();
		if (pwd != null) {
			((EditText) inDialog(R.id.dialog_input)).setText(pwd);
			click(inDialog(R.id.dialog_right));
		}
	}

	private BLEDetailSettingActivity detail(BLESettingActivity admin, int row) {
		click(admin.findViewById(row));
		return open(admin, BLEDetailSettingActivity.class);
	}

	/** Builds the screen from the intent `from` started, pausing the screen it covers, as a phone does. */
	private <T extends Activity> T open(Activity from, Class<T> type) {
		if (top != null)
			top.pause();
		// setup runs create, start, resume and visible on the new screen.
		ActivityController<T> c = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
		top = c;
		return c.get();
	}

	private static void edit(Activity d, String text) {
		((EditText) d.findViewById(R.id.detail_setting_edit)).setText(text);
	}

	/**
	 * Waits until the data line shows the value through the LS_Detail_ShowDate format, then
	 * asserts, so a timeout reports the text that was actually shown.
	 */
	private void assertShows(Activity d, int value) {
		TextView data = d.findViewById(R.id.detail_setting_data);
		String want = app.getString(R.string.LS_Detail_ShowDate, value);
		settle(() -> want.equals(data.getText().toString()));
		assertEquals(want, data.getText().toString());
	}

	private boolean sent(String head) {
		for (String f : bike.received)
			if (f.startsWith(head))
				return true;
		return false;
	}
}
