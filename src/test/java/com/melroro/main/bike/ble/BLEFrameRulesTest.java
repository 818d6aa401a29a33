package com.melroro.main.bike.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melroro.AppTestBase;
import com.melroro.util.CRC16;
import com.melroro.util.ToolUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class BLEFrameRulesTest extends AppTestBase {
	final List<String> calls = new ArrayList<String>();
	/**
	 * Each call is recorded as the method name plus deepToString of its arguments, such as
	 * actionResult[17, 1], or as the name alone when there are no arguments.
	 */
	final BLEDeviceAction action = new BLEDeviceAction(RuntimeEnvironment.getApplication(), (BLEInterfaceUtil.DeviceActionCallBack) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { BLEInterfaceUtil.DeviceActionCallBack.class },
			(p, m, a) -> calls.add(m.getName() + (a == null ? "" : Arrays.deepToString(a)))));

	@Test
	public void framesHaveHeadCrcHighByteFirstAndTail() {
		startMain();
		connect(PWD);
		bike.received.clear();
		// A read is expected as command 0x40 followed by the register.
		main.bleDeviceAction.readOrder(0x25);
		main.bleDeviceAction.setOrder(0x1FF, 0x24);// one byte: the low one
		// With two values the command becomes 0x82 and both bytes follow the register in the order
		// given. The bike then holds 0x104 at 0x23, so the first value is the high byte.
		main.bleDeviceAction.setOrder(0x04, 0x01, 0x23);
		List<String> frames = Arrays.asList("55A1402511B0A155", frame(0x81, 0x24, 0xFF), frame(0x82, 0x23, 0x04, 0x01));
		// containsAll checks that each frame was received but not their order.
		waitFor(() -> bike.received.containsAll(frames));
		// badFrames staying 0 means every frame the app sent passed the bike's own check.
		assertTrue(bike.detail[0x24] == 0xFF && bike.detail[0x23] == 0x104 && bike.badFrames == 0);
	}

	@Test
	public void eachReplyKindReachesItsCallback() {
		feed(reply(0x50, 0, 0));// an unknown command is dropped
		feed(reply(0x81, 0x11, 1));
		feed(reply(0x81, 0x25, 25));
		feed(reply(0x82, 0x23, 4, 1));
		feed(reply(0xC1, 0x00, 0));
		feed(reply(0xC1, 0x20, 4));
		feed(reply(0xC1, 0x01, 3));
		byte[] state = state();
		feed(state);
		feed(reply(0x4F, 15, '8', '6', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2', '3'));
		// Expected mapping: 0x81 with register 0x11 goes to actionResult, 0x81 with 0x25 and 0x82
		// go to detailResult, and 0xC1 with 0x00, 0x20 and 0x01 give actionsuccess, nullorder and
		// pwdfail. A 0x13 state frame hands its whole framed bytes to stateResult, and 0x4F gives
		// getImei.
		assertEquals(Arrays.asList("actionResult[17, 1]", "detailResult[37, 25]", "detailResult[35, 4, 1]",
				"actionsuccess", "nullorder", "pwdfail", "stateResult[" + Arrays.toString(state) + "]", "getImei"), calls);
		// The IMEI is the 15 ASCII digits that follow the length byte 15.
		assertEquals("861234567890123", action.getImei());
	}

	@Test
	public void splitFramesWrongHeadsAndLeftoverBytes() {
		byte[] bad = reply(0x81, 0x11, 1);
		bad[0] = 0x77;
		// A frame with a wrong first byte must produce no callback.
		feed(bad);
		byte[] state = state();
		feed(Arrays.copyOf(state, 20));
		assertTrue(calls.isEmpty());
		// The first 20 of the 26 state bytes give nothing. The remaining 6 must be joined to them
		// into one frame.
		feed(Arrays.copyOfRange(state, 20, 26));
		byte[] two = Arrays.copyOf(reply(0x81, 0x12, 1), 18);
		// Two 9-byte replies arrive in one notification, and each must be dispatched.
		System.arraycopy(reply(0xC1, 0x00, 0), 0, two, 9, 9);
		feed(two);
		assertEquals(Arrays.asList("stateResult[" + Arrays.toString(state) + "]", "actionResult[18, 1]"), calls);
		// A frame fed after the pair must still be parsed, so nothing is left over from earlier
		// feeds.
		feed(reply(0x81, 0x10, 0));
		assertEquals("actionsuccess", calls.get(2));
	}

	/**
	 * A 20-byte body led by 0x13 with a few set bytes, framed to 26 bytes.
	 */
	private byte[] state() {
		int[] s = new int[20];
		s[0] = 0x13;
		s[6] = 3;
		s[9] = 80;
		return reply(s);
	}

	/**
	 * Calls the private callback directly with a null gatt, as if the notify characteristic had
	 * changed.
	 */
	private void feed(byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BLEConstants.NotifyCharacteristicUUID, 0, 0);
		c.setValue(value);
		((BluetoothGattCallback) ReflectionHelpers.getField(action, "mGattCallback")).onCharacteristicChanged(null, c);
	}

	/**
	 * The CRC covers head and body and is written at length minus 4. For example, a 3-byte body
	 * gives a 9-byte frame.
	 */
	private static byte[] reply(int... body) {
		byte[] f = new byte[body.length + 6];
		f[0] = 0x66;
		f[1] = (byte) 0xB1;
		for (int i = 0; i < body.length; i++)
			f[i + 2] = (byte) body[i];
		System.arraycopy(CRC16.toByteArray(CRC16.calcCrc16(Arrays.copyOf(f, body.length + 2)), 2), 0, f, f.length - 4, 2);
		f[f.length - 2] = (byte) 0xB1;
		f[f.length - 1] = 0x66;
		return f;
	}

	/**
	 * Returns the uppercase-style hex string the app is expected to send, for comparison with the
	 * bike's received log.
	 */
	private static String frame(int... body) {
		byte[] f = new byte[body.length + 2];
		f[0] = 0x55;
		f[1] = (byte) 0xA1;
		for (int i = 0; i < body.length; i++)
			f[i + 2] = (byte) body[i];
		return ToolUtils.byte2Hex(f) + ToolUtils.byte2Hex(CRC16.toByteArray(CRC16.calcCrc16(f), 2)) + "A155";
	}
}
