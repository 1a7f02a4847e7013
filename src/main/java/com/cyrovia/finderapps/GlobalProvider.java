/*
 * Provides the shared HTTP plumbing for the server calls. conexionWeb posts form parameters and
 * returns the response body as text, with every failure collapsed to the ERRORMYSQL marker that
 * tieneError detects. The server base address is kept in shared preferences under URL_SERVER.
 * getDominio fetches it from a fixed lookup service only when it isn't stored yet, while
 * getDominioDesdeWeb always fetches and overwrites it. Other providers append their script names
 * directly to that address.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GlobalProvider {
         
    public static final String ERRORMYSQL = "MYSQLERROR";

    // URL del servicio que devuelve el dominio del servidor
 	private static final String URL_DOMINIO_MIS_APPS = "http://apps.example/php/dominio_mis_apps.php";
 	
 	/**
 	 * Returns the body text, null when the response has no entity, or ERRORMYSQL on protocol, I/O
 	 * or state errors and whenever the body contains that marker anywhere. An encoding failure
 	 * while building the form is thrown, not mapped.
 	 */
 	public static String conexionWeb(String url,List<NameValuePair> parametros) throws UnsupportedEncodingException {
 		 String resultado = null;
 	     // Array para los parametros de conexion
 	     ArrayList<NameValuePair> parametrosAccesoWeb = new ArrayList<NameValuePair>();
 	     parametrosAccesoWeb.addAll(parametros);
 		 HttpParams httpParameters = new BasicHttpParams();
 	     // Connection attempts give up after 30 seconds, and reads give up after 60 seconds
 	     // without data.
 	     int timeoutConnection = 30000;
 	     HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
 	     int timeoutSocket = 60000;
 	     HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
 		 HttpClient httpclient = new DefaultHttpClient(httpParameters);
 		 // Turning off Expect: 100-continue sends the form body with the request instead of first
 		 // waiting for the server's go-ahead.
 		 HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
 		 HttpPost httppost = new HttpPost(url);
 		 httppost.setEntity(new UrlEncodedFormEntity(parametrosAccesoWeb));  
 		 try {
    		   HttpResponse response = httpclient.execute(httppost);
    		   HttpEntity entity = response.getEntity();
    		   if (entity != null) {
    		     resultado = convertStreamToString(entity);
    		     entity.consumeContent();
    		   }
 		     } catch (ClientProtocolException e) {
 		        return ERRORMYSQL;
 		     } catch (IOException e) {
 		        return ERRORMYSQL;
 		     } catch (IllegalStateException e) {
 		    	return ERRORMYSQL;
		     }
          if (resultado!=null && resultado.contains(ERRORMYSQL)) resultado = ERRORMYSQL;
 		  return resultado;
   }

    public static String convertStreamToString(HttpEntity entity)  {
    	InputStream is = null;
    	try {
			is = entity.getContent();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	// Returns the marker when the content stream can't be obtained, so conexionWeb treats that
    	// case as an error.
    	if (is == null) return ERRORMYSQL;
    	
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
     
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline back, so the text is rejoined with \n; a read error
                // keeps the lines read so far.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
        	Log.e("ERROR", e.toString());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            	Log.e("ERROR", e.toString());
            }
        }
     
        String resultado = sb.toString();
        // para eliminar el ultimo caracter.
        if (resultado.length()>0) resultado = resultado.substring(0, resultado.length()-1);
        return resultado;
    }    
     
    /**
     * The argument must not be null; callers test for null first.
     */
    public static boolean tieneError(String resultado) {
    	boolean tieneError = false;
    	if (resultado.contains(GlobalProvider.ERRORMYSQL)) tieneError = true; 
    	return tieneError;
    } 
    
    public static String getDominio(Context contexto) {
		SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas",Context.MODE_PRIVATE);
		String dominio = preferencias.getString("URL_SERVER",null);
		
		// A stored value is returned without any network call; when offline with nothing stored,
		// the result is null.
		if (dominio==null && FragmentControlActivity.isOnline(contexto)) {
			// componemos la cadena parametrizada
			try {
				ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
				String resultado = GlobalProvider.conexionWeb(URL_DOMINIO_MIS_APPS,parametros);
				// The literal text null counts as no answer, so it is never stored.
				if (resultado!=null && !GlobalProvider.tieneError(resultado) && !resultado.equalsIgnoreCase("null")) {
				    dominio = resultado;
				    SharedPreferences.Editor editor = preferencias.edit();
				    editor.putString("URL_SERVER", dominio);
				    editor.commit();
				}
			} catch (IOException e) {
				Log.e("DBERROR.IO", e.toString());
			} 
		}
		return dominio;
	}
    
    public static String getDominioDesdeWeb(Context contexto) {
		// Unlike getDominio, this returns an empty string rather than null when offline or when
		// the lookup fails, and in those cases leaves the stored address untouched.
		String dominio = "";
		if (FragmentControlActivity.isOnline(contexto)) {
			// componemos la cadena parametrizada
			try {
				ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
				String resultado = GlobalProvider.conexionWeb(URL_DOMINIO_MIS_APPS,parametros);
				if (resultado!=null && !GlobalProvider.tieneError(resultado) && !resultado.equalsIgnoreCase("null")) {
				    dominio = resultado;
				    SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas",Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = preferencias.edit();
				    editor.putString("URL_SERVER", dominio);
				    editor.commit();
				}
			} catch (IOException e) {
				Log.e("DBERROR.IO", e.toString());
			} 
		}
		return dominio;
	}
 
}
