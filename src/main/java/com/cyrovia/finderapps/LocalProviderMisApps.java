/*
 * Keeps a SQLite table MIS_APPS, one row per saved list of apps, holding a city, a country, a
 * creation date, a send date and a state, and serves it as a content provider. Static helpers
 * reach the table only through the ContentResolver, so every write goes through insert, update or
 * delete and notifies observers. The same helpers scan the installed launchable non-system apps,
 * score them with running services and recent tasks, and number the rows of LocalProviderMiApp by
 * score. A private SharedPreferences file holds the last city and country: altaMisApps writes them
 * and tieneLocalizacion reuses them for rows that have no location.
 */
package com.cyrovia.finderapps;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Sistema que permite acceder de forma global a datos relativos a las app instaladas
 *
 */
public class LocalProviderMisApps extends ContentProvider {

    /**
     * Values of the ESTADO column. Rows start as ESTADO_CREADO, the default set in insert, and
     * actualizarPorEnvio moves them to ESTADO_ENVIADO.
     */
    public static final int ESTADO_CREADO = 1;
    public static final int ESTADO_ENVIADO = 2;

    /**
     * The authority and path must match the sUriMatcher registration below. insert builds each row
     * URI by appending the new row id to this base.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.cyrovia.finderapps.localprovider.misapps/LocalProviderMisApps");

    /**
     * Shared projection for the static helpers. query hands it straight to SQLiteQueryBuilder, so
     * every name must be a real MIS_APPS column.
     */
    public static final String[] PROJECTION_MIS_APPS = new String[] {
            "_id",
            "IDMISAPPS",
            "CIUDAD",
            "PAIS",
            "FECHA_ALTA",
            "FECHA_ENVIO",
            "ESTADO"
    };

    private static final int MISAPPS = 1;
    /**
     * Only one pattern is registered and it has no id segment, so insert, update and delete accept
     * the bare CONTENT_URI and reject anything else.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("com.cyrovia.finderapps.localprovider.misapps", "LocalProviderMisApps", MISAPPS);
    }

    /**
     * Database helper created in onCreate. Every CRUD method opens its readable or writable
     * database on demand.
     */
    private BaseDatos baseDeDatos;

    @Override
    public boolean onCreate() {
        baseDeDatos = new BaseDatos(getContext());
        return (baseDeDatos == null)?false:true;
    }

    @Override
    public String getType(Uri uri) {
        sUriMatcher.match(uri);
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder consulta = new SQLiteQueryBuilder();
        consulta.setTables("MIS_APPS");
        // query never consults sUriMatcher, so any URI reaches the whole MIS_APPS table, filtered
        // only by the caller's selection and args.
        SQLiteDatabase baseDeDatosLectura = baseDeDatos.getReadableDatabase();
        Cursor cursor = consulta.query(baseDeDatosLectura, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the caller's URI on the cursor, so the notifyChange calls in insert, update
        // and delete can tell observers to refresh.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // The caller's values are copied before defaults are added, so the caller's ContentValues
        // object is left unchanged.
        ContentValues values;

        // Validamos el URI
        if (sUriMatcher.match(uri) != MISAPPS)
            throw new IllegalArgumentException("Unknown URI " + uri);

        // Establecemos los valores de origen
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        // The missing text columns CIUDAD, PAIS and FECHA_ENVIO default to the empty string.
        // Readers such as tieneLocalizacion and getFechaUltimoEnvio treat that as blank.
        if (!values.containsKey("CIUDAD"))
            values.put("CIUDAD", "");

        if (!values.containsKey("PAIS"))
            values.put("PAIS", "");

        if (!values.containsKey("ESTADO"))
            values.put("ESTADO", ESTADO_CREADO);

        // FECHA_ALTA defaults to the current epoch time in milliseconds, stored as a decimal
        // string.
        if (!values.containsKey("FECHA_ALTA"))
            values.put("FECHA_ALTA", Long.toString(Calendar.getInstance().getTimeInMillis()));

        if (!values.containsKey("FECHA_ENVIO"))
            values.put("FECHA_ENVIO", "");

        // Realizamos el INSERT
        SQLiteDatabase baseDeDatosEscritura = baseDeDatos.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as success.
        // values always holds at least five keys here, so it is never empty.
        long filaId = baseDeDatosEscritura.insert("MIS_APPS", "", values);

        // Si se insertó el registro correctamente debe de retornar mayor que cero
        if (filaId > 0) {
            // Obtenemos la Uri del registro insertado.
            Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, filaId);
            // Notifies on the new row's own URI. altaMisApps parses the id back out of the URI
            // returned next.
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }
        // A failed insert throws rather than returning null, so callers never get a null row URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int resultado = 0;

        SQLiteDatabase baseDeDatosEscritura = baseDeDatos.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case MISAPPS:
                // A null selection deletes every row, which is how eliminarTodo empties the table.
                // The result is the number of rows removed.
                resultado = baseDeDatosEscritura.delete("MIS_APPS", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return resultado;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int resultado = 0;

        SQLiteDatabase baseDeDatosEscritura = baseDeDatos.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case MISAPPS:
                // Only the columns present in values change. The result is the number of matching
                // rows, so it is 0 when the selection matches nothing.
                resultado = baseDeDatosEscritura.update("MIS_APPS", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return resultado;
    }

    public void upgrade(){
        SQLiteDatabase baseDeDatosEscritura = baseDeDatos.getWritableDatabase();
        // Hands the writable database and versions 0 and 0 to the helper's onUpgrade. Because the
        // method is not static, it needs a provider instance.
        baseDeDatos.onUpgrade(baseDeDatosEscritura, 0, 0);
    }

    /**
     * The city and country are committed to preferences synchronously before the insert, so a
     * later tieneLocalizacion call can copy them into rows that lack a location.
     */
    public static int altaMisApps(Context contexto, String ciudad, String pais, String fechaAlta, String fechaEnvio, int estado){
        // Guardamos la ciudad y el pais
        SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("ciudad", ciudad);
        editor.putString("pais", pais);
        editor.commit();

        ContentResolver cr = contexto.getContentResolver();
        ContentValues misApps = new ContentValues();

        misApps.put("CIUDAD", ciudad);
        misApps.put("PAIS", pais);
        misApps.put("ESTADO",  estado);

        // A null date is simply left out, so insert fills in its own default: the current time for
        // FECHA_ALTA, an empty string for FECHA_ENVIO.
        if (fechaAlta != null)
            misApps.put("FECHA_ALTA",  fechaAlta);

        if (fechaEnvio != null)
            misApps.put("FECHA_ENVIO",  fechaEnvio);

        Uri idMisApps = cr.insert(CONTENT_URI, misApps);
        misApps.clear();
        // The returned number is the SQLite row id that insert appended to CONTENT_URI.
        return Integer.valueOf(idMisApps.getLastPathSegment());
    }

    public static int altaMisApps(Context contexto, String ciudad, String pais){
        // Creates a row in state ESTADO_CREADO with both dates left to insert's defaults.
        return altaMisApps(contexto, ciudad, pais, null, null, ESTADO_CREADO);
    }

    /**
     * Marks the rows whose IDMISAPPS equals the given id as sent, stamping FECHA_ENVIO with
     * Calendario.fechaActualLong(). It returns how many rows changed, 0 if none matched.
     */
    public static int actualizarPorEnvio(Context contexto, int idMisApps) {
        ContentResolver cr = contexto.getContentResolver();
        ContentValues misApps = new ContentValues();
        String where = "IDMISAPPS=?";

        misApps.put("FECHA_ENVIO", Calendario.fechaActualLong());
        misApps.put("ESTADO", LocalProviderMisApps.ESTADO_ENVIADO);
        int resultado = cr.update(CONTENT_URI, misApps, where,  new String[]{String.valueOf(idMisApps)});
        misApps.clear();
        return resultado;
    }

    /**
     * Rewrites only CIUDAD and PAIS for the given IDMISAPPS. Unlike altaMisApps, it leaves the
     * saved preferences alone.
     */
    public static int actualizarLocalizacion(Context contexto, int idMisApps, String ciudad, String pais){
        ContentResolver cr = contexto.getContentResolver();
        ContentValues misApps = new ContentValues();
        String where = "IDMISAPPS=?";

        misApps.put("CIUDAD", ciudad);
        misApps.put("PAIS", pais);
        int resultado = cr.update(CONTENT_URI, misApps, where,  new String[]{String.valueOf(idMisApps)});
        misApps.clear();
        return resultado;
    }

    /**
     * Clears LocalProviderMiApp before MIS_APPS. The count returned covers only MIS_APPS rows.
     */
    public static int eliminarTodo(Context contexto){
        // Eliminamos todo el contenido de la tabla LocalProviderMiApp
        LocalProviderMiApp.eliminarTodo(contexto);

        ContentResolver cr = contexto.getContentResolver();
        return cr.delete(LocalProviderMisApps.CONTENT_URI,  null, null);
    }

    /**
     * Keeps a package only if it has a launch intent and lacks FLAG_SYSTEM. With a handler, each
     * kept app sleeps 10 ms and then sends the running count as an Integer, so the third kept app
     * sends 3. That pause blocks the calling thread.
     */
    public static List<String> getAppsInstaladas(Context contexto, Handler handler){
        PackageManager pm = contexto.getPackageManager();
        List<String> listaApps = new ArrayList<String>(); // Lista de aplicaciones a calcular
        int numero = 0;
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            // Filtrado de aplicaciones por condiciones
            if ((pm.getLaunchIntentForPackage(packageInfo.packageName) != null) &&
                    ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)) {
                // Agregar app a la lista de aplicaciones a calcular
                listaApps.add(packageInfo.packageName);
                // Notificar progreso si se escucha por handler
                if (handler != null) {
                    // An interrupt only cuts the pause short. The scan and the progress messages
                    // go on.
                    try {
                        Thread.sleep(10); // Breve pausa entre notificaciones de progreso
                    } catch (InterruptedException ex) {}

                    numero++;
                    Message msg = new Message();
                    msg.obj = numero;
                    handler.sendMessage(msg);
                }
            }
        }
        return listaApps;
    }

    /**
     * Builds an App for each launchable package, then keeps it only if it has a label and a
     * positive coeficiente and is not the Play Store, Play services or this app itself.
     * dialogoProgreso must not be null, because it advances once per kept app.
     */
    public static ArrayList<App> calcular(Context contexto, ProgressDialog dialogoProgreso){
        PackageManager pm = contexto.getPackageManager();
        HashMap<String, App> misAppsHash = new HashMap<String, App>(); // Capa de acceso de mis apps a procesar
        List<String> listaApps = getAppsInstaladas(contexto, null);

        for (String packageName : listaApps) {
            App app = new App(contexto, packageName);
            // Filtrado de aplicaciones por condiciones
            if (pm.getLaunchIntentForPackage(packageName) != null &&
                    app.label != null && app.coeficiente > 0 &&
                    !app.packageName.equalsIgnoreCase("com.google.android.gms") &&
                    !app.packageName.equalsIgnoreCase("com.android.vending") &&
                    !app.packageName.equalsIgnoreCase(contexto.getPackageName()) &&
                    !app.packageName.equalsIgnoreCase("com.google.android.gms") &&
                    !app.packageName.equalsIgnoreCase("com.android.vending") && 
                    !app.packageName.equalsIgnoreCase(contexto.getPackageName())) {

                misAppsHash.put(packageName, app);
                dialogoProgreso.incrementProgressBy(1);
            }
        }
        // Each running-service entry whose package is kept adds PUNTOS_SERVICIO_EN_EJECUCION, once
        // per entry. A package with two running services therefore gains the bonus twice.
        ActivityManager activityManager = (ActivityManager) contexto.getSystemService(Context.ACTIVITY_SERVICE);
        List < ActivityManager.RunningServiceInfo > serviciosEnEjecucion = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (int i=0; i<serviciosEnEjecucion.size(); i++) {
            String packageName = serviciosEnEjecucion.get(i).service.getPackageName();
            App app = misAppsHash.get(packageName);
            if (app != null) {
                app.coeficiente += App.PUNTOS_SERVICIO_EN_EJECUCION;
                misAppsHash.remove(packageName);
                misAppsHash.put(packageName, app);
            }
        }
        // Each recent-task entry adds PUNTOS_EJECUCION_RECIENTE in the same way. An app with
        // coefficient c, one service and one recent task ends at c plus both bonuses.
        List < ActivityManager.RecentTaskInfo > recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
        for (int i=0; i<recentTasks.size(); i++) {
            String packageName = recentTasks.get(i).baseIntent.getComponent().getPackageName();
            App app = misAppsHash.get(packageName);
            if (app != null) {
                app.coeficiente += App.PUNTOS_EJECUCION_RECIENTE;
                misAppsHash.remove(packageName);
                misAppsHash.put(packageName, app);
            }
        }
        // The list follows HashMap iteration order and is not sorted by coefficient.
        return new ArrayList<App>(misAppsHash.values());
    }

    /**
     * Reads the LocalProviderMiApp rows for this IDMISAPPS by COEFICIENTE_USO, highest first, and
     * stores positions 1, 2, 3 and so on. Coefficients 50, 30 and 10 get orders 1, 2 and 3. With
     * no rows, nothing changes.
     */
    public static void ordenar(Context contexto, int idMisApps){
        // Asigna el orden según el coeficiente de uso, de mayor a menor
        ContentResolver cr = contexto.getContentResolver();
        Cursor misAppsFavoritas = cr.query(LocalProviderMiApp.CONTENT_URI, LocalProviderMiApp.PROJECTION_MI_APP,  "IDMISAPPS=?", new String[]{String.valueOf(idMisApps)}, "COEFICIENTE_USO DESC");
        if ((misAppsFavoritas != null) && (misAppsFavoritas.moveToFirst())) {
            int ordenSecuencial = 1;
            do {
                // Busqueda de la app por IDAPP
                int idApp = misAppsFavoritas.getInt(misAppsFavoritas.getColumnIndex("IDAPP"));
                // Actualizar en la tabla las miapps
                LocalProviderMiApp.inicializarOrden(contexto, idApp, ordenSecuencial);
                ordenSecuencial++;
            } while (misAppsFavoritas.moveToNext());
        }
        if (misAppsFavoritas != null) {
            misAppsFavoritas.close();
        }
    }

    /**
     * Runs the full getAppsInstaladas scan just to count it. A non-null handler gets the same
     * progress messages and the 10 ms pauses.
     */
    public static int contarAppsInstaladas(Context contexto, Handler handler){
        return getAppsInstaladas(contexto, handler).size();
    }

    /**
     * Returns true when the row already has a city and country that are not blank. Blank means
     * empty once spaces are removed, so "  " counts as blank.
     */
    public static boolean tieneLocalizacion(Context contexto, int idMisApps){
        boolean resultado = false;

        SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
        String ciudad = preferencias.getString("ciudad", "");
        String pais = preferencias.getString("pais", "");
        ContentResolver cr = contexto.getContentResolver();

        // Consulta en tabla las mis apps tenga el IDMISAPPS recibido como parámetro
        Cursor cursor = cr.query(CONTENT_URI, PROJECTION_MIS_APPS,  "IDMISAPPS=?", new String[]{String.valueOf(idMisApps)}, "IDMISAPPS");
        if ((cursor != null) && (cursor.moveToFirst())) {
            String ciudadActual = cursor.getString(cursor.getColumnIndex("CIUDAD"));
            String paisActual = cursor.getString(cursor.getColumnIndex("PAIS"));
            
            if ((ciudadActual != null) && (!ciudadActual.replace(" ", "").equalsIgnoreCase("")) && (paisActual != null) && (!paisActual.replace(" ", "").equalsIgnoreCase(""))) {
                // La ciudad y el país ya están registrados
                resultado = true;
            }
            else {
                // Otherwise, the location saved in preferences is written into the row if it is
                // not blank. With no matching row, the result stays false and nothing is written.
                if ((ciudad != null) && (!ciudad.replace(" ", "").equalsIgnoreCase("")) && (pais != null) && (!pais.replace(" ", "").equalsIgnoreCase("")))
                {
                    // Con utilizar localización antigua es suficiente
                    LocalProviderMisApps.actualizarLocalizacion(contexto, idMisApps, ciudad, pais);
                    resultado = true;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return resultado;
    }

    /**
     * True as soon as MIS_APPS holds any row. The sort order has no effect on the count.
     */
    public static boolean hay(Context contexto){
        boolean resultado = false;
        ContentResolver cr = contexto.getContentResolver();

        // Consulta en tabla las mis apps para comprobar si existe algún registro
        Cursor cursorMisApps = cr.query(CONTENT_URI, PROJECTION_MIS_APPS,  null, null, "IDMISAPPS");
        if ((cursorMisApps != null) && (cursorMisApps.getCount() > 0))
            resultado = true;
        if (cursorMisApps != null) cursorMisApps.close();

        return resultado;
    }

    /**
     * Picks the row first in FECHA_ALTA descending order, counts its LocalProviderMiApp rows and
     * caps the result at FragmentControlActivity.N_MAXIMO_APPS_COMPARTIR. An empty table gives 0.
     */
    public static int contarMisApps(Context contexto){
        int resultado = 0;
        ContentResolver cr = contexto.getContentResolver();

        // Consulta en tabla las mis apps para comprobar no exceda al máximo número de mis apps
        Cursor cursorMisApps = cr.query(CONTENT_URI, PROJECTION_MIS_APPS,  null, null, "FECHA_ALTA DESC");
        if ((cursorMisApps != null) && (cursorMisApps.moveToFirst())) {
            // Se obtiene el id de las mis apps más recientes
            int idMisApps = cursorMisApps.getInt(cursorMisApps.getColumnIndex("IDMISAPPS"));

            // Consultar en tabla las app que tiene la id de misapps (IDMISAPPS) más la fecha de agregado más reciente
            Cursor cursorApps = cr.query(LocalProviderMiApp.CONTENT_URI, LocalProviderMiApp.PROJECTION_MI_APP,  "IDMISAPPS=?", new String[]{String.valueOf(idMisApps)}, "IDMISAPPS");

            resultado = cursorApps.getCount();
            cursorApps.close();
        }
        if (cursorMisApps != null) cursorMisApps.close();
        if (resultado > FragmentControlActivity.N_MAXIMO_APPS_COMPARTIR)
            resultado = FragmentControlActivity.N_MAXIMO_APPS_COMPARTIR;

        return resultado;
    }

    /**
     * Returns the IDMISAPPS of the row first in FECHA_ALTA descending order among those still in
     * ESTADO_CREADO, or -1 if there is none.
     */
    public static int hayPendienteEnvio(Context contexto){
        int resultado = -1;
        ContentResolver cr = contexto.getContentResolver();

        // Consulta en tabla las mis apps en estado creado (pendiente de enviar)
        Cursor cursorMisApps = cr.query(CONTENT_URI, PROJECTION_MIS_APPS,  "ESTADO=?", new String[]{String.valueOf(ESTADO_CREADO)}, "FECHA_ALTA DESC");
        if ((cursorMisApps != null) && (cursorMisApps.moveToFirst()))
            // Se obtiene el id de las mis apps pendientes más recientes
            resultado = cursorMisApps.getInt(cursorMisApps.getColumnIndex("IDMISAPPS"));
        if (cursorMisApps != null) cursorMisApps.close();

        return resultado;
    }

    /**
     * Takes the sent row that is first in FECHA_ALTA descending order and multiplies its numeric
     * FECHA_ENVIO by 1000. A FECHA_ENVIO that is empty, null or not a number throws
     * NumberFormatException, which is swallowed, leaving -1.
     */
    public static long hayEnviada(Context contexto){
        long fechaEnvio = -1;
        ContentResolver cr = contexto.getContentResolver();

        // Consulta en tabla las mis apps para comprobar tiene la campaña en estado Enviado
        Cursor cursorMisApps = cr.query(CONTENT_URI, PROJECTION_MIS_APPS,  "ESTADO=?", new String[]{String.valueOf(ESTADO_ENVIADO)}, "FECHA_ALTA DESC");
        if ((cursorMisApps != null) && (cursorMisApps.moveToFirst())) {
            // Se obtiene la fecha de envío
            try {
                fechaEnvio = Long.valueOf(cursorMisApps.getString(cursorMisApps.getColumnIndex("FECHA_ENVIO"))) * 1000;
            }
            catch (NumberFormatException ex){
            }
        }
        if (cursorMisApps != null) cursorMisApps.close();

        return fechaEnvio;
    }

    /**
     * Unlike hayEnviada, this orders by FECHA_ENVIO and returns the value unscaled. A blank value
     * is skipped, and an unparseable one leaves -1.
     */
    public static long getFechaUltimoEnvio(Context contexto){
        long resultado = -1;
        ContentResolver cr = contexto.getContentResolver();

        // Consulta en tabla las mis apps para comprobar tiene la campaña en estado Enviado
        Cursor cursorMisApps = cr.query(CONTENT_URI, PROJECTION_MIS_APPS,  "ESTADO=?", new String[]{String.valueOf(ESTADO_ENVIADO)}, "FECHA_ENVIO DESC");
        if ((cursorMisApps != null) && (cursorMisApps.moveToFirst())) {
            // Se obtiene la fecha del último envío
            String fechaEnvio = cursorMisApps.getString(cursorMisApps.getColumnIndex("FECHA_ENVIO"));
            if(!fechaEnvio.replace(" ", "").equalsIgnoreCase(""))
                try {
                    resultado = Long.valueOf(fechaEnvio);
                }
                catch (NumberFormatException ex){
                }
        }
        if (cursorMisApps != null) cursorMisApps.close();
        return resultado;
    }

    /**
     * Asks the Google Services Framework provider for the android_id key, passed as the selection
     * argument. It expects a row with at least two columns and the value in the second.
     */
    public static String getGsfAndroidId(Context context) {
        String ID_KEY = "android_id";
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String[] params = {ID_KEY};

        // Perform the query on the GSF content provider.
        Cursor c = context.getContentResolver().query(URI, null, null, params, null);

        // With no row or fewer than two columns there is nothing to read, so the cursor is closed
        // and null is returned.
        if (!c.moveToFirst() || c.getColumnCount() < 2) {
            c.close();
            return null;
        }

        // Converts the decimal string to hexadecimal, so "255" becomes "ff". A non-numeric value
        // returns null, and the finally block closes the cursor on both paths.
        try {
            // The id is read from the second column in decimal form and returned in hex.
            return Long.toHexString(Long.parseLong(c.getString(1)));
        } catch (NumberFormatException e) {
            return null;
        } finally {
            c.close();
        }
    }
}
