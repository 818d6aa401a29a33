package com.melroro.util;

import java.nio.charset.StandardCharsets;

public class ToolUtils {
	/**
	 * The ASCII bytes of the password (or name) text.
	 */
	public static byte[] passwdToByte(String passwd) {
		// Characters outside ASCII become '?' bytes.
		return passwd.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * The bytes as upper-case hex text, two digits each.
	 */
	public static String byte2Hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// The mask gives 0..255, so each byte prints as exactly two digits; for example,
			// {0x0A, (byte) 0xFF} gives 0AFF.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
