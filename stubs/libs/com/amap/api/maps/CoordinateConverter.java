// Stand-in for the coordinate converter (AMap maps library): BD-09 to GCJ-02 with the standard public formula.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {
	public enum CoordType {
		BAIDU
	}

	private LatLng source;

	public CoordinateConverter(Context context) {
	}

	/**
	 * The type is ignored: convert always treats the point as BD-09, unlike the library's per-type
	 * conversion.
	 */
	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		source = latLng;
		return this;
	}

	public LatLng convert() {
		if (source == null) {
			return null;
		}
		double xPi = Math.PI * 3000 / 180, x = source.longitude - 0.0065, y = source.latitude - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
		return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
	}
}
