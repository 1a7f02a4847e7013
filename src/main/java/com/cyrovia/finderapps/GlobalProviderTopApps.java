/*
 * Fetches a ranked app list for a scope and category from the server into the local top-apps
 * tables when needed. leerTopApps looks up an existing local list and contacts the server only
 * when none exists or a positive numero is requested. The list header is created if it is missing.
 * Each returned app is then stored with LocalProviderTopApp, and its icon resource is registered
 * when it is not yet known. The local list id is returned; it is negative when no list existed and
 * the read did not create one.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalProviderTopApps {
	private static final String url_leer_top_apps = "leer_top_apps.php";

	/**
	 * Short form with numero -1 and an empty paquete, so the server is queried only when no local
	 * list exists.
	 */
	public static int leerTopApps(Context contexto, int tipoAmbito,
			String ambito, String categoria) {
		return leerTopApps(contexto, tipoAmbito, ambito, categoria, -1, "");
	}

	public static int leerTopApps(Context contexto, int tipoAmbito,
			String ambito, String categoria, int numero, String paquete) {
		ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
		// Global scope always uses ambito "GLOBAL", both for the local lookup and for the request.
		if (tipoAmbito == LocalProviderTopApps.TIPO_AMBITO_GLOBAL) {
			ambito = "GLOBAL";
		}

		String categoriaBusqueda = categoria;
		// A null category is sent and stored as an empty string, though the local lookup still
		// receives the original value.
		if (categoria == null) {
			categoriaBusqueda = "";
		}

		/*
		 * Se leerá la tabla remota si no hay datos en la tabla local, o si se
		 * especifica un número.
		 */
		boolean leer = false;
		int idTopApps = LocalProviderTopApps.hayParaAmbitoCategoria(contexto,
				tipoAmbito, ambito, categoria);

		// A negative id from the lookup means no local list was found.
		if (idTopApps < 0 || numero > 0) {
			leer = true;
		}

		// numero and paquete are sent only when a positive count is requested.
		if (leer && numero > 0) {
			parametros.add(new BasicNameValuePair("numero", String
					.valueOf(numero)));
			parametros.add(new BasicNameValuePair("paquete", paquete));
		}

		if (leer) {
			parametros.add(new BasicNameValuePair("tipo_ambito", String
					.valueOf(tipoAmbito)));
			parametros.add(new BasicNameValuePair("ambito", ambito));
			parametros.add(new BasicNameValuePair("categoria",
					categoriaBusqueda));

			String url = GlobalProvider.getDominio(contexto);

			if (url != null) {
				try {
					url += url_leer_top_apps;

					String resultado = GlobalProvider.conexionWeb(url,
							parametros);

					// A literal "null" reply is treated like no data, leaving idTopApps as it was.
					if (resultado != null
							&& GlobalProvider.tieneError(resultado) == false
							&& resultado.equalsIgnoreCase("null") == false) {
						JSONObject datos = new JSONObject(resultado);
						JSONObject nTopApps = datos.getJSONObject("NUMERO");
						JSONArray apps = datos.getJSONArray("APPS");

						// A header is created only when none exists, with its count taken from
						// NUMERO.N; otherwise the apps are added under the existing id.
						if (idTopApps < 0) {
							idTopApps = LocalProviderTopApps.altaTopApps(
									contexto, tipoAmbito, ambito,
									categoriaBusqueda, nTopApps.getInt("N"));
						}

						for (int i = 0; i < apps.length(); i++) {
							JSONObject app = apps.getJSONObject(i);

							LocalProviderTopApp.altaTopApp(contexto, idTopApps,
									app.getString("P"), app.getString("NB"),
									app.getString("CA"), (float) app
											.getDouble("CO"), app.getInt("R"),
									app.getInt("N"));

							// A missing icon is registered under the app's R id, with the first
							// tipo_recurso entry and null data.
							if ((LocalProviderRecurso.existeRecurso(contexto,
									app.getInt("R"))) == null) {

								// Se obtiene el tipo de recurso icono
								String tipoRecursoImagen = contexto
										.getResources().getStringArray(
												R.array.tipo_recurso)[0];

								LocalProviderRecurso.altaRecurso(contexto,
										app.getInt("R"), tipoRecursoImagen,
										app.getString("P"), null);
							}
						}
					}
				} catch (IOException e) {
					Log.e("url_leer_top_apps", e.toString());
				} catch (JSONException e) {
					Log.e("url_leer_top_apps", e.toString());
				}
			}
		}

		return idTopApps;
	}
}
