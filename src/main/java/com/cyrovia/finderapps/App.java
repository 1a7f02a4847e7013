/*
 * Builds a scored snapshot of an installed package. The constructor reads label, package name,
 * install time and icon from the PackageManager, and sums a coeficiente from install age plus a
 * bonus when the package has a recorded installer. Age points come from comparing Calendario's
 * current time minus firstInstallTime against its ANNO, SEMESTRE, TRIMESTRE, MES and SEMANA spans.
 * The static helpers check whether a package exists and fetch its icon without building an App.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class App {

    /**
     * Point weights added to coeficiente; they are public and non-final, so any code may change
     * the scoring for every App built afterwards.
     */
    public static int PUNTOS_ANTIGUEDAD_MES = 1;
    public static int PUNTOS_ANTIGUEDAD_TRIMESTRE = 2;
    public static int PUNTOS_ANTIGUEDAD_SEMESTRE = 2;
    public static int PUNTOS_ANTIGUEDAD_ANNO = 3;
    public static int PUNTOS_SERVICIO_EN_EJECUCION = 1;
    public static int PUNTOS_EJECUCION_RECIENTE = 3;
    public static int PUNTOS_INSTALACION_DESDE_GOOGLE_PLAY = 2;

    public String label;
    public String packageName;
    public Drawable icono;
    public String categoria;
    public long firstInstallTime;
    public int coeficiente;

    public App(Context contexto, String packageName) {

        PackageManager packageManager = contexto.getPackageManager();
        coeficiente = 0;

        PackageInfo paqueteInfo = null;
        try {
            paqueteInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo aInfo = packageManager.getApplicationInfo(packageName, 0);
            this.label = aInfo.loadLabel(packageManager).toString();
            this.packageName = paqueteInfo.packageName;
            this.firstInstallTime = paqueteInfo.firstInstallTime;
            // Called after firstInstallTime is set, since the age test reads it. The installer
            // bonus is added afterwards, so a penalised app that has an installer ends at -10000 +
            // 2 = -9998.
            actualizaCoeficientePorFecha();
            String installerPackage = packageManager.getInstallerPackageName(packageName);
            if (installerPackage != null) {
                coeficiente += PUNTOS_INSTALACION_DESDE_GOOGLE_PLAY;
            }
            icono = packageManager.getApplicationIcon(packageName);


        } catch (PackageManager.NameNotFoundException e) {
            // When the package can't be found, the object is kept with a null label, package name,
            // icon and category and a firstInstallTime of -1, so callers need to check packageName
            // for null.
            this.label = null;
            this.packageName = null;
            this.firstInstallTime = -1;
            icono = null;
            categoria = null;
            e.printStackTrace();
        }
    }


    /**
     * Adds to coeficiente rather than setting it, so calling it again adds the age points twice.
     * Only the first matching span counts, checked from the longest down. An age between SEMANA
     * and MES adds nothing, and an age under SEMANA overwrites the running total with -10000.
     */
    public void actualizaCoeficientePorFecha() {
        long fechaActual = Calendario.fechaActualLong();
        if (fechaActual - firstInstallTime > Calendario.ANNO) {
            coeficiente += PUNTOS_ANTIGUEDAD_ANNO;

        } else if (fechaActual - firstInstallTime > Calendario.SEMESTRE) {
            coeficiente += PUNTOS_ANTIGUEDAD_SEMESTRE;

        } else if (fechaActual - firstInstallTime > Calendario.TRIMESTRE) {
            coeficiente += PUNTOS_ANTIGUEDAD_TRIMESTRE;

        } else if (fechaActual - firstInstallTime > Calendario.MES) {
            coeficiente += PUNTOS_ANTIGUEDAD_MES;

        } else if (fechaActual - firstInstallTime < Calendario.SEMANA) {
            coeficiente = -10000; // penaliza las apps instaladas hace menos de una semana
        }
    }

    /**
     * Reports presence by whether getPackageInfo throws NameNotFoundException; success alone sets
     * the result to true.
     */
    public static boolean instalada(Context contexto, String packageName) {

        boolean instalada = false;

        PackageManager packageManager = contexto.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            instalada = true;
        } catch (PackageManager.NameNotFoundException e) {
            instalada = false;
        }
        return instalada;
    }

    /**
     * Returns null and logs the error when the package is unknown, so callers must handle a
     * missing icon.
     */
    public static Drawable getIcono(Context contexto, String paquete) {
        Drawable icono = null;
        try {
            PackageManager packageManager = contexto.getPackageManager();
            PackageInfo paqueteInfo = packageManager.getPackageInfo(paquete, 0);
            icono = paqueteInfo.applicationInfo.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("ERROR", "Error al obtener el icono de la app: " + paquete, ex);
        }
        return icono;
    }
}
