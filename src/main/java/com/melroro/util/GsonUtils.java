package com.melroro.util;

import com.google.gson.Gson;

/**
 * Reads JSON into a bean whose field names match the JSON keys.
 */
public class GsonUtils {
	private static final Gson gson = new Gson();

	public static <T> T json2Bean(String json, Class<T> clazz) {
		// Missing keys leave fields null or zero, and keys without a matching field are ignored.
		return gson.fromJson(json, clazz);
	}
}
