/*
 * Runs the favourite-apps calculation off the UI thread and stores its result. The constructor
 * reads city and country from the Preferenciasmisappsfavoritas preferences and logs an analytics
 * event. onPreExecute shows a progress dialog sized to the installed-app count, and doInBackground
 * hands that dialog to LocalProviderMisApps.calcular. onPostExecute replaces the stored data with
 * the new list, saves a state flag and shows a notice. Confirming that notice sets
 * actualizarListaMisApps and messages the handler.
 */
package com.cyrovia.finderapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class CalcularMisApps extends AsyncTask<String, Integer, ArrayList<App>> {

    private Context contexto;
    private ProgressDialog dialogoProgreso;
    private String ciudad;
    private String pais;
    private FragmentControlActivity fa;
    private Handler handler;
    /**
     * Holds this task so the cancel button's listener can cancel it.
     */
    AsyncTask procesoCalculo;





    public CalcularMisApps(Context contexto, FragmentControlActivity fa, Tracker trackerAnalytics, Handler handler) {

        this.contexto = contexto;
        this.fa = fa;
        this.handler = handler;

        SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);

        ciudad = preferencias.getString("ciudad", "");
        pais = preferencias.getString("pais", "");

        if (trackerAnalytics!= null) {
            // The event label joins the device id, city and country with " - "; a missing
            // preference gives an empty string.
            String etiqueta = FragmentControlActivity.getDeviceId(contexto) + " - " + ciudad + " - " + pais;

            trackerAnalytics.send(new HitBuilders.EventBuilder().setCategory("Mis Apps").setAction("Calcular").setLabel(etiqueta).build());
        }
    }

    @Override
    protected ArrayList<App> doInBackground(String... sUrl) {
        return LocalProviderMisApps.calcular(contexto, dialogoProgreso);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        procesoCalculo = this;

        // The installed-app count becomes the progress bar's maximum.
        int numeroApps = LocalProviderMisApps.contarAppsInstaladas(contexto, null);


        dialogoProgreso = new ProgressDialog(contexto);
        dialogoProgreso.setTitle(contexto.getText(R.string.app_name));
        dialogoProgreso.setMessage(contexto.getText(R.string.calculando_apps_favoritas));
        dialogoProgreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogoProgreso.setProgress(0);
        dialogoProgreso.setCancelable(true);
        dialogoProgreso.setCanceledOnTouchOutside(false);
        dialogoProgreso.setButton(contexto.getText(R.string.etiquetaCancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling interrupts doInBackground and clears stored data through
                // eliminarTodo. AsyncTask then skips onPostExecute, so nothing from this run is
                // saved.
                procesoCalculo.cancel(true);
                LocalProviderMisApps.eliminarTodo(contexto);
            }
        });

        dialogoProgreso.setIcon(R.drawable.fondo_boton_mapa);

        dialogoProgreso.setMax(numeroApps);

        dialogoProgreso.show();

    }

    @Override
    protected void onPostExecute(ArrayList<App> misApps) {




        int estado = FragmentControlActivity.ESTADO_CALCULO_SIN_ENVIAR;
        // Read before the eliminarTodo call below, so the answer reflects the data stored before
        // this run. A positive date moves the new result to ESTADO_CALCULO_PENDIENTE_ENVIO.
        long fechaEnvio = LocalProviderMisApps.hayEnviada(contexto);
        if (fechaEnvio > 0) {
            estado = FragmentControlActivity.ESTADO_CALCULO_PENDIENTE_ENVIO;
        }
        // Stored data is cleared before altaMisApps creates the row whose id each app below is
        // linked to.
        LocalProviderMisApps.eliminarTodo(contexto);
        int idMisApps = LocalProviderMisApps.altaMisApps(contexto, ciudad, pais);

        for (int a = 0; a < misApps.size(); a++) {
            App app = misApps.get(a);
            // Each app is linked to idMisApps, with its install time stored as text through
            // String.valueOf.
            LocalProviderMiApp.altaMiApp(contexto, idMisApps, app.packageName, app.label, app.categoria, String.valueOf(app.firstInstallTime), app.coeficiente);
        }

        // Ordering runs once, after every app has been inserted.
        LocalProviderMisApps.ordenar(contexto, idMisApps);

        SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("EstadoApp", estado);
        // commit writes synchronously, so the state is saved before the notice appears.
        editor.commit();

        dialogoProgreso.dismiss();

        DialogoAviso dialogoAviso = new DialogoAviso(contexto, contexto.getText(R.string.fin_calcular_apps_favoritas).toString());

        dialogoAviso.setDialogResult(new DialogoAviso.OnMyDialogResult() {
            @Override
            public void confirmar() {
                SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putBoolean("actualizarListaMisApps", true);
                editor.commit();
                // The handler gets an empty message with what 0 only after the flag is committed,
                // so whatever handles it can already read the flag.
                handler.sendEmptyMessage(0);
            }
        });
        dialogoAviso.show();
    }
}
