/*
 * Plain holder for a device's last reported state, filled from the server's JSON reply by
 * GsonUtils.json2Bean in MapActivity. Each field has a trivial getter and setter and no logic of
 * its own. MapActivity reads BLat, BLng and Addr from it, while it reads RunStatus straight from
 * the raw JSON instead.
 */
package com.melroro.main.bike;

public class DeviceLastInfo {
	String		IMEI;
	String		ComTime;
	double		Lat;
	double		Lng;
	/**
	 * MapActivity treats BLat and BLng as Baidu coordinates and converts them to map coordinates
	 * before placing the marker.
	 */
	double		BLat;
	double		BLng;
	double		Speed;
	int			Dir;
	double		Mileage;
	/**
	 * Supplies the district and detail text used as the device marker's title and snippet.
	 */
	DeviceAddr	Addr;
	/**
	 * Compared by MapActivity against "9" and "3", read from the raw reply before this object is
	 * built.
	 */
	String		RunStatus;
	int			GPS;
	int			BDS;
	int			GSM;
	int			LocateType;

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public String getComTime() {
		return ComTime;
	}

	public void setComTime(String comTime) {
		ComTime = comTime;
	}

	public double getLat() {
		return Lat;
	}

	public void setLat(double lat) {
		Lat = lat;
	}

	public double getLng() {
		return Lng;
	}

	public void setLng(double lng) {
		Lng = lng;
	}

	public double getBLat() {
		return BLat;
	}

	public void setBLat(double bLat) {
		BLat = bLat;
	}

	public double getBLng() {
		return BLng;
	}

	public void setBLng(double bLng) {
		BLng = bLng;
	}

	public double getSpeed() {
		return Speed;
	}

	public void setSpeed(double speed) {
		Speed = speed;
	}

	public int getDir() {
		return Dir;
	}

	public void setDir(int dir) {
		Dir = dir;
	}

	public double getMileage() {
		return Mileage;
	}

	public void setMileage(double mileage) {
		Mileage = mileage;
	}

	public DeviceAddr getAddr() {
		return Addr;
	}

	public void setAddr(DeviceAddr addr) {
		Addr = addr;
	}

	public String getRunStatus() {
		return RunStatus;
	}

	public void setRunStatus(String runStatus) {
		RunStatus = runStatus;
	}

	public int getGPS() {
		return GPS;
	}

	public void setGPS(int gPS) {
		GPS = gPS;
	}

	public int getBDS() {
		return BDS;
	}

	public void setBDS(int bDS) {
		BDS = bDS;
	}

	public int getGSM() {
		return GSM;
	}

	public void setGSM(int gSM) {
		GSM = gSM;
	}

	public int getLocateType() {
		return LocateType;
	}

	public void setLocateType(int locateType) {
		LocateType = locateType;
	}

}
