/*
 * Tests the user settings screen reached from the right title button after connecting. It covers
 * the password change, rename, mileage clear, factory restore, language and unit rows, each
 * checked on the bike and, for the password, in the app and its preferences as well. It also
 * checks each local input rule, and that a refused write or read of the name stops once the link
 * drops. The static helpers closeImei, assertHud and settle are shared with AdminSettingsTest;
 * settle pumps in 20 ms steps until a condition holds or about 2 s have passed.
 */
package com.melroro.main.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.flsmart.jinxkebike.R;
import com.melroro.AppTestBase;
import com.melroro.standins.StandinBike;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

public class UserSettingsTest extends AppTestBase {
	private BLESettingActivity set;

	@Test
	public void userSettingsChangePasswordNameMileageDefaultsLanguageAndUnit() {
		openUserSet();
		// The admin block stays hidden on the user path.
		assertEquals(View.GONE, set.findViewById(R.id.ble_settting_LL).getVisibility());
		changePwd(PWD, "654321", "654321");
		assertHud(R.string.set_success);
		assertEquals("654321", bike.password);
		assertEquals("654321", main.bleDeviceAction.blepwd);
		// The new password is also kept for reconnecting, under ReconnectDevicePwd in the melroro
		// preferences.
		assertEquals("654321", app.getSharedPreferences("melroro", 0).getString("ReconnectDevicePwd", ""));
		rename("MyBike");
		assertHud(R.string.set_success);
		assertEquals("MyBike", bike.name);
		bike.mileage100 = 12345;
		select(R.id.ble_setting_clear_mile, R.id.dialog_right);
		assertHud(R.string.set_success);
		assertEquals(0, bike.mileage100);
		bike.detail[0x25] = 40;
		// Restore puts detail 0x25 back to 25 from the 40 set just before.
		select(R.id.ble_setting_restore, R.id.dialog_right);
		assertHud(R.string.set_success);
		assertEquals(25, bike.detail[0x25]);
		// In the language dialog the left button sets 1 and the right button sets 0.
		select(R.id.ble_setting_changelanguage, R.id.dialog_left);
		assertHud(R.string.set_success);
		assertEquals(1, bike.detail[0x31]);
		select(R.id.ble_setting_changelanguage, R.id.dialog_right);
		assertHud(R.string.set_success);
		assertEquals(0, bike.detail[0x31]);
		select(R.id.ble_setting_32, R.id.dialog_left);
		assertUnit("mPh");
		select(R.id.ble_setting_32, R.id.dialog_right);
		assertUnit("km/h");
	}

	@Test
	public void passwordAndNameChecksShowTheirTipAndSendNothing() {
		openUserSet();
		// The rules are tried in order: a short old password, a short new one, a wrong old one, a
		// new one equal to the old, and a confirmation that differs, then an empty name.
		changePwd("12345", "654321", "654321");
		assertHud(R.string.LSBLE_BLE_PwdTip);
		changePwd(PWD, "6543", "6543");
		assertHud(R.string.LSBLE_BLE_PwdTip);
		changePwd("111111", "654321", "654321");
		assertHud(R.string.LS_ModifyBLE_PasswordOld_Old);
		changePwd(PWD, PWD, PWD);
		assertHud(R.string.LS_ModifyBLE_PasswordOld_New);
		changePwd(PWD, "654321", "654320");
		assertHud(R.string.LS_ModifyBLE_PasswordNew_NotMatch);
		rename("");
		assertHud(R.string.LS_NewNameCannotEmpty);
		assertEquals(PWD, bike.password);
		assertEquals("EBIKE-01", bike.name);
		// None of the refused attempts may send a frame with this prefix.
		for (String f : bike.received)
			assertFalse(f, f.startsWith("55A10600"));
	}

	@Test
	public void refusedNameWritesAndReadsStopRetryingWhenTheLinkDrops() {
		openUserSet();
		BluetoothGatt gatt = ReflectionHelpers.getField(main.bleDeviceAction, "mBluetoothGatt");
		// The name characteristic is left with only the write property.
		ReflectionHelpers.setField(ReflectionHelpers.getField(main.bleDeviceAction, "mRNameCharacteristic"), "mProperties",
				BluetoothGattCharacteristic.PROPERTY_WRITE);
		rename("MyBike");// written, but its read-back is refused
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		rename("YourBike");// refused
		bike.dropLink();
		waitFor(() -> main.mBikeFragment.mScanTv.getVisibility() == View.VISIBLE);
		// Gives any pending retry time to fire after the drop; an exception thrown while it runs
		// fails the test.
		StandinBike.pump(500);
	}

	private void openUserSet() {
		startMain();
		connect(PWD);
		closeImei();
		click(main.mBikeFragment.mRightBtn);
		set = startNext(main, BLESettingActivity.class);
	}

	/** The IMEI dialog the main screen shows 3 s after the login. */
	static void closeImei() {
		waitFor(() -> dialogMessage().startsWith("imei:"));
		click(inDialog(R.id.dialog_right));
	}

	private void changePwd(String old, String pwd, String again) {
		click(set.findViewById(R.id.ble_setting_pwd_RL));
		type(R.id.dialog_input_old, old);
		type(R.id.dialog_input, pwd);
		type(R.id.dialog_input_confirm, again);
		click(inDialog(R.id.dialog_right));
	}

	private void rename(String name) {
		click(set.findViewById(R.id.ble_setting_rename_RL));
		type(R.id.dialog_input, name);
		click(inDialog(R.id.dialog_right));
	}

	private void select(int row, int button) {
		click(set.findViewById(row));
		click(inDialog(button));
	}

	private static void type(int id, String text) {
		((EditText) inDialog(id)).setText(text);
	}

	private void assertUnit(final String unit) {
		settle(() -> unit.equals(main.mBikeFragment.mSpeedUnitTv.getText().toString()));
		assertEquals(unit, main.mBikeFragment.mSpeedUnitTv.getText().toString());
	}

	private void assertHud(int text) {
		assertHud(app.getString(text));
	}

	static void assertHud(String text) {
		// Waits before asserting, so a failure shows all of the HUD's texts.
		settle(() -> hud().contains(text));
		assertTrue(hud(), hud().contains(text));
	}

	static void settle(BooleanSupplier done) {
		// At most 100 rounds of 20 ms; it returns without failing, so callers assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			StandinBike.pump(20);
	}

	private static String hud() {
		// Texts of the most recent dialog only.
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static String texts(View v) {
		// Each TextView's text followed by |, then its children in order, depth first.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
