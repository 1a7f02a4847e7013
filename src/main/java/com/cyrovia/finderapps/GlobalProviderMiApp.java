/*
 * Inserts each app entry of a JSON array into the local table for the given set, with a blank
 * install date and 0 for the extra numeric field.
 */
package com.cyrovia.finderapps;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalProviderMiApp {

	public static void leerAppsEnvio(Context contexto,int idMisApps,JSONArray apps) {
		String paquete;
		String nombre;
		String categoria;
		int orden;
		String fechaInstalacion = " ";
		try {
			for(int i=0;i<apps.length();i++) {
				JSONObject registro = apps.getJSONObject(i);
				paquete = registro.getString("PAQUETE");
			    nombre = registro.getString("NOMBRE");
			    categoria = registro.getString("CATEG");
			    orden = registro.getInt("ORDEN");
			    // Entries stored before a malformed one stay in the table.
			    LocalProviderMiApp.altaMiApp(contexto,idMisApps,paquete,nombre,categoria,fechaInstalacion,0,orden);
			}
		} catch (JSONException e) {
			// un registro mal formado detiene la lectura
		}
	}
	


}
