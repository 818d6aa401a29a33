// Stand-in for the map controller (AMap maps library): keeps the shapes and camera it is given, forwards LocationManager fixes as my location.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new CopyOnWriteArrayList<>();
	private final List<Circle> circles = new CopyOnWriteArrayList<>();
	private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 10);
	private MyLocationStyle myLocationStyle = new MyLocationStyle();
	private OnMyLocationChangeListener myLocationListener;
	private Location myLocation;
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			view.postInvalidate();
			if (myLocationListener != null) {
				myLocationListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	AMap(View view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
	}

	/**
	 * Takes fixes from the platform LocationManager's GPS and network providers, while AMap uses
	 * its own positioning. Providers that are disabled, or that throw, are skipped.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(locationListener);
		if (!enabled) {
			myLocation = null;
			return;
		}
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (lm.isProviderEnabled(provider)) {
					lm.requestLocationUpdates(provider, myLocationStyle.getInterval(), 0, locationListener, Looper.getMainLooper());
				}
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target != null ? update.target : cameraPosition.target,
				update.zoom != null ? update.zoom : cameraPosition.zoom);
		view.postInvalidate();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, view);
		markers.add(marker);
		view.postInvalidate();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles, view);
		circles.add(circle);
		view.postInvalidate();
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines, view);
		polylines.add(polyline);
		view.postInvalidate();
		return polyline;
	}

	/**
	 * Returns every added marker, including hidden or off-screen ones, whereas AMap returns only
	 * those in the visible area.
	 */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<>(markers);
	}

	/**
	 * Draws a flat background with circles, lines and dots on a simple degree scale around the
	 * camera centre, where AMap renders map tiles. Marker icons and shape colours from the options
	 * are ignored.
	 */
	void draw(Canvas canvas, int w, int h) {
		canvas.drawColor(0xFFF2EFE9);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// px per degree of longitude at this zoom; latitude stretched by 1/cos at the camera's latitude
		double s = 256 * Math.pow(2, cameraPosition.zoom) / 360, k = Math.cos(Math.toRadians(cameraPosition.target.latitude));
		paint.setColor(0x50FF763E);
		for (Circle c : circles) {
			float[] p = toScreen(c.getCenter(), s, k, w, h);
			canvas.drawCircle(p[0], p[1], (float) (c.getRadius() / (111320 * k) * s), paint);
		}
		paint.setColor(0xFF3366FF);
		paint.setStrokeWidth(8);
		for (Polyline line : polylines) {
			List<LatLng> points = line.getPoints();
			for (int i = 1; i < points.size(); i++) {
				float[] a = toScreen(points.get(i - 1), s, k, w, h), b = toScreen(points.get(i), s, k, w, h);
				canvas.drawLine(a[0], a[1], b[0], b[1], paint);
			}
		}
		paint.setColor(Color.RED);
		for (Marker m : markers) {
			if (m.isVisible() && m.getPosition() != null) {
				float[] p = toScreen(m.getPosition(), s, k, w, h);
				canvas.drawCircle(p[0], p[1], 12, paint);
			}
		}
		if (myLocation != null) {
			paint.setColor(Color.BLUE);
			float[] p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), s, k, w, h);
			canvas.drawCircle(p[0], p[1], 10, paint);
		}
	}

	private float[] toScreen(LatLng ll, double s, double k, int w, int h) {
		LatLng t = cameraPosition.target;
		return new float[] { (float) (w / 2 + (ll.longitude - t.longitude) * s), (float) (h / 2 - (ll.latitude - t.latitude) * s / k) };
	}
}
