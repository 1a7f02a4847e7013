/*
 * Sustituto (stand-in) de com.google.android.gms.analytics.Tracker (Google Play services), que
 * ningún repositorio sirve. Escrito a partir de las llamadas de la app: no envía nada, cada hit
 * se escribe en el log (etiqueta "Analytics").
 */
package com.google.android.gms.analytics;

import java.util.Map;

import android.util.Log;

public class Tracker {

	Tracker() {
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", String.valueOf(hit));
	}
}
