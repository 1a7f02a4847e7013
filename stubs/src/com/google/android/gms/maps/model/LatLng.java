/*
 * Sustituto (stand-in) de com.google.android.gms.maps.model.LatLng (Google Play services), que
 * ningún repositorio sirve. Un par latitud/longitud.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Stored as given; the real LatLng clamps latitude and wraps longitude.
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
