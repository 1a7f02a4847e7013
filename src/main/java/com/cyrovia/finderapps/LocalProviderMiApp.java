package com.cyrovia.finderapps;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider over the single table APP, reachable through one URI.
 */
public class LocalProviderMiApp extends ContentProvider {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.cyrovia.finderapps.localprovider.miapp/LocalProviderMiApp");

	private static final int MIAPP = 1;

	public static final String[] PROJECTION_MI_APP = { "_id", "IDMISAPPS",
			"IDAPP", "PAQUETE_APP", "NOMBRE_APP", "CATEGORIA",
			"FECHA_INSTALACION", "ORDEN_ORIGINAL", "ORDEN", "COEFICIENTE_USO" };

	private static UriMatcher sUriMatcher;

	private BaseDatos baseDeDatos;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(
				"com.cyrovia.finderapps.localprovider.miapp",
				"LocalProviderMiApp", MIAPP);
	}

	/**
	 * Initialises the content provider when it is created.
	 */
	@Override
	public boolean onCreate() {
		// Retorna un objeto a la referencia de base de datos
		baseDeDatos = new BaseDatos(getContext());
		return true;
	}

	/**
	 * No MIME type is provided; every URI is rejected.
	 */
	@Override
	public String getType(Uri uri) {
		sUriMatcher.match(uri);
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Returns a cursor to a recordset that matches the specified query
	 * criteria.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructor SQLite
		SQLiteQueryBuilder consulta = new SQLiteQueryBuilder();

		// The URI is not checked here; any URI reaches table APP.
		consulta.setTables("APP");

		SQLiteDatabase db = baseDeDatos.getReadableDatabase();

		/*
		 * Realiza una consulta (query) a la base de datos
		 */
		Cursor c = consulta.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);

		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Comprobar URI
		if (sUriMatcher.match(uri) != MIAPP) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Si se desconoce alguno de los campos de la tabla se proporcionará su
		// valor por defecto

		if (values.containsKey("IDMISAPPS") == false) {
			values.put("IDMISAPPS", 0);
		}
		if (values.containsKey("PAQUETE_APP") == false) {
			values.put("PAQUETE_APP", "");
		}
		if (values.containsKey("NOMBRE_APP") == false) {
			values.put("NOMBRE_APP", "");
		}
		if (values.containsKey("CATEGORIA") == false) {
			values.put("CATEGORIA", "");
		}
		if (values.containsKey("FECHA_INSTALACION") == false) {
			values.put("FECHA_INSTALACION", "");
		}
		if (values.containsKey("ORDEN_ORIGINAL") == false) {
			values.put("ORDEN_ORIGINAL", 0);
		}

		if (values.containsKey("ORDEN") == false) {
			values.put("ORDEN", 0);
		}

		if (values.containsKey("COEFICIENTE_USO") == false) {
			values.put("COEFICIENTE_USO", 0.0f);
		}

		SQLiteDatabase db = baseDeDatos.getWritableDatabase();

		// Alta en base de datos
		long rowId = db.insert("APP", "", values);
		// insert returns -1 on failure, which is turned into an SQLException instead of a null
		// URI.
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case MIAPP:
			int count = db
					.delete("APP", where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case MIAPP:
			int count = db
					.update("APP", values, where,
							whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	public void upgrade() {
		final SQLiteDatabase db = baseDeDatos.getWritableDatabase();

		// Both version arguments are 0. What this rebuilds is decided entirely by
		// BaseDatos.onUpgrade.
		baseDeDatos.onUpgrade(db, 0, 0);
	}

	public static int altaMiApp(Context contexto, int idMisApps,
			String packageName, String label, String categoria,
			String fechaInstalacion, int coeficiente, int orden) {
		ContentResolver cr = contexto.getContentResolver();
		ContentValues miApp = new ContentValues();

		miApp.put("IDMISAPPS", idMisApps);
		miApp.put("PAQUETE_APP", packageName);
		miApp.put("NOMBRE_APP", label);
		miApp.put("CATEGORIA", categoria);
		miApp.put("FECHA_INSTALACION", fechaInstalacion);
		// ORDEN_ORIGINAL always starts at 0. Only inicializarOrden sets it.
		miApp.put("ORDEN_ORIGINAL", 0);
		miApp.put("ORDEN", orden);
		miApp.put("COEFICIENTE_USO", coeficiente);

		Uri idMiApp = cr.insert(CONTENT_URI, miApp);
		miApp.clear();

		// The new row id is read back from the last segment of the returned URI. A failed insert
		// throws before this line.
		return Integer.valueOf(idMiApp.getLastPathSegment());
	}

	public static int altaMiApp(Context contexto, int idMisApps,
			String packageName, String label, String categoria,
			String fechaInstalacion, int coeficiente) {
		return altaMiApp(contexto, idMisApps, packageName, label, categoria,
				fechaInstalacion, coeficiente, 0);
	}

	public static int eliminar(Context contexto, int idApp) {
		ContentResolver cr = contexto.getContentResolver();

		return cr.delete(LocalProviderMiApp.CONTENT_URI, "IDAPP=?",
				new String[] { String.valueOf(idApp) });
	}

	public static int eliminarTodo(Context contexto) {
		ContentResolver cr = contexto.getContentResolver();

		// A null where clause deletes every row in APP.
		return cr.delete(LocalProviderMiApp.CONTENT_URI, null, null);
	}

	/**
	 * Sets both ORDEN and ORDEN_ORIGINAL. actualizarOrden changes only ORDEN, so ORDEN_ORIGINAL
	 * keeps the position set here.
	 */
	public static int inicializarOrden(Context contexto, int idApp, int orden) {
		int resultado;

		ContentResolver cr = contexto.getContentResolver();
		ContentValues miApp = new ContentValues();

		miApp.put("ORDEN_ORIGINAL", orden);
		miApp.put("ORDEN", orden);

		resultado = cr.update(CONTENT_URI, miApp, "IDAPP=?",
				new String[] { String.valueOf(idApp) });

		miApp.clear();
		return resultado;
	}

	public static int actualizarOrden(Context contexto, int idApp, int orden) {
		int resultado;

		ContentResolver cr = contexto.getContentResolver();
		ContentValues miApp = new ContentValues();

		miApp.put("ORDEN", orden);

		resultado = cr.update(CONTENT_URI, miApp, "IDAPP=?",
				new String[] { String.valueOf(idApp) });

		miApp.clear();
		return resultado;
	}

	/*
	 * La función desplazarApps mueve las apps comprendidas en el intervalo
	 * [ordenInicial, ordenFinal> el valor especificado en el parámetro
	 * 'incremento'. Si se especifica incremento < 0 desplazamos todas las apps
	 * hacia posiciones menores, mientras que si incremento > 0 desplazamos las
	 * apps hacia posiciones mayores.
	 * 
	 * Esta función actualiza exclusivamente las ORDEN de las apps, y para
	 * especificar una nueva posición se utilizará una segunda llamada a
	 * actualizarOrden.
	 * 
	 * Las apps con una ORDEN = ordenFinal quedan excluidas de la operación.
	 */
	public static int desplazarApps(Context contexto, int ordenInicial,
			int incremento, int ordenFinal) {
		int resultado = 0;
		String order = "ASC";
		// With incremento > 0, rows with ORDEN >= ordenInicial are walked upward. With incremento
		// < 0, rows with ORDEN <= ordenInicial are walked downward.
		String condicion = ">=";

		/*
		 * incremento < 0 desplazamos todas las apps hacia posiciones menores
		 * incremento > 0 desplazamos todas las apps hacia posiciones mayores
		 */
		if (incremento < 0) {
			order = "DESC";
			condicion = "<=";
		}

		ContentResolver cr = contexto.getContentResolver();
		Cursor cursorMiApp = cr.query(CONTENT_URI, PROJECTION_MI_APP,
				"ORDEN" + condicion + "?",
				new String[] { String.valueOf(ordenInicial) }, "ORDEN " + order);
		if (cursorMiApp != null & cursorMiApp.moveToFirst() == true) {
			do {
				int orden;
				int idApp;
				ContentValues miApp = new ContentValues();

				// No se actualizarán las apps con ORDEN = ordenFinal
				orden = cursorMiApp.getInt(cursorMiApp
						.getColumnIndex("ORDEN"));
				// The walk stops at the first row at ordenFinal, so every row beyond it is left
				// unchanged too. If no row has ordenFinal, all rows on that side shift. For
				// example, to move an app from 5 to 2 with orders 2,3,4,5: desplazarApps(2, 1, 5)
				// gives 3,4,5 and stops at the app at 5. actualizarOrden then sets that app to 2.
				if (orden == ordenFinal) {
					break;
				}

				idApp = cursorMiApp.getInt(cursorMiApp.getColumnIndex("IDAPP"));

				miApp.clear();
				miApp.put("ORDEN", orden + incremento);

				resultado += cr.update(CONTENT_URI, miApp, "IDAPP=?",
						new String[] { String.valueOf(idApp) });
			} while (cursorMiApp.moveToNext() == true);
		}
		if (cursorMiApp != null) cursorMiApp.close();

		// Returns the number of rows whose ORDEN was changed.
		return resultado;
	}
}
