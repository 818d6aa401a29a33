// Stand-in for the my-location style (AMap maps library): only the update interval is used.
package com.amap.api.maps.model;

public class MyLocationStyle {
	private long interval = 2000;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		return this;
	}

	public MyLocationStyle interval(long interval) {
		this.interval = interval;
		return this;
	}

	public MyLocationStyle myLocationType(int type) {
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
