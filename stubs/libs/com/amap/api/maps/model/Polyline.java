// Stand-in for a map line (AMap maps library).
package com.amap.api.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final List<Polyline> owner;
	private final View map;
	private final List<LatLng> points;

	public Polyline(PolylineOptions options, List<Polyline> owner, View map) {
		this.owner = owner;
		this.map = map;
		points = new ArrayList<>(options.points);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		owner.remove(this);
		map.postInvalidate();
	}
}
