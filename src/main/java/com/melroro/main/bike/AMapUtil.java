/*
 * Converts a map-display LatLng into the search-service LatLonPoint by copying its latitude and
 * longitude.
 */
package com.melroro.main.bike;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class AMapUtil {
	public static LatLonPoint convertToLatLonPoint(LatLng latLng) {
		return new LatLonPoint(latLng.latitude, latLng.longitude);
	}
}
