/*
 * Uploads one saved set of favorite apps to the server in the background while a non-cancelable
 * spinner is shown. The constructor can also record an analytics event with the device id, city
 * and country of that set. AsyncTask runs onPreExecute, then doInBackground off the UI thread,
 * then onPostExecute. On failure onPostExecute shows a toast. On success it marks the state as
 * sent in preferences, clears the local top-apps table and shows a notice; confirming the notice
 * flags the top list for refresh and notifies the handler.
 */
package com.cyrovia.finderapps;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EnviarMisApps extends AsyncTask<String, Integer, Integer> {  
	private ProgressDialog dialogoProgreso;
	private Context contexto;
	private int idMisAppsEnviar;
	private Handler handler;
	
	public EnviarMisApps(Context contexto,FragmentControlActivity fa,Tracker trackerAnalytics,int idMisAppsEnviar,Handler handler) {
		this.contexto = contexto;
		this.idMisAppsEnviar = idMisAppsEnviar;
		this.handler = handler;
		// si hay trackerAnalytics se registra el envio
		if (trackerAnalytics!=null) {
			String ciudad = " ";
			String pais = " ";
		    
			ContentResolver cr = contexto.getContentResolver();
			Cursor cursorMisApps = cr.query(LocalProviderMisApps.CONTENT_URI, LocalProviderMisApps.PROJECTION_MIS_APPS, "IDMISAPPS=?", new String[] {String.valueOf(idMisAppsEnviar)}, "IDMISAPPS");
			// City and country are read only when exactly one row matches the id; otherwise the
			// label keeps single spaces in their place.
			if (cursorMisApps!=null && cursorMisApps.getCount()==1) {
				cursorMisApps.moveToFirst();
				ciudad = cursorMisApps.getString(cursorMisApps.getColumnIndex("CIUDAD"));
				pais = cursorMisApps.getString(cursorMisApps.getColumnIndex("PAIS"));
			}
			if (cursorMisApps!=null) cursorMisApps.close();
			
			String label = FragmentControlActivity.getDeviceId(contexto)+ " - " + ciudad + " - " + pais;
			trackerAnalytics.send(new HitBuilders.EventBuilder().setCategory("Mis Apps").setAction("Enviar").setLabel(label).build());
		}
	}

	@Override  
	protected Integer doInBackground(String... sUrl) {  
		// The URL arguments are ignored; the context and id given to the constructor drive the
		// upload, and a negative result means failure.
		return GlobalProviderMisApps.enviarMisApps(contexto,idMisAppsEnviar);
	}  

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		int numeroAppsFavoritas = LocalProviderMisApps.contarMisApps(contexto);
		dialogoProgreso = new ProgressDialog(contexto);
		dialogoProgreso.setTitle(contexto.getText(R.string.app_name));
		dialogoProgreso.setMessage(contexto.getText(R.string.compartiendo_apps_favoritas));
		dialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogoProgreso.setProgress(0);
		dialogoProgreso.setCancelable(false);
		dialogoProgreso.setIcon(R.drawable.fondo_boton_mapa);
		dialogoProgreso.setMax(numeroAppsFavoritas);
		dialogoProgreso.show();
	}
	
	@Override  
	protected void onPostExecute(Integer resultado) {
		dialogoProgreso.dismiss();
		SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas",Context.MODE_PRIVATE);
		if (resultado<0) {
			// A missing or blank server address, which GlobalProvider.getDominio leaves unset when
			// offline or when its lookup fails, gets the maintenance message instead of the
			// generic error.
			if (preferencias.getString("URL_SERVER","").replace(" ","").equalsIgnoreCase("")) {
				new MiToast(contexto,contexto.getText(R.string.mensaje_tareas_mantenimiento)).show();
			} else {
				new MiToast(contexto,contexto.getText(R.string.mensajeError)).show();
			}
		} else {
			SharedPreferences.Editor editor = preferencias.edit();
		    editor.putInt("EstadoApp",FragmentControlActivity.ESTADO_CALCULO_ENVIADO);
		    editor.putBoolean("localizacionPendiente", false);
		    editor.commit();
			LocalProviderTopApps.eliminarTodo(contexto);
			DialogoAviso dialogoAviso = new DialogoAviso(contexto,contexto.getText(R.string.fin_compartir_apps_favoritas).toString());
			dialogoAviso.setDialogResult(new DialogoAviso.OnMyDialogResult() {
				public void confirmar() {
					SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferencias.edit();
					editor.putBoolean("actualizarListaTopApps",true);
					editor.commit();
					// The handler gets only an empty message with what set to 0, and only after
					// the user confirms the notice.
					if (handler!=null) handler.sendEmptyMessage(0);
				}
			});
			dialogoAviso.show();
		}
	}
}
