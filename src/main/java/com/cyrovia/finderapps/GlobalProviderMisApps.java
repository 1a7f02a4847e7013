/*
 * Keeps a device's shared app list in step with a remote PHP service, using GlobalProvider for the
 * base URL and the HTTP post. leerUltimoEnvio asks the server for the last list sent by this
 * device and, when the JSON reply is usable, stores it locally as already sent. It hands the
 * list's apps to GlobalProviderMiApp and records the sent state in shared preferences.
 * enviarMisApps reads one local list and its apps ordered by ORDEN, posts at most
 * N_MAXIMO_APPS_COMPARTIR of them with their icons, deletes the rest locally, and marks the list
 * as sent.
 */
package com.cyrovia.finderapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalProviderMisApps {
	/**
	 * Returned by both methods on any failure; idMisApps starts at this value, so a failed read
	 * also yields -1.
	 */
	public static final int ERROR_ENVIAR_MIS_APPS = -1;
	/**
	 * Returned only by enviarMisApps, and only after actualizarPorEnvio has run.
	 */
	public static final int OPERACION_CORRECTA = 1;
	
	private static final String url_leer_ultimo_envio = "leer_ultimo_envio.php";

	/**
	 * Returns the local id created by altaMisApps. It returns -1 when there is no domain, on
	 * IOException or JSONException, or when the reply is null, has an error, or is the text
	 * "null".
	 */
	public static int leerUltimoEnvio(Context contexto) {	
        int idMisApps = ERROR_ENVIAR_MIS_APPS;
        
 		List<NameValuePair> parametros = new ArrayList<NameValuePair>();	
		parametros.add(new BasicNameValuePair("deviceid", FragmentControlActivity.getDeviceId(contexto))); 
       
        String URLServicio = GlobalProvider.getDominio(contexto);
        if(URLServicio != null) {
        	try {
        		URLServicio+=GlobalProviderMisApps.url_leer_ultimo_envio;
        		
        		String JSONString = GlobalProvider.conexionWeb(URLServicio, parametros);
        		// A body that reads "null" in any case is skipped like a missing reply, so nothing
        		// is stored.
        		if(JSONString != null && !GlobalProvider.tieneError(JSONString) && !JSONString.equalsIgnoreCase("null")) { 
					JSONObject json = new JSONObject(JSONString);
					
					// Both MISAPPS and MIAPP must be present; if either is missing, a
					// JSONException is thrown before altaMisApps, so no local row is created.
					JSONObject misApps = json.getJSONObject("MISAPPS");														
					JSONArray apps = json.getJSONArray("MIAPP");
					
					String fechaEnvioString = misApps.getString("FECHA");
					
					// The server's FECHA is passed for both date arguments.
					idMisApps = LocalProviderMisApps.altaMisApps(contexto, misApps.getString("CIUDAD"), misApps.getString("PAIS"), fechaEnvioString, fechaEnvioString, LocalProviderMisApps.ESTADO_ENVIADO);
					// Must follow altaMisApps, because the apps are attached to the id it returns.
					GlobalProviderMiApp.leerAppsEnvio(contexto, idMisApps, apps);
					
					SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
					Editor editor = preferencias.edit();
					// This preferences file is also the one GlobalProviderNovedad reads city and
					// country from; commit writes synchronously.
					editor.putInt("EstadoApp", FragmentControlActivity.ESTADO_CALCULO_ENVIADO);	
					editor.commit();
        		}
        	} catch (IOException e) {
        		Log.e("url_leer_ultimo_envio",e.toString());
			} catch (JSONException e) {
				Log.e("url_leer_ultimo_envio",e.toString());
			}  
        }
        
        return idMisApps;
	}
	
	private static final String url_enviar_mis_apps = "enviar_mis_apps.php";
	
	public static int enviarMisApps(Context contexto, int idMisAppsEnviar) {
        
        int resultado = ERROR_ENVIAR_MIS_APPS;
        
        ContentResolver cr = contexto.getContentResolver();
        
        Cursor cursor = cr.query(LocalProviderMisApps.CONTENT_URI, LocalProviderMisApps.PROJECTION_MIS_APPS, "IDMISAPPS=?", new String[] { String.valueOf(idMisAppsEnviar) }, "IDMISAPPS");
        // Only exactly one matching row is accepted; zero or duplicate rows fall to the else
        // branch, which closes the cursor and returns -1.
        if(cursor != null && cursor.getCount() ==1) {
        	cursor.moveToFirst();
        
            List<NameValuePair> parametros = new ArrayList<NameValuePair>();	
			parametros.add(new BasicNameValuePair("deviceid", FragmentControlActivity.getDeviceId(contexto)));       
			parametros.add(new BasicNameValuePair("ciudad", cursor.getString(cursor.getColumnIndex("CIUDAD")))); 
			parametros.add(new BasicNameValuePair("pais",  cursor.getString(cursor.getColumnIndex("PAIS"))));

			cursor.close();
			
			Cursor cursorMiApp = cr.query(LocalProviderMiApp.CONTENT_URI, LocalProviderMiApp.PROJECTION_MI_APP, "IDMISAPPS=?", new String[]{ String.valueOf(idMisAppsEnviar) }, "ORDEN");
			if(cursorMiApp != null) {
				if(cursorMiApp.moveToFirst()) {
					// appOrden counts every row, including dropped ones. It gives the 0-based key
					// index, and the sent orden is one higher: the third row posts app[2][...]
					// with orden "3".
					int appOrden=0;
					do {
						// Only the first 15 apps are sent; the rest are removed locally
						if(appOrden<FragmentControlActivity.N_MAXIMO_APPS_COMPARTIR) {						
	            	   		String paquete = cursorMiApp.getString(cursorMiApp.getColumnIndex("PAQUETE_APP"));
	            	   		
	            	   		Drawable imagenIcono = App.getIcono(contexto, paquete);
	            	   		Bitmap bitmap = ((BitmapDrawable) imagenIcono).getBitmap();
	            	   		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            	   		// PNG is lossless, so the quality value 100 has no effect on the
	            	   		// output.
	            	   		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	            	   		byte[] icono = stream.toByteArray();
			        
	            	   		// Keys take the app[i][field] form, which PHP parses into a nested
	            	   		// array per app.
	            	   		parametros.add(new BasicNameValuePair("app[" + appOrden + "][paquete]", paquete));
	            	   		parametros.add(new BasicNameValuePair("app[" + appOrden + "][nombre]", cursorMiApp.getString(cursorMiApp.getColumnIndex("NOMBRE_APP")))); 
	            	   		parametros.add(new BasicNameValuePair("app[" + appOrden + "][orden]", String.valueOf(appOrden + 1)));
	            	   		parametros.add(new BasicNameValuePair("app[" + appOrden + "][icono]", LocalProviderRecurso.getStringFromData(contexto,icono)));
						}
						else {
							int idApp = cursorMiApp.getInt(cursorMiApp.getColumnIndex("IDAPP"));
							// The deletion runs while building the request, so rows past the limit
							// are gone even if the post later fails.
							LocalProviderMiApp.eliminar(contexto, idApp);
						}
						appOrden++;
					} while(cursorMiApp.moveToNext());					
        	   
					cursorMiApp.close();
        	   
					String JSONString = GlobalProvider.ERRORMYSQL;
					String URLServicio = GlobalProvider.getDominio(contexto);
					if(URLServicio != null) {
						URLServicio+=GlobalProviderMisApps.url_enviar_mis_apps;
	            	   		
						try {
							JSONString = GlobalProvider.conexionWeb(URLServicio, parametros);
						} catch (IOException e) {
							return resultado;
						} 
					}
	            	   
					parametros.clear();
					cursor.close();
        		
					// The list is marked as sent when the reply is null or has no error. An
					// IOException has already returned -1; without a domain nothing is sent and it stays pending.
					if(JSONString == null || !GlobalProvider.tieneError(JSONString)) {
						LocalProviderMisApps.actualizarPorEnvio(contexto, idMisAppsEnviar);
						resultado = OPERACION_CORRECTA;
					}
				}        	   
				else cursorMiApp.close();
			}
		}
		else if(cursor != null) cursor.close();

        return resultado;
	}
}
