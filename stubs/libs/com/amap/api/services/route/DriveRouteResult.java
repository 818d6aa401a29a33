// Stand-in for a drive route answer (AMap search library): the stand-in route server answers walking routes only.
package com.amap.api.services.route;

public class DriveRouteResult {
}
