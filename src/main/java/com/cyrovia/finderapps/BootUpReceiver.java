/*
 * Schedules two repeating wake-up alarms that deliver broadcasts to ServicioReceiver, told apart
 * by the integer extra accion. The alarm with accion 1 starts now and repeats at
 * INTERVALO_COMPROBACION_NOTICIAS_VERSION. The alarm with accion 2 is set only if no pending
 * intent for it exists yet. It first fires after INTERVALO_EJECUCION_PRIMER_RECOLECTOR_BASURA and
 * then repeats at INTERVALO_EJECUCION_RECOLECTOR_BASURA.
 */
package com.cyrovia.finderapps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intent) {
        // Set the alarm here.
        try {
            AlarmManager alarmaNovedades = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
            Intent intentNovedades = new Intent(contexto, ServicioReceiver.class);
            intentNovedades.putExtra("accion", 1);
            // FLAG_UPDATE_CURRENT reuses a matching pending intent for this request code and
            // refreshes its extras. setRepeating with the same pending intent replaces the earlier
            // alarm, so a second broadcast reschedules instead of adding another alarm.
            PendingIntent pIntentNovedades = PendingIntent.getBroadcast(contexto, 1234567, intentNovedades, PendingIntent.FLAG_UPDATE_CURRENT);

            if (pIntentNovedades != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // With setRepeating(), the alarm will be fired every 15 minutes
                alarmaNovedades.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), FragmentControlActivity.INTERVALO_COMPROBACION_NOTICIAS_VERSION, pIntentNovedades);
            }

            Intent intentRecolector = new Intent(contexto, ServicioReceiver.class);
            intentRecolector.putExtra("accion", 2);
            // Only schedule the collector if its alarm does not exist yet
            boolean alarmRecolectorExists = (PendingIntent.getBroadcast(contexto, 891011, intentRecolector, PendingIntent.FLAG_NO_CREATE) != null);

            if (!alarmRecolectorExists) {
                PendingIntent pIntentRecolector = PendingIntent.getBroadcast(contexto, 891011, intentRecolector, PendingIntent.FLAG_UPDATE_CURRENT);

                if (pIntentRecolector != null) {
                    // First run in 12 hours
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis() + FragmentControlActivity.INTERVALO_EJECUCION_PRIMER_RECOLECTOR_BASURA);

                    AlarmManager alarmaRecolector = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
                    // With setRepeating(), the alarm will be fired every 24 hours
                    alarmaRecolector.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), FragmentControlActivity.INTERVALO_EJECUCION_RECOLECTOR_BASURA, pIntentRecolector);
                }
            }
        } catch (Exception ex) {
            // Any failure is printed and swallowed, so the receiver still returns normally.
            ex.printStackTrace();
        }
    }
}
