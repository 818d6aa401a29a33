/*
 * UUIDs of the bike's BLE GATT services and characteristics. Writes and notifications share one
 * service UUID but use different characteristics. The RName pair belongs to a separate service.
 */
package com.melroro.main.bike.ble;

import java.util.UUID;

public class BLEConstants {
	public static final UUID WriteServiceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID WriteCharacteristicUUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID NotifyServiceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NotifyCharacteristicUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID RNameServiceUUID = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");
	public static final UUID RNameCharacteristicUUID = UUID.fromString("0000ff91-0000-1000-8000-00805f9b34fb");
}
