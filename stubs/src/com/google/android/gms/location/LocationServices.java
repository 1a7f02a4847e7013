/*
 * Sustituto (stand-in) de com.google.android.gms.location.LocationServices (Google Play
 * services), que ningún repositorio sirve. Escrito a partir de las llamadas de la app.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
