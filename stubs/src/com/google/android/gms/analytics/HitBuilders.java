/*
 * Sustituto (stand-in) de com.google.android.gms.analytics.HitBuilders (Google Play services),
 * que ningún repositorio sirve. Escrito a partir de las llamadas de la app: EventBuilder arma
 * el hit de un evento como un mapa de texto.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder() {
			// The real EventBuilder keys its hit by Measurement Protocol parameters such as &t,
			// &ec, &ea and &el, not by these words.
			hit.put("tipo", "evento");
		}

		public EventBuilder setCategory(String categoria) {
			hit.put("categoria", categoria);
			return this;
		}

		public EventBuilder setAction(String accion) {
			hit.put("accion", accion);
			return this;
		}

		public EventBuilder setLabel(String etiqueta) {
			hit.put("etiqueta", etiqueta);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(hit);
		}
	}
}
