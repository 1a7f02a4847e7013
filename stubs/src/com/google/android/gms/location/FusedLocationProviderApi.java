/*
 * Sustituto (stand-in) de com.google.android.gms.location.FusedLocationProviderApi (Google Play
 * services), que ningún repositorio sirve. Escrito a partir de las llamadas de la app:
 * getLastLocation responde con la última posición conocida del LocationManager del
 * dispositivo (la más reciente de sus proveedores), o null si no hay ninguna.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient cliente) {
		LocationManager lm = (LocationManager) cliente.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location mejor = null;
		for (String proveedor : lm.getAllProviders()) {
			Location l;
			try {
				// A provider without permission is skipped here, where the real call throws
				// SecurityException.
				l = lm.getLastKnownLocation(proveedor);
			} catch (SecurityException e) {
				// sin permiso de localización para este proveedor
				continue;
			}
			if (l != null && (mejor == null || l.getTime() > mejor.getTime()))
				mejor = l;
		}
		return mejor;
	}
}
