/*
 * Holds a walk path and its two end points, converted to map LatLngs, and puts them on an AMap on
 * demand. addToMap joins the points of every step into one polyline, adds the two markers and
 * keeps all three handles. removeFromMap takes whichever of those handles exist off the map and
 * clears them. Because of this it can be called before addToMap, or twice in a row.
 */
package com.melroro.main.bike;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

/**
 * Draws a walking path on the map: its steps as one line, and a marker at each end.
 */
public class WalkRouteOverlay {
	private final AMap		aMap;
	private final WalkPath	walkPath;
	private final LatLng	start;
	private final LatLng	target;
	private Polyline		line;
	private Marker			startMarker;
	private Marker			endMarker;

	public WalkRouteOverlay(Context context, AMap aMap, WalkPath walkPath, LatLonPoint start, LatLonPoint target) {
		this.aMap=aMap;
		this.walkPath=walkPath;
		this.start=toLatLng(start);
		this.target=toLatLng(target);
	}

	public void addToMap() {
		PolylineOptions options=new PolylineOptions().color(Color.rgb(0, 150, 255)).width(12);
		// Steps and their points are appended in order, so the line follows the path from its
		// first step to its last.
		for (WalkStep step : walkPath.getSteps()) {
			for (LatLonPoint point : step.getPolyline()) {
				options.add(toLatLng(point));
			}
		}
		line=aMap.addPolyline(options);
		startMarker=aMap.addMarker(new MarkerOptions().position(start).title("Start"));
		endMarker=aMap.addMarker(new MarkerOptions().position(target).title("End"));
	}

	public void removeFromMap() {
		if (line != null) {
			line.remove();
		}
		if (startMarker != null) {
			startMarker.remove();
		}
		if (endMarker != null) {
			endMarker.remove();
		}
		line=null;
		startMarker=null;
		endMarker=null;
	}

	private static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
