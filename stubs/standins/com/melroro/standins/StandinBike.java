// Stand-in for the e-bike's BLE controller: a device on Robolectric's Bluetooth shadows that advertises, offers the BLEConstants services and answers the app's frames from its own state.
package com.melroro.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.melroro.main.bike.ble.BLEConstants;
import com.melroro.util.CRC16;
import com.melroro.util.ToolUtils;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandinBike {
	private static final int[] DEFAULTS = new int[256];
	static {
		Arrays.fill(DEFAULTS, -1);// -1: an order the bike does not know
		int[] known = { 0x20, 5, 0x21, 30, 0x22, 1, 0x23, 260, 0x24, 50, 0x25, 25, 0x26, 2, 0x27, 0, 0x28, 15,
				0x29, 420, 0x2a, 6, 0x2b, 3, 0x2c, 8, 0x2d, 1, 0x2e, 0, 0x31, 0, 0x32, 0 };
		for (int i = 0; i < known.length; i += 2)
			DEFAULTS[known[i]] = known[i + 1];
	}

	public String name, password, imei = "";// imei: 15 digits, "" = none yet
	public final String address;
	public int rssi = -60, imeiZeros;// imeiZeros: answer "no IMEI" this many times first
	public boolean away;// out of range: no adverts, connects get no answer
	/** State frame fields: lock 0 = locked, light/horn 0/1, gear, fault bits, battery %, speed x10, mileage x100. */
	public int lock, light, horn, gear = 1, faults, battery = 80, speed10, mileage100;
	/** Detail settings by order (0x20..0x2e, 0x31 language, 0x32 unit). */
	public final int[] detail = DEFAULTS.clone();
	/** Every frame the app wrote to the write characteristic, as upper-case hex. */
	public final List<String> received = new ArrayList<String>();
	public int badFrames;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothGattService service = new BluetoothGattService(BLEConstants.WriteServiceUUID,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService renameService = new BluetoothGattService(BLEConstants.RNameServiceUUID,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(
			BLEConstants.NotifyCharacteristicUUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final BluetoothGattCharacteristic renameChar = new BluetoothGattCharacteristic(
			BLEConstants.RNameCharacteristicUUID, BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private Link link;
	private static final List<StandinBike> installed = new ArrayList<StandinBike>();// the running test's bikes: an earlier test's bikes no longer answer

	public StandinBike(String name, String address, String password) {
		this.name = name;
		this.address = address;
		this.password = password;
		service.addCharacteristic(new BluetoothGattCharacteristic(BLEConstants.WriteCharacteristicUUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
		service.addCharacteristic(notifyChar);
		renameService.addCharacteristic(renameChar);
	}

	/** Gives the phone BLE and an enabled adapter, puts the bike in range and starts its once-a-second tick. */
	public StandinBike install(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				link = new Link(gatt);
			}
		});
		installed.add(this);
		main.postDelayed(tick, 1000);
		return this;
	}

	/** Takes the bikes out when their test ends: what the app's writer thread still sends them goes unanswered. */
	public static void uninstall() {
		installed.clear();
	}

	/** True while the app is connected and has given the right password. */
	public boolean online() {
		return link != null && link.up() && link.verified;
	}

	/** Sends one state frame (on the main looper) if online. */
	public void sendState() {
		main.post(new Runnable() {
			public void run() {
				if (online())
					reply(0x13, lock, light, horn, 0, 0, gear, faults, 0, battery, speed10 & 0xFF, speed10 >> 8, 0, 0,
							mileage100 / 100 & 0xFF, mileage100 / 100 >> 8, 0, 0, mileage100 % 100, 0);
			}
		});
	}

	/** Drops the link as if the bike went out of range for a moment: the app gets STATE_DISCONNECTED. */
	public void dropLink() {
		main.post(new Runnable() {
			public void run() {
				if (link != null && link.up())
					shadowOf(link.gatt).notifyDisconnection(address);
			}
		});
	}

	/** Runs the main looper for ms of app time, letting real timer threads (the app's writer) run in between. */
	public static void pump(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private final Runnable tick = new Runnable() {
		public void run() {
			if (online()) {
				sendState();
			} else if (!away && (link == null || !link.up())) {
				shadowOf(device).setName(name);
				byte[] n = name.getBytes(StandardCharsets.US_ASCII);
				byte[] record = Arrays.copyOf(new byte[] { 2, 1, 6, (byte) (n.length + 1), 9 }, 5 + n.length);
				System.arraycopy(n, 0, record, 5, n.length);
				for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
						shadowOf(adapter).getLeScanCallbacks()))
					cb.onLeScan(device, rssi, record);
			}
			main.postDelayed(this, 1000);
		}
	};

	/** One connection: stands between the gatt shadow and the app's callback, which it calls on the main looper. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		boolean verified;

		Link(BluetoothGatt gatt) {
			this.gatt = gatt;
			ShadowBluetoothGatt s = shadowOf(gatt);
			app = s.getGattCallback();
			s.setGattCallback(this);
			s.addDiscoverableService(service);
			s.addDiscoverableService(renameService);
			s.allowCharacteristicNotification(notifyChar);
			if (!away)
				main.post(new Runnable() {
					public void run() {
						shadowOf(Link.this.gatt).notifyConnection(address);
					}
				});
		}

		boolean up() {
			return this == link && installed.contains(StandinBike.this) && shadowOf(gatt).isConnected();
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
			main.post(new Runnable() {
				public void run() {
					app.onConnectionStateChange(g, status, state);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			main.post(new Runnable() {
				public void run() {
					app.onServicesDiscovered(g, status);
				}
			});
		}

		// Called on the writing thread (the app's WriterTask timer): the frame is handled on the main looper.
		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			final byte[] v = c.getValue().clone();
			main.post(new Runnable() {
				public void run() {
					if (up() && c == renameChar)
						name = new String(v, StandardCharsets.US_ASCII);
					else if (up())
						frame(v);
					app.onCharacteristicWrite(g, c, status);
				}
			});
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value,
				final int status) {
			main.post(new Runnable() {
				public void run() {
					c.setValue(name);
					app.onCharacteristicRead(g, c, status);
				}
			});
		}
	}

	private void frame(byte[] f) {
		received.add(ToolUtils.byte2Hex(f));
		int n = f.length;
		if (n < 8 || f[0] != 0x55 || f[1] != (byte) 0xA1 || f[n - 2] != (byte) 0xA1 || f[n - 1] != 0x55
				|| CRC16.calcCrc16(Arrays.copyOf(f, n - 4)) != ((f[n - 4] & 0xFF) << 8 | f[n - 3] & 0xFF)) {
			badFrames++;
			return;
		}
		int cmd = f[2] & 0xFF, sub = f[3] & 0xFF, v = f[4] & 0xFF;
		String text = new String(f, 4, n - 8, StandardCharsets.US_ASCII);
		if (cmd == 0x06 && sub == 0x01) {
			link.verified = text.equals(password);
			reply(0xC1, 0x01, link.verified ? 0 : 3);
		} else if (cmd == 0x06 && sub == 0x00) {
			password = text;
			reply(0xC1, 0x00, 0);
		} else if (cmd == 0x40 && sub == 0x16) {
			boolean none = imei.isEmpty() || imeiZeros > 0;
			if (imeiZeros > 0)
				imeiZeros--;
			int[] b = new int[17];
			b[0] = 0x4F;
			b[1] = 15;
			for (int i = 0; i < 15; i++)
				b[2 + i] = none ? '0' : imei.charAt(i);
			reply(b);
		} else if (cmd == 0x40 && (sub == 0x23 || sub == 0x29)) {
			reply(0x82, sub, detail[sub] & 0xFF, detail[sub] >> 8);
		} else if (cmd == 0x40 && detail[sub] >= 0) {
			reply(0x81, sub, detail[sub]);
		} else if (cmd == 0x81 && (sub == 0x10 || sub == 0x11 || sub == 0x12 || sub == 0x15)) {
			if (sub == 0x10)
				lock = v;
			else if (sub == 0x11)
				light = v;
			else if (sub == 0x12)
				horn = v;
			else
				gear = v;
			reply(0x81, sub, v);
		} else if ((cmd == 0x81 && detail[sub] >= 0) || (cmd == 0x82 && (sub == 0x23 || sub == 0x29))) {
			detail[sub] = cmd == 0x81 ? v : v | (f[5] & 0xFF) << 8;
			reply(0xC1, sub, 0);
		} else if (cmd == 0xC0 && sub == 0xFD) {
			mileage100 = 0;
			reply(0xC1, sub, 0);
		} else if (cmd == 0xC0 && sub == 0xFF) {
			System.arraycopy(DEFAULTS, 0, detail, 0, DEFAULTS.length);
			reply(0xC1, sub, 0);
		} else if (cmd != 0xC2) {// C2 (clock) wants no answer
			reply(0xC1, sub, 4);
		}
	}

	/** Sends 66 B1 body crc(2) B1 66 through the notify characteristic. */
	private void reply(int... body) {
		byte[] f = new byte[body.length + 6];
		f[0] = 0x66;
		f[1] = (byte) 0xB1;
		for (int i = 0; i < body.length; i++)
			f[i + 2] = (byte) body[i];
		byte[] crc = CRC16.toByteArray(CRC16.calcCrc16(Arrays.copyOf(f, body.length + 2)), 2);
		f[f.length - 4] = crc[0];
		f[f.length - 3] = crc[1];
		f[f.length - 2] = (byte) 0xB1;
		f[f.length - 1] = 0x66;
		notifyChar.setValue(f);
		link.app.onCharacteristicChanged(link.gatt, notifyChar);
	}
}
