package com.melroro.util;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF), carried by every frame.
 */
public class CRC16 {
	public static int calcCrc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			// The mask keeps negative bytes from sign-extending into the high bits.
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		// The right shifts keep the value within 0..0xFFFF. Empty data gives 0xFFFF.
		return crc;
	}

	/**
	 * The length low bytes of value, high byte first.
	 */
	public static byte[] toByteArray(int value, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			// For example, toByteArray(0x1234, 2) gives {0x12, 0x34}, and with length 1 it gives
			// only {0x34}.
			result[length - 1 - i] = (byte) (value >> (8 * i));
		}
		return result;
	}
}
