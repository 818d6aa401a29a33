// Stand-in for a walking path (AMap search library): its length in metres and its points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkPath {
	private final float distance;
	private final List<LatLonPoint> polyline;

	public WalkPath(float distance, List<LatLonPoint> polyline) {
		this.distance = distance;
		this.polyline = polyline;
	}

	public float getDistance() {
		return distance;
	}

	/** Not in the real API (which has steps): the points of the path. */
	public List<LatLonPoint> getPolyline() {
		return polyline;
	}
}
