package com.cyrovia.finderapps;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Worker-thread service. An "accion" of 1 (the default) checks for new news and notifies, and 2
 * runs the cleanup. A location lookup runs first when one is pending.
 */
public class Servicio extends IntentService implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

	private boolean aplicacion_acceso_web;
	private String deviceId;
	private Context contexto;

	// Constants
	private static final String RECOLECTOR_RECURSOS_Y_NOTICIAS = "1";
	private static final String RECOLECTOR_SOLO_RECURSOS = "2";

	// Notificaciones
	private NotificationManager notifManager;
	private Notification notification;
	/**
	 * These values serve both as "accion" codes and as notification types.
	 */
	private static final int NOTIFICACION_NOVEDAD=1;
	private static final int NOTIFICACION_LOCALIZACION=2;

	// Preferencias del usuario
	private int aplicacion_administracion_monoempresa;
	private boolean aplicacion_monoempresa;

	private SharedPreferences preferencias = null;

	private GoogleApiClient mGoogleApiClient;

	public Servicio(){
		super("Servicio");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		contexto=this;

		// Preferencias de usuario
		preferencias = getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
		aplicacion_administracion_monoempresa=preferencias.getInt("aplicacion_administracion_monoempresa", 0);
		aplicacion_monoempresa=preferencias.getBoolean("aplicacion_monoempresa", true);
		deviceId=preferencias.getString("deviceId", null);
		aplicacion_acceso_web=FragmentControlActivity.isOnline(contexto);
		// Crear el manejador de notificacion
		notifManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Comprobar si habia una localizacion pendiente
		boolean localizacionPendiente=preferencias.getBoolean("localizacionPendiente", false);
		// The lookup finishes in onConnected. The pending flag is cleared only there, after a city
		// and country are stored, so a lookup that gets no result is tried again on a later run.
		if (localizacionPendiente){
			// Buscar la localizacion asociada
			// Create an instance of GoogleAPIClient.
			mGoogleApiClient = new GoogleApiClient.Builder(contexto.getApplicationContext())
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();
			mGoogleApiClient.connect();
		}

		// An intent without "accion" is treated as a news check. Any value other than 1 or 2 does
		// only the location step.
		int accion=intent.getIntExtra("accion",NOTIFICACION_NOVEDAD);
		if (accion == NOTIFICACION_NOVEDAD){ 
			if (aplicacion_acceso_web){
				// Comprobar las novedades disponibles
				actualizarNovedades(contexto);
			}
		}else if (accion == NOTIFICACION_LOCALIZACION){
			// Ejecutar reclector de basura, tipo de recolector 1 (por defecto)
			ejecutarRecolectorBasura(contexto,RECOLECTOR_RECURSOS_Y_NOTICIAS);
		}

	}

	/**
	 * Fetches state-2 news newer than the stored last update date and notifies only if some
	 * arrived and the "notificarNovedades" preference (default true) allows it.
	 */
	private void actualizarNovedades(Context contexto){
		this.contexto=contexto;
		ContentResolver cr = contexto.getContentResolver();

		// Obtener la fecha de la ultima actualizacion de la tabla Noticia
		String fechaUltimaNovedad = LocalProviderNoticia.getUltimaFechaActualizacion(contexto);
		int nuevasNoticias = GlobalProviderNovedad.leeNuevasNovedadesSinRecursos(contexto,fechaUltimaNovedad,LocalProviderNoticia.NOTICIA_PUBLICADA);
		if (nuevasNoticias > 0){
			if (preferencias.getBoolean("notificarNovedades",true)){
				CharSequence textoNovedad=getText(R.string.mensajeNotificacionNovedades)+" "+getText(R.string.app_name);
				// With exactly one new item, its title replaces the generic text unless it is
				// empty or only spaces.
				if (nuevasNoticias == 1){
					CharSequence texto=LocalProviderNoticia.getTituloNovedad(contexto,LocalProviderNoticia.getUltimoId(contexto));
					if (!texto.toString().replace(" ","").equalsIgnoreCase("")){
						textoNovedad=texto;
					}
				}
				crearNotificacion(NOTIFICACION_NOVEDAD,(String) textoNovedad);
			}
		}		
	}


	/**
	 * Every notification is posted under id NOTIFICACION_NOVEDAD, so a new one replaces the
	 * previous one whatever its type. "pantalla_inicial" is 3 for news and 0 for location.
	 */
	private void crearNotificacion(int tipoNotificacion,String textoNovedad){
		notification =  new Notification(R.drawable.ic_notificacion, getText(R.string.app_name), System.currentTimeMillis());
		// Texto de la notificación
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notificacion);
		contentView.setImageViewResource(R.id.icono_notificacion, R.drawable.fondo_boton_mapa);
		contentView.setTextViewText(R.id.titulo_notificacion,getText(R.string.app_name));
		contentView.setTextViewText(R.id.texto_notificacion,textoNovedad);
		notification.contentView = contentView;

		// Destino de la notificacion
		Intent i = new Intent(this, FragmentControlActivity.class);
		// Redireccionar
		i.putExtra("aplicacion_monoempresa",aplicacion_monoempresa);
		i.putExtra("aplicacion_administracion_monoempresa",aplicacion_administracion_monoempresa);
		if (tipoNotificacion == NOTIFICACION_NOVEDAD){
			i.putExtra("pantalla_inicial",FragmentControlActivity.PANTALLA_NOVEDADES);
		}else{
			i.putExtra("pantalla_inicial",FragmentControlActivity.PANTALLA_PRINCIPAL);
		}
		// El PendingIntent define cual sera el Activity receptor del Intent 
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,i,PendingIntent.FLAG_ONE_SHOT);
		
		// Emite una notificacion
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(this, getText(R.string.app_name),
				textoNovedad, contentIntent);
		// Plain assignment sets FLAG_AUTO_CANCEL as the only flag, so the notification clears when
		// tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL; 
		notifManager.notify(NOTIFICACION_NOVEDAD,notification);
	}


	// Elimina noticias antiguas y recursos sin uso
	private void ejecutarRecolectorBasura(Context contexto,String tipo_recolector){

		// Old news go first, so resources they used are no longer linked when the pass below runs.
		if (tipo_recolector.equals(RECOLECTOR_RECURSOS_Y_NOTICIAS)){
			// Eliminar noticias antiguas y sus recursos asociados
			LocalProviderNoticia.eliminarNoticiasAntiguas(contexto);
		}
		// Obtenemos el content resolver.
		ContentResolver cr = contexto.getContentResolver();
		// Obtenemos la lista de recursos
		Cursor cursorRecurso = cr.query(LocalProviderRecurso.CONTENT_URI,
				LocalProviderRecurso.PROJECTION_RECURSO, 
				null,
				null,
				"IDRECURSO");
		if (cursorRecurso!=null){
			cursorRecurso.moveToFirst();
			int recursosEliminados=0;
			try{
				if (cursorRecurso.moveToFirst()) {
					do{
						int idRecurso=cursorRecurso.getInt(cursorRecurso.getColumnIndex("IDRECURSO"));
						String tipoRecurso=cursorRecurso.getString(cursorRecurso.getColumnIndex("TIPO_RECURSO"));

						// Si el recurso tiene id superior a la semilla (899)...
						if ( idRecurso > 899){
							if (!tipoRecurso.equalsIgnoreCase(contexto.getResources().getStringArray(R.array.tipo_recurso)[3])){
								// ...y no tiene ninguna noticia vinculada, se elimina el recurso.
								if (LocalProviderRecurso.eliminarRecursoSinUso(contexto,idRecurso))
									recursosEliminados++;
							}
						}
					}while(cursorRecurso.moveToNext());
				}
				cursorRecurso.close();
			}catch(IllegalStateException e){
				cursorRecurso.close();
			}
		}
	}

	/**
	 * A null last location, a geocoder failure or a missing city or country stores nothing and
	 * leaves the lookup pending. Locale.US fixes the language of the stored names.
	 */
	public void onConnected(Bundle bundle){
		// Buscando una localizacion
		Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null) {
			LatLng currentPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

			// Reverse geocoding => from coordinates to address
			String ciudad=null;
			String pais=null;
			// Use geocoder to get a list of addresses.
			// The list is empty if no address is found.
			Geocoder gcd = new Geocoder(contexto, Locale.US);
			List<Address> addresses = null;
			try {
				addresses = gcd.getFromLocation(currentPoint.latitude, currentPoint.longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (addresses != null && addresses.size() > 0) {
				Address direccion = addresses.get(0);
				ciudad=direccion.getLocality();
				// The city falls back from locality to sub-admin area to admin area.
				if (ciudad==null){
					ciudad=direccion.getSubAdminArea();
					if (ciudad == null){
						ciudad=direccion.getAdminArea();
					}
				}
				pais=direccion.getCountryName();
				if (ciudad!=null && pais!=null){
					SharedPreferences preferencias = contexto.getSharedPreferences
							("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferencias.edit();
					editor.putString("ciudad",ciudad);
					editor.putString("pais",pais);
					editor.putBoolean("localizacionPendiente",false);
					editor.commit();
					// Notificar al usuario
					if (preferencias.getBoolean("notificarNovedades",true)){
						crearNotificacion(NOTIFICACION_LOCALIZACION,getText(R.string.mensaje_localizacion_encontrada).toString());
					}	
				}
			}
		}
		mGoogleApiClient.disconnect();
	}

	/**
	 * A failed or suspended connection is ignored, so the lookup stays pending.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}
	@Override
	public void onConnectionSuspended(int arg0) {
	}
}
