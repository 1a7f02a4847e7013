/*
 * Robolectric shadow that replaces Geocoder.getFromLocation, answering from a static list of
 * addresses instead of a real service.
 */
package com.cyrovia.finderapps;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * El servicio de geocodificación del teléfono: responde a cualquier Geocoder con la dirección que
 * el dispositivo de prueba tenga para el punto pedido (Dispositivo.situarEn).
 */
@Implements(Geocoder.class)
public class SombraGeocoder {

	/**
	 * Static, so it is shared by every Geocoder in the test; the resetter clears it between tests.
	 */
	static final List<Address> direcciones = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
		List<Address> resultado = new ArrayList<Address>();
		for (Address direccion : direcciones) {
			// Matches coordinates with exact double equality, keeps list order and stops adding at
			// maximo; a maximo of 0 or no exact match gives an empty list.
			if (direccion.getLatitude() == latitud && direccion.getLongitude() == longitud && resultado.size() < maximo)
				resultado.add(direccion);
		}
		return resultado;
	}

	@Resetter
	public static void reset() {
		direcciones.clear();
	}
}
