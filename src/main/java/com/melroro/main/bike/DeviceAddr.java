package com.melroro.main.bike;

/**
 * The tracker answer's "Addr" object.
 */
public class DeviceAddr {
	/**
	 * The field names are the JSON keys as written, so renaming them stops Gson from filling them.
	 */
	String	District;
	String	Detail;

	public String getDistrict() {
		return District;
	}

	public String getDetail() {
		return Detail;
	}
}
