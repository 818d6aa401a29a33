// Stand-in for the marker image factory (AMap maps library).
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor();
	}
}
