package com.melroro.model;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device with the signal strength it was seen at.
 */
public class BluetoothDeviceAndRssi {
	private BluetoothDevice ble;
	/**
	 * Android reports RSSI in dBm; it is usually negative, and a value nearer zero means a
	 * stronger signal.
	 */
	private int rssi;

	public BluetoothDevice getBle() {
		return ble;
	}

	public void setBle(BluetoothDevice ble) {
		this.ble = ble;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
}
