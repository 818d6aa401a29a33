// Stand-in for a map circle (AMap maps library): centre and radius in metres.
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Circle {
	private final List<Circle> owner;
	private final View map;
	private final LatLng center;
	private final double radius;

	public Circle(CircleOptions options, List<Circle> owner, View map) {
		this.owner = owner;
		this.map = map;
		center = options.center;
		radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public void remove() {
		owner.remove(this);
		map.postInvalidate();
	}
}
