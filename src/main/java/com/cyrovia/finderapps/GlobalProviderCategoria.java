/*
 * Replaces the local category table with the list served by the server's category script, but only
 * when online and a server address is known.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalProviderCategoria  {

	// url para leer en el fichero de categorias en la web
	private static final String url_leer_categorias = "leer_categorias.php";
	public static final int OPERACION_CORRECTA = 1;
	
	public static int actualizarCategorias(Context contexto) {
		int idMisApps = -1;
		if (FragmentControlActivity.isOnline(contexto)) {
			String url = GlobalProvider.getDominio(contexto);
			if (url!=null) {
				try {
					// componemos la cadena parametrizada con la url del servicio PHP
					url += url_leer_categorias;
					// Array para los parametros de conexion
					ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
					// lectura del contenido de la consulta en el servidor
					String resultado = GlobalProvider.conexionWeb(url,parametros);
					if (resultado!=null && !GlobalProvider.tieneError(resultado) && !resultado.equalsIgnoreCase("null")) {
							// se copian en una tabla local los resultados de la consulta
							resultado = resultado.substring(1,resultado.length());
							// The body is reshaped into a JSON object: for [{"C":"a"},{"C":"b"}],
							// dropping the first character and wrapping gives {registros:
							// [{"C":"a"},{"C":"b"}]}, which is then read as the registros array.
							resultado = "{registros: ["+resultado+"}";
							JSONObject json = new JSONObject(resultado);
							JSONArray registros = json.getJSONArray("registros");
							// las categorias locales solo se borran cuando hay otras que las sustituyan
							LocalProviderCategoria.eliminarTodo(contexto);
							// si hay resultados se insertan en la tabla local
							for (int i=0;i<registros.length();i++) {
								JSONObject registro = registros.getJSONObject(i);
								// Names that are empty or only spaces are skipped.
								if (!registro.getString("C").replace(" ","").equalsIgnoreCase("")) {
									LocalProviderCategoria.altaCategoria(contexto,registro.getString("C"));
								}
							}
					}
				} catch (IOException e) {
					Log.e("DBERROR.IO", e.toString());
				} catch (JSONException e) {
					Log.e("DBERROR.IO", e.toString());
				} 
			}
		}   
		// The value is -1 on every path, whether or not the categories were replaced.
		return idMisApps;	
	}
	
	
}
