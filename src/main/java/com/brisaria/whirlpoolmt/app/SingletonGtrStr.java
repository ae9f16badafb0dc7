package com.brisaria.whirlpoolmt.app;

/**
 * The one holder of the last location fix. NewLocationService writes it; the plugin and the
 * outlet distance job read it. A latitude of 0.0 means no fix yet.
 */
public class SingletonGtrStr {
	private static final SingletonGtrStr INSTANCE = new SingletonGtrStr();

	private volatile double latitude;
	private volatile double longitude;
	private volatile double accuracy;
	private volatile double altitude;
	private volatile long GPSUpdateTimeInMl;

	private SingletonGtrStr() {
	}

	public static SingletonGtrStr getInstance() {
		return INSTANCE;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public long getGPSUpdateTimeInMl() {
		return GPSUpdateTimeInMl;
	}

	public void setGPSUpdateTimeInMl(long GPSUpdateTimeInMl) {
		this.GPSUpdateTimeInMl = GPSUpdateTimeInMl;
	}
}
