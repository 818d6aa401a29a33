// Stand-in for a map marker (AMap maps library).
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Marker {
	private final List<Marker> owner;
	private final View map;
	private final String title;
	private volatile LatLng position;
	private volatile boolean visible = true;

	public Marker(MarkerOptions options, List<Marker> owner, View map) {
		this.owner = owner;
		this.map = map;
		position = options.position;
		title = options.title;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		map.postInvalidate();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		map.postInvalidate();
	}

	public boolean isVisible() {
		return visible;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		owner.remove(this);
		map.postInvalidate();
	}
}
