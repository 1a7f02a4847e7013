/*
 * Pulls news items from a remote PHP service into the LocalProviderNoticia content provider and
 * stores the resources they reference through LocalProviderRecurso. Both methods post city and
 * country from shared preferences plus the device id, then walk a JSON object whose values are the
 * items. Each kept item has its texts passed through traduceTextoNovedad with its ambito, number
 * and app name. Items whose package is installed on the device are skipped.
 * leeNuevasNovedadesSinRecursos updates known rows and inserts new published ones;
 * leeAntiguasNovedadesSinRecursos only inserts rows not yet stored. Each returns the count
 * inserted before any IOException or JSONException, which is logged.
 */
package com.cyrovia.finderapps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalProviderNovedad {

	private static final String url_leer_nuevas_novedades = "leer_nuevas_noticias.php"; 
    
	/**
	 * Returns how many rows were inserted; updated rows are not counted.
	 */
	public static int leeNuevasNovedadesSinRecursos (Context contexto, String fechaUltimaNovedad, int estadoNovedad) {
		int novedadesLeidas = 0;
		
		SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("fecha_ultima_noticia",fechaUltimaNovedad));
		// Missing preferences are sent as empty strings.
		parametros.add(new BasicNameValuePair("ciudad",preferencias.getString("ciudad","")));
		parametros.add(new BasicNameValuePair("pais",preferencias.getString("pais","")));
		parametros.add(new BasicNameValuePair("deviceid",FragmentControlActivity.getDeviceId(contexto)));
		String URLServicio = GlobalProvider.getDominio(contexto);
		if(URLServicio != null) {
			try {
				URLServicio+=GlobalProviderNovedad.url_leer_nuevas_novedades;

				String JSONString = GlobalProvider.conexionWeb(URLServicio, parametros);
				if(JSONString != null && !GlobalProvider.tieneError(JSONString) && !JSONString.equalsIgnoreCase("null")) { 
					JSONObject json = new JSONObject(JSONString);

					// Read once before the loop, so rows inserted in this pass do not raise the
					// threshold.
					int idUltimaNoticia = LocalProviderNoticia.getUltimoId(contexto);					
					
					ContentResolver cr = contexto.getContentResolver(); 
			        ContentValues novedad = new ContentValues();
			        										
					// Item names are ignored; only the values are used, in whatever order names()
					// gives.
					for (int i=0;i<json.names().length(); i++){
						JSONObject dato = json.getJSONObject((String) json.names().get(i));
						int tipoAmbito = dato.getInt("TIPO_AMBITO");						
	        	   			// An item passes either when TIPO_AMBITO is 0, DESCRIPCION1 is blank
	        	   			// and DESCRIPCION2 is not, or when TITULO has a translation. Blank
	        	   			// means empty after removing spaces. Example: type 0 with DESCRIPCION1
	        	   			// "  " and DESCRIPCION2 "x" passes without tieneTraduccion being
	        	   			// called.
	        	   			if((tipoAmbito==0 && dato.getString("DESCRIPCION1").replace(" ", "").equalsIgnoreCase("") && !dato.getString("DESCRIPCION2").replace(" ", "").equalsIgnoreCase("")) || LocalProviderNoticia.tieneTraduccion(contexto, dato.getString("TITULO"))) {	        	   				
	        	   				String paquete = dato.getString("PAQUETE");													
	        	   				// Items with no package pass, and so do items whose package is not
	        	   				// installed.
	        	   				if(paquete.replace(" ", "").equalsIgnoreCase("") || (!paquete.replace(" ","").equalsIgnoreCase("") && !App.instalada(contexto,paquete))) {
	        	   					int numero = dato.getInt("NUMERO_SUPERADO");
	        	   					String nombre = dato.getString("NOMBRE_APP");
	        	   					String ambito = dato.getString("AMBITO");
	        			
	        	   					// Translated before the branch, so the update and insert paths
	        	   					// store the same texts.
	        	   					String TITULO = LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("TITULO"), ambito, numero, nombre);
	        	   					String DESCRIPCION1 = LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION1"), ambito, numero, nombre);
	        	   					String DESCRIPCION2 = LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION2"), ambito, numero, nombre);
	        	   					String DESCRIPCION3 = LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION3"), ambito, numero, nombre);
	        	   					String DESCRIPCION4 = LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION4"), ambito, numero, nombre);
	        	   					
			            			// A non-negative idNoticia is taken to mean the item is
			            			// already stored, and that row is updated.
			            			Novedad novedadExistente = new Novedad(contexto,dato.getInt("IDNOTICIA"));
			            			if(novedadExistente.idNoticia > -1) {
			            				// The update leaves out IDNOTICIA, NOTICIA_LEIDA and
			            				// FECHA_ALTA, so the read flag and creation date are kept.
			            				// It runs whatever the ESTADO and id threshold are.
			            				novedad.put("PAQUETE", paquete);
	        						    novedad.put("NOMBRE_APP", nombre);
	        						    novedad.put("AMBITO", ambito);
	        						    novedad.put("TIPO_AMBITO",tipoAmbito);
	        						    novedad.put("NUMERO_SUPERADO",numero);
	        						    novedad.put("TITULO_NOTICIA",TITULO);
	        						    novedad.put("DESCRIPCION1_NOTICIA",DESCRIPCION1);
	        						    novedad.put("DESCRIPCION2_NOTICIA",DESCRIPCION2);
	        						    novedad.put("DESCRIPCION3_NOTICIA",DESCRIPCION3);
	        						    novedad.put("DESCRIPCION4_NOTICIA",DESCRIPCION4);
	        						    novedad.put("RECURSO1",dato.getInt("RECURSO1"));
	        						    novedad.put("RECURSO2",dato.getInt("RECURSO2"));
	        						    novedad.put("RECURSO3",dato.getInt("RECURSO3"));
	        						    novedad.put("RECURSO4",dato.getInt("RECURSO4"));
	        						    novedad.put("RECURSO5",dato.getInt("RECURSO5"));
	        						    novedad.put("ESTADO_NOTICIA",dato.getInt("ESTADO"));	        						    
	        						    novedad.put("FECHA_ACTUALIZACION",dato.getString("FECHA_ACT"));
	        						    novedad.put("FECHA_FIN",dato.getString("FECHA_FIN"));	        						    
	        						    
	        						    cr.update(LocalProviderNoticia.CONTENT_URI,novedad,"IDNOTICIA=?",new String[]{ Integer.toString(novedadExistente.idNoticia  )});	   
				        				// novedad is reused for every item; without clear, keys
				        				// would carry over into the next write.
				        				novedad.clear();
			            				
			            				// Skips the insert path, so updates never add to
			            				// novedadesLeidas.
			            				continue;
			            			}
										
	    	        	    	int estadoNoticia = dato.getInt("ESTADO");
	    	        	    	int idNoticia = dato.getInt("IDNOTICIA");
		            				
	    	        	    	// Unknown items are inserted only when published and newer than
	    	        	    	// the local maximum id; others are dropped.
	    	        	    	if(estadoNoticia == LocalProviderNoticia.NOTICIA_PUBLICADA && idNoticia > idUltimaNoticia) {			    	        			            	   		
	    	        	    		JSONArray arrayRecursos = dato.getJSONArray("recursos");
	    	        	    			
			        				for (int k=0;k<arrayRecursos.length(); k++){
			        					JSONObject datoRecurso = arrayRecursos.getJSONObject(k);
			        					// A null from existeRecurso means the resource is absent,
			        					// so only missing resources are fetched. When URL is
			        					// absent, null data is stored.
			        					if (LocalProviderRecurso.existeRecurso(contexto,datoRecurso.getInt("IDRECURSO")) == null) {	        				         				 
	    						      		byte[] recurso = null;
	    						      		if(datoRecurso.has("URL")) {
	    						      			recurso = LocalProviderRecurso.getDataFromString(contexto,datoRecurso.getString("URL"));
	    						      		}
	    						     
	    						      		// Resources are stored before the item row that refers
	    						      		// to them by RECURSO1 to RECURSO5.
	    						      		LocalProviderRecurso.altaRecurso(contexto, datoRecurso.getInt("IDRECURSO"), datoRecurso.getString("TIPO"), datoRecurso.getString("NOMBRE"), recurso);
			        					}
			        				}
								
	    	        	    		novedad.put("IDNOTICIA", idNoticia);
	    	        	    		novedad.put("PAQUETE", paquete);
	    	        	    		novedad.put("NOMBRE_APP", nombre);
	    	        	    		novedad.put("AMBITO", ambito);
	    	        	    		novedad.put("TIPO_AMBITO",tipoAmbito);
	    	        	    		novedad.put("NUMERO_SUPERADO",numero);
	    	        	    		novedad.put("TITULO_NOTICIA",TITULO);
	    	        	    		novedad.put("DESCRIPCION1_NOTICIA",DESCRIPCION1);
	    	        	    		novedad.put("DESCRIPCION2_NOTICIA",DESCRIPCION2);
	    	        	    		novedad.put("DESCRIPCION3_NOTICIA",DESCRIPCION3);
	    	        	    		novedad.put("DESCRIPCION4_NOTICIA",DESCRIPCION4);
	    	        	    		novedad.put("RECURSO1",dato.getInt("RECURSO1"));
	    	        	    		novedad.put("RECURSO2",dato.getInt("RECURSO2"));
	    	        	    		novedad.put("RECURSO3",dato.getInt("RECURSO3"));
	    	        	    		novedad.put("RECURSO4",dato.getInt("RECURSO4"));
	    	        	    		novedad.put("RECURSO5",dato.getInt("RECURSO5"));
	    	        	    		novedad.put("ESTADO_NOTICIA",estadoNoticia);
	    	        	    		// New rows always start unread.
	    	        	    		novedad.put("NOTICIA_LEIDA",LocalProviderNoticia.NOTICIA_NO_LEIDA);
	    	        	    		novedad.put("FECHA_ALTA",dato.getString("FECHA_ALTA"));
	    	        	    		novedad.put("FECHA_ACTUALIZACION",dato.getString("FECHA_ACT"));
	    	        	    		novedad.put("FECHA_FIN",dato.getString("FECHA_FIN"));
	    						
	    	        	    		cr.insert(LocalProviderNoticia.CONTENT_URI, novedad);
	    	        	    		novedad.clear();
									
	    	        	    		novedadesLeidas++;
								}
	        	   				}
	        	   			}
					}
				}
			} catch (IOException e) {
				Log.e("DBERROR.IO",e.toString());
			}
			catch (JSONException e) {
				Log.e("DBERROR.JSON",e.toString());
			}
		}
		
		return novedadesLeidas;
	}

	private static final String url_leer_antiguas_novedades = "leer_antiguas_noticias.php"; 
	
	/**
	 * Returns the number of rows inserted; existing rows are neither changed nor counted.
	 */
	public static int leeAntiguasNovedadesSinRecursos(Context contexto, int idUltimaNovedad, int estadoNovedad) {
		int novedadesLeidas = 0;
		

		SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
		
		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		// This request is keyed by last id and state instead of a date.
		parametros.add(new BasicNameValuePair("id_ultima_noticia",Integer.toString(idUltimaNovedad)));
		parametros.add(new BasicNameValuePair("estado_noticia",Integer.toString(estadoNovedad)));
		parametros.add(new BasicNameValuePair("ciudad",preferencias.getString("ciudad","")));
		parametros.add(new BasicNameValuePair("pais",preferencias.getString("pais","")));
		parametros.add(new BasicNameValuePair("deviceid",FragmentControlActivity.getDeviceId(contexto)));
		String URLServicio = GlobalProvider.getDominio(contexto);
		if(URLServicio != null) {
			try {
				URLServicio+=GlobalProviderNovedad.url_leer_antiguas_novedades;

				String JSONString = GlobalProvider.conexionWeb(URLServicio, parametros);
				if(JSONString != null && !GlobalProvider.tieneError(JSONString) && !JSONString.equalsIgnoreCase("null")) { 							
					JSONObject json = new JSONObject(JSONString);

					ContentResolver cr = contexto.getContentResolver();
					ContentValues novedad = new ContentValues();
					for (int i=0;i<json.names().length(); i++){
	        	   			
						JSONObject dato = json.getJSONObject((String) json.names().get(i));
	        	   		
						// Resources are stored for every item before any filter, so items skipped
						// below may still add resources.
						JSONArray arrayRecursos = dato.getJSONArray("recursos");
						for (int k=0;k<arrayRecursos.length(); k++){
							JSONObject datoRecurso = arrayRecursos.getJSONObject(k);
			        				
							String fechaActualizacion = LocalProviderRecurso.existeRecurso(contexto,datoRecurso.getInt("IDRECURSO"));			        				
							if (fechaActualizacion == null) {	        				         				 
			      				   byte[] recurso = null;
			      				   if(datoRecurso.has("URL")) {
			      					recurso = LocalProviderRecurso.getDataFromString(contexto,datoRecurso.getString("URL"));
			      				   }
			      				   LocalProviderRecurso.altaRecurso(contexto, datoRecurso.getInt("IDRECURSO"), datoRecurso.getString("TIPO"), datoRecurso.getString("NOMBRE"), recurso);
							} 
						}
	        	   			        				 
	        	   			
	        	   			
	        	   		// Only the translation test applies here; there is no TIPO_AMBITO
	        	   		// exception.
	        	   		if(LocalProviderNoticia.tieneTraduccion(contexto, dato.getString("TITULO"))) {	        	   				
	        	   			String paquete = dato.getString("PAQUETE");
	        	   			if(paquete.replace(" ", "").equalsIgnoreCase("") || (!paquete.replace(" ", "").equalsIgnoreCase("") && !App.instalada(contexto,paquete))) { 
							
	        	   				int numero = dato.getInt("NUMERO_SUPERADO");
	        	   				String nombre = dato.getString("NOMBRE_APP");
	        	   				String ambito = dato.getString("AMBITO");
		        	   		
		        	   			// Items already stored are skipped, not updated.
		        	   			if (!LocalProviderNoticia.existeNovedad(contexto,dato.getInt("IDNOTICIA"))) {
			        				novedad.put("IDNOTICIA", dato.getInt("IDNOTICIA"));
			        				novedad.put("PAQUETE", paquete);
			        				novedad.put("NOMBRE_APP", nombre);
			        				novedad.put("AMBITO", ambito);
			        				novedad.put("TIPO_AMBITO",dato.getInt("TIPO_AMBITO"));
			        				novedad.put("NUMERO_SUPERADO",numero);
			        				novedad.put("TITULO_NOTICIA",LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("TITULO"), ambito, numero, nombre) );
			        				novedad.put("DESCRIPCION1_NOTICIA",LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION1"), ambito, numero, nombre) );
			        				novedad.put("DESCRIPCION2_NOTICIA",LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION2"), ambito, numero, nombre) );
			        				novedad.put("DESCRIPCION3_NOTICIA",LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION3"), ambito, numero, nombre) );
			        				novedad.put("DESCRIPCION4_NOTICIA",LocalProviderNoticia.traduceTextoNovedad(contexto, dato.getString("DESCRIPCION4"), ambito, numero, nombre) );
			        				novedad.put("RECURSO1",dato.getInt("RECURSO1"));
			        				novedad.put("RECURSO2",dato.getInt("RECURSO2"));
			        				novedad.put("RECURSO3",dato.getInt("RECURSO3"));
			        				novedad.put("RECURSO4",dato.getInt("RECURSO4"));
			        				novedad.put("RECURSO5",dato.getInt("RECURSO5"));
			        				// ESTADO is read with getString here, while the other method
			        				// stores the int value.
			        				novedad.put("ESTADO_NOTICIA",dato.getString("ESTADO"));
			        				novedad.put("NOTICIA_LEIDA",LocalProviderNoticia.NOTICIA_NO_LEIDA);
			        				novedad.put("FECHA_ALTA",dato.getString("FECHA_ALTA"));	            						    
        						    novedad.put("FECHA_FIN",dato.getString("FECHA_FIN"));	        						    
			        				novedad.put("FECHA_ACTUALIZACION",dato.getString("FECHA_ACT"));
			        				
			        				cr.insert(LocalProviderNoticia.CONTENT_URI, novedad);
			        				novedad.clear();
			        				
			        				novedadesLeidas++;
	        	   				}
	        	   			}
	        	   		}	        	   		
	        	   		
					}					
				}
			} catch (IOException e) {
				Log.e("DBERROR.IO",e.toString());
			}
			catch (JSONException e) {
				Log.e("DBERROR.JSON",e.toString());
			}
		}
		
		return novedadesLeidas;
	}
}
