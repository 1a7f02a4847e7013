/*
 * Creates and versions the app's SQLite database through SQLiteOpenHelper. onCreate runs when the
 * database is first opened and builds seven tables; onUpgrade runs when DATABASE_VERSION rises
 * above the stored version. Calculations live in MIS_APPS with their apps in APP, and TOP_APPS
 * rows have their entries in TOPAPP, alongside NOTICIA, RECURSO and CATEGORIA. The table-name
 * constants are public so other classes can address the same tables.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDatos extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "finderapps.db";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which drops every
     * table and recreates it empty.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLA_MIS_APPS = "MIS_APPS";
    public static final String TABLA_MI_APP = "APP";
    public static final String TABLA_NOTICIA = "NOTICIA";
    public static final String TABLA_RECURSO = "RECURSO";
    public static final String TABLA_CATEGORIA = "CATEGORIA";
    public static final String TABLA_TOP_APPS = "TOP_APPS";
    public static final String TABLA_TOP_APP = "TOPAPP";

    private Context contexto;

    public BaseDatos(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.contexto = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each table also has a plain _id column that is not its key. Here IDMISAPPS is the
        // autoincrementing key that APP rows point back to, and IF NOT EXISTS lets onCreate run
        // over tables already present.
        String consultaMisApps = "CREATE TABLE IF NOT EXISTS " + TABLA_MIS_APPS + " (" + "_id INTEGER," + "IDMISAPPS" + " INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT," + "CIUDAD" + " TEXT," + "PAIS" + " TEXT," + "FECHA_ALTA" + " TEXT," + "FECHA_ENVIO" + " TEXT," + "ESTADO" + " INTEGER"+ ");";
        db.execSQL(consultaMisApps);

        // APP rows hang off a MIS_APPS row through IDMISAPPS, and each row carries both
        // ORDEN_ORIGINAL and ORDEN as separate integers.
        String consultaMiApp = "CREATE TABLE IF NOT EXISTS " + TABLA_MI_APP + " (" + "_id INTEGER," + "IDMISAPPS" + " INTEGER," + "IDAPP" + " INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT," + "PAQUETE_APP" + " TEXT," + "NOMBRE_APP" + " TEXT," + "CATEGORIA" + " TEXT," + "FECHA_INSTALACION" + " TEXT," + "ORDEN_ORIGINAL" + " INTEGER," + "ORDEN" + " INTEGER," + "COEFICIENTE_USO" + " REAL," + "FOREIGN KEY (" + "IDMISAPPS" + ") REFERENCES " + TABLA_MIS_APPS + "(" + "IDMISAPPS" + ")" + ");";
        db.execSQL(consultaMiApp);

        // Each TOP_APPS row is keyed by IDTOPAPPS, which the TOPAPP rows created next reference
        // through their foreign key.
        String consultaTopApps = "CREATE TABLE IF NOT EXISTS " + TABLA_TOP_APPS + " (" + "_id INTEGER," + "IDTOPAPPS" + " INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT," + "NUMERO" + " INTEGER," + "TIPO_AMBITO" + " INTEGER," + "AMBITO" + " TEXT," + "CATEGORIA" + " TEXT" + ");";
        db.execSQL(consultaTopApps);

        String consultaTopApp = "CREATE TABLE IF NOT EXISTS " + TABLA_TOP_APP + " (" + "_id INTEGER," + "IDTOPAPPS" + " INTEGER," + "IDAPP" + " INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT," + "PAQUETE_APP" + " TEXT," + "NOMBRE_APP" + " TEXT," + "CATEGORIA" + " TEXT," + "FECHA_INSTALACION" + " TEXT," + "COEFICIENTE" + " REAL," + "NUMERO" + " INTEGER," + "IDICONO" + " INTEGER," + "FOREIGN KEY (" + "IDTOPAPPS" + ") REFERENCES " + TABLA_TOP_APPS + "(" + "IDTOPAPPS" + ")" + ");";
        db.execSQL(consultaTopApp);

        // NOTICIA is keyed by IDNOTICIA through a table-level PRIMARY KEY clause, so inserting a
        // repeated IDNOTICIA is rejected.
        String consultaNoticia = "CREATE TABLE IF NOT EXISTS " + TABLA_NOTICIA + " (" + "_id INTEGER," + "IDNOTICIA" + " INTEGER," + "PAQUETE" + " TEXT," + "TIPO_AMBITO" + " INTEGER," + "AMBITO" + " TEXT," + "NOMBRE_APP" + " TEXT," + "NUMERO_SUPERADO" + " INTEGER," + "TITULO_NOTICIA" + " TEXT," + "DESCRIPCION1_NOTICIA" + " TEXT," + "DESCRIPCION2_NOTICIA" + " TEXT," + "DESCRIPCION3_NOTICIA" + " TEXT," + "DESCRIPCION4_NOTICIA" + " TEXT," + "RECURSO1" + " INTEGER," + "RECURSO2" + " INTEGER," + "RECURSO3" + " INTEGER," + "RECURSO4" + " INTEGER," + "RECURSO5" + " INTEGER," + "FECHA_ALTA" + " TEXT," + "FECHA_ACTUALIZACION" + " TEXT," + "FECHA_FIN" + " TEXT," + "NOTICIA_LEIDA" + " INTEGER," + "NOVEDAD_PARA_ENVIO" + " INTEGER," + "ESTADO_NOTICIA" + " INTEGER," + "PRIMARY KEY (" + "IDNOTICIA" + ")" + ");";
        db.execSQL(consultaNoticia);

        String consultaRecurso = "CREATE TABLE IF NOT EXISTS " + TABLA_RECURSO + " (" + "_id INTEGER," + "IDRECURSO" + " INTEGER," + "TIPO_RECURSO" + " TEXT," + "NOMBRE_RECURSO" + " TEXT," + "RECURSO" + " BLOG," + "FECHA_ACTUALIZACION" + " TEXT," + "PRIMARY KEY (" + "IDRECURSO" + ")" + ");";
        db.execSQL(consultaRecurso);

        // The category text itself is the key, so each category name can be stored once.
        String consultaCategoria = "CREATE TABLE IF NOT EXISTS " + TABLA_CATEGORIA + " (" + "_id INTEGER," + "CATEGORIA" + " TEXT UNIQUE PRIMARY KEY" + ");";
        db.execSQL(consultaCategoria);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped before onCreate rebuilds them, so all stored data is lost on any
        // version change. IF EXISTS lets the drops run even when a table was never created.
        String consultaMisApps = "DROP TABLE IF EXISTS " + TABLA_MIS_APPS;
        db.execSQL(consultaMisApps);

        String consultaMiApp = "DROP TABLE IF EXISTS " + TABLA_MI_APP;
        db.execSQL(consultaMiApp);

        String consultaNoticia = "DROP TABLE IF EXISTS " + TABLA_NOTICIA;
        db.execSQL(consultaNoticia);

        String consultaRecurso = "DROP TABLE IF EXISTS " + TABLA_RECURSO;
        db.execSQL(consultaRecurso);

        String consultaCategoria = "DROP TABLE IF EXISTS " + TABLA_CATEGORIA;
        db.execSQL(consultaCategoria);

        String consultaTopApps = "DROP TABLE IF EXISTS " + TABLA_TOP_APPS;
        db.execSQL(consultaTopApps);

        String consultaTopApp = "DROP TABLE IF EXISTS " + TABLA_TOP_APP;
        db.execSQL(consultaTopApp);

        onCreate(db);
    }
}
