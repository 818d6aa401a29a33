// Stand-in for the map's UI settings (AMap maps library): the stand-in map shows no controls, so these are no-ops.
package com.amap.api.maps;

public class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
