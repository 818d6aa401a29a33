// Stand-in for a ride route answer (AMap search library): the stand-in route server answers walking routes only.
package com.amap.api.services.route;

public class RideRouteResult {
}
