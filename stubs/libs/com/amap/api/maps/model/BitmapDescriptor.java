// Stand-in for a marker image (AMap maps library): the stand-in map draws plain shapes, so it holds nothing.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
}
