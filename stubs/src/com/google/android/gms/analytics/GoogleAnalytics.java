/*
 * Sustituto (stand-in) de com.google.android.gms.analytics.GoogleAnalytics (Google Play
 * services), que ningún repositorio sirve. Escrito a partir de las llamadas de la app: da
 * Trackers que solo registran los hits con android.util.Log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instancia;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context contexto) {
		if (instancia == null)
			instancia = new GoogleAnalytics();
		return instancia;
	}

	// idConfiguracion es el recurso xml del tracker (R.xml.global_tracker); no se lee
	public Tracker newTracker(int idConfiguracion) {
		// The real method builds the tracker's settings from this resource; here every tracker is
		// alike.
		return new Tracker();
	}
}
