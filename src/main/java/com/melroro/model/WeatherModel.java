package com.melroro.model;

/**
 * One entry of the weather answer's "weather" array.
 */
public class WeatherModel {
	/**
	 * A numeric id in the JSON is still read into this String.
	 */
	String id;

	public String getId() {
		return id;
	}
}
