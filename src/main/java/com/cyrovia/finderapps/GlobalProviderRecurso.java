/*
 * Downloads one resource record from the server and mirrors it into the local resource provider,
 * then trims the local cache. descargaRecurso first reads the stored update stamp from
 * LocalProviderRecurso, then posts the id to a script under GlobalProvider's domain and parses the
 * reply. A missing stamp leads to an insert and a differing stamp to an update. Afterwards, large
 * cached payloads beyond the 40 most recently updated are blanked. The requested id is returned on
 * success and also when no domain is available; ERROR_DESCARGA is returned on a missing reply, an
 * empty record list, or any IO, JSON or memory failure.
 */
package com.cyrovia.finderapps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalProviderRecurso {
	/**
	 * Negative status codes for callers; descargaRecurso here only ever yields ERROR_DESCARGA
	 * among them.
	 */
	public static final int RECURSO_VACIO = -1;
	public static final int RECURSO_YA_EXISTE = -2;
	public static final int SIN_CONEXION = -3;
	public static final int ERROR_DESCARGA = -4;
	public static final int ERROR_ALTA = -5;
	public static final int ERROR_MODIFICACION = -6;
	public static final int ERROR_LECTURA = -7;

	private static final String url_buscar_recurso_id = "buscar_recurso_id.php";

	public static int descargaRecurso(Context contexto, int idRecurso) {
		// A null stamp means the resource is not cached locally; otherwise it is compared
		// case-insensitively with the server's FECHA_ACTUALIZACION below.
		String fechaActualizacionRecurso = LocalProviderRecurso
				.existeRecurso(contexto, idRecurso);

		ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("idrecurso", Integer
				.toString(idRecurso)));

		String url = GlobalProvider.getDominio(contexto);

		if (url != null) {
			try {
				url += url_buscar_recurso_id;

				String resultado = GlobalProvider.conexionWeb(url, parametros);

				if (resultado != null
						&& GlobalProvider.tieneError(resultado) == false) {
					// Hay respuesta del servidor y no habido error

					resultado = resultado.substring(1, resultado.length());
					resultado = "{registros: [" + resultado + "}";

					JSONObject reg = new JSONObject(resultado);

					JSONArray registros = reg.getJSONArray("registros");

					if (registros.length() > 0) {
						JSONObject registro = registros.getJSONObject(0);

						ContentResolver cr = contexto.getContentResolver();
						ContentValues recurso = new ContentValues();

						// En principio el recurso no existe en LocalProvider
						if (fechaActualizacionRecurso == null) {
							recurso.put("IDRECURSO", idRecurso);
							recurso.put("TIPO_RECURSO",
									registro.getString("TIPO_RECURSO"));
							recurso.put("NOMBRE_RECURSO",
									registro.getString("NOMBRE_RECURSO"));

							recurso.put("RECURSO", LocalProviderRecurso
									.getDataFromString(contexto,
											registro.getString("RECURSO")));

							// The stored stamp is the device time in milliseconds, not the
							// server's FECHA_ACTUALIZACION value.
							recurso.put("FECHA_ACTUALIZACION", Long
									.toString(Calendar.getInstance()
											.getTimeInMillis()));

							cr.insert(LocalProviderRecurso.CONTENT_URI,
									recurso);

							recurso.clear();
						} else {
							// El recurso existe, solo actualizaremos si su
							// FECHA_ACTUALIZACION no coincide
							if (fechaActualizacionRecurso
									.equalsIgnoreCase(registro
											.getString("FECHA_ACTUALIZACION")) == false) {
								recurso.put("TIPO_RECURSO",
										registro.getString("TIPO_RECURSO"));
								recurso.put("NOMBRE_RECURSO",
										registro.getString("NOMBRE_RECURSO"));

								recurso.put("RECURSO", LocalProviderRecurso
										.getDataFromString(contexto,
												registro.getString("RECURSO")));

								recurso.put("FECHA_ACTUALIZACION", Long
										.toString(Calendar.getInstance()
												.getTimeInMillis()));

								// Only the row with this IDRECURSO is rewritten, and IDRECURSO
								// itself is left unchanged.
								cr.update(LocalProviderRecurso.CONTENT_URI,
										recurso, "IDRECURSO=?",

										new String[] { Integer
												.toString(idRecurso) });
								recurso.clear();
							}
						}

						/*
						 * En LocalProvider solo mantendremos los 40 recursos
						 * usados más recientemente, y borraremos el resto. Para
						 * evitar que el borrado sea muy frecuente en las
						 * búsquedas, realizaremos el borrado solamente cuando sea
						 * necesario.
						 */

						int maximo = 40;

						// Only rows whose RECURSO is longer than 500 characters count toward the
						// limit, ordered oldest FECHA_ACTUALIZACION first, since the sort has no
						// direction and SQLite defaults to ascending.
						Cursor cursorRecurso = cr.query(
								LocalProviderRecurso.CONTENT_URI,
								LocalProviderRecurso.PROJECTION_RECURSO,
								"length(RECURSO)>500", null,
								"FECHA_ACTUALIZACION");

						if (cursorRecurso != null
								&& cursorRecurso.getCount() > maximo) {
							if (cursorRecurso.moveToFirst() == true) {
								// Example: 43 large rows give aEliminar = 3, so the three oldest
								// rows are blanked and the loop stops after the third.
								int aEliminar = cursorRecurso.getCount()
										- maximo;
								int eliminados = 0;

								do {
									recurso.clear();
									// A single space keeps the row but drops it below the
									// 500-character filter, so it is not counted again on the next
									// trim; its stamp is refreshed as well.
									recurso.put("RECURSO", " ");
									recurso.put("FECHA_ACTUALIZACION", Long
											.toString(Calendar.getInstance()
													.getTimeInMillis()));

									cr.update(LocalProviderRecurso.CONTENT_URI,
											recurso,
											"IDRECURSO=?",

											new String[] {
													Integer.toString(cursorRecurso
															.getInt(cursorRecurso
																	.getColumnIndex("IDRECURSO"))),
											});

								} while (++eliminados < aEliminar
										&& cursorRecurso.moveToNext());
							}
						}
						if (cursorRecurso != null)
							cursorRecurso.close();
					} else {
						idRecurso = ERROR_DESCARGA;
					}
				} else {
					idRecurso = ERROR_DESCARGA;
				}
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError is caught alongside IO and JSON failures, so a payload too
				// large to build is reported as ERROR_DESCARGA instead of propagating.
				Log.e("OutOfMemoryError ", e.toString());
				idRecurso = ERROR_DESCARGA;
			} catch (IOException e) {
				Log.e("IOException ", e.toString());
				idRecurso = ERROR_DESCARGA;
			} catch (JSONException e) {
				Log.e("JSONException ", e.toString());
				idRecurso = ERROR_DESCARGA;
			}
		}

		return idRecurso;
	}

}
