package com.melroro.model;

/**
 * The weather answer's "main" object, temperatures in kelvin.
 */
public class MainTempModel {
	/**
	 * Kept as text. Convert it to a number and subtract 273.15 before showing it; for example,
	 * 293.15 is 20 °C.
	 */
	String temp_min;
	String temp_max;

	public String getTemp_min() {
		return temp_min;
	}

	public String getTemp_max() {
		return temp_max;
	}
}
