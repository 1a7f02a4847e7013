/*
 * Exposes the TOP_APPS table of the local database through a content provider, and wraps it in
 * static helpers that callers use with only a Context. The helpers reach the table through the
 * ContentResolver and CONTENT_URI, so successful inserts, updates and deletes raise change
 * notifications, and query registers its cursor for them. altaTopApps creates a row and returns
 * its row id. hayParaAmbitoCategoria finds a row by scope type, scope and category.
 * getNumeroEnvios returns that row's NUMERO count only while it stays below the limit for its
 * scope type.
 */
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

public class LocalProviderTopApps extends ContentProvider {

	// Datos constantes de la tabla TOP_APPS
	public static final Uri CONTENT_URI = Uri.parse("content://com.cyrovia.finderapps.localprovider.topapps/LocalProviderTopApps");
	public static final String AMBITO_GLOBAL = "GLOBAL";
	/**
	 * Scope type codes stored in TIPO_AMBITO; they choose the send limit in
	 * hayNumeroBajoEnviosAmbito, and the default of 0 that insert writes matches none of them.
	 */
	public static final int TIPO_AMBITO_CIUDAD = 1;
	public static final int TIPO_AMBITO_PAIS   = 2;
	public static final int TIPO_AMBITO_GLOBAL = 3;
	private static UriMatcher sUriMatcher;
	private static final int TOPAPPS = 1;
	/**
	 * Shared by both lookup helpers; IDTOPAPPS, TIPO_AMBITO and NUMERO are read from it by column
	 * name, so they must stay in this list.
	 */
	public static final String[] PROJECTION_TOP_APPS = new String[] { "_id", "IDTOPAPPS", "TIPO_AMBITO", "AMBITO", "CATEGORIA", "NUMERO" };

	private BaseDatos baseDeDatos;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only this exact path matches, so a row URI such as CONTENT_URI/7 returned by insert
		// gives NO_MATCH in insert, update and delete.
		sUriMatcher.addURI("com.cyrovia.finderapps.localprovider.topapps", "LocalProviderTopApps", TOPAPPS);
	}
	
	@Override
	public boolean onCreate() {
		// Only the helper is created here; each operation opens the database on demand through
		// getReadableDatabase or getWritableDatabase.
		baseDeDatos = new BaseDatos(getContext());
		
		return true;
	}

	@Override
	public String getType(Uri uri) {
		sUriMatcher.match(uri);
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder consulta = new SQLiteQueryBuilder();
		consulta.setTables("TOP_APPS");
		SQLiteDatabase db = baseDeDatos.getReadableDatabase();

		// The uri is not matched here, so every query runs against TOP_APPS with no grouping.
		Cursor c = consulta.query(db, projection, selection, selectionArgs, null,null, sortOrder);
		// Lets notifyChange calls from insert, update and delete reach observers of this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		//Validate the requested uri
		if (sUriMatcher.match(uri) != TOPAPPS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		
		// Fills missing columns so every row has all four: empty text for AMBITO and CATEGORIA, 0
		// for TIPO_AMBITO and NUMERO. The empty CATEGORIA is what hayParaAmbitoCategoria matches
		// when no category is given.
		if (values.containsKey("AMBITO") == false) {
			values.put("AMBITO", "");
		}
		if (values.containsKey("TIPO_AMBITO") == false) {
			values.put("TIPO_AMBITO", 0);
		}
		if (values.containsKey("CATEGORIA") == false) {
			values.put("CATEGORIA", "");
		}
		if (values.containsKey("NUMERO") == false) {
			values.put("NUMERO", 0);
		}
		
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, which the rowId > 0 test turns into the
		// SQLException below.
		long rowId = db.insert("TOP_APPS", "", values);
		
		// If the insert succeeded, the row ID exists.
		if (rowId > 0) {
			// For example, rowId 7 gives CONTENT_URI/7, and altaTopApps parses the 7 back from the
			// last path segment.
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case TOPAPPS:
			count = db.delete("TOP_APPS", where, whereArgs);
			// Notifies even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case TOPAPPS:
			count = db.update("TOP_APPS", values, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}
	
	public void upgrade() {
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		baseDeDatos.onUpgrade(db, 0, 0);
	}
	
	
	// Métodos de acceso como clase
	public static int altaTopApps(Context contexto, int tipoAmbito, String ambito, String categoria, int numero) {
		ContentResolver cr = contexto.getContentResolver();
		ContentValues topApps = new ContentValues();
		topApps.put("TIPO_AMBITO", tipoAmbito);
		topApps.put("AMBITO", ambito);
		topApps.put("CATEGORIA", categoria);
		topApps.put("NUMERO", numero);

		Uri idTopApps = cr.insert(LocalProviderTopApps.CONTENT_URI, topApps);
		topApps.clear();
		
		// Returns the SQLite row id from the inserted URI, not a value read from the IDTOPAPPS
		// column.
		return Integer.valueOf(idTopApps.getLastPathSegment());
	}
	
	public static int eliminarTodo(Context contexto) {
		// Se borran primero los datos gestionados por LocalProviderTopApp
		LocalProviderTopApp.eliminarTodo(contexto);
		
		// The count returned covers only TOP_APPS rows; whatever the call above removes is not
		// included.
		ContentResolver cr = contexto.getContentResolver();
		
		// Ahora se borran los datos de la tabla TOP_APPS
		return cr.delete(CONTENT_URI, null, null);
	}
	
	// Método que devuelve el identificador de TopApps en la tabla TOP_APPS
	// para la lista de top Apps de un ámbito y una categoría concreta.
	public static int hayParaAmbitoCategoria(Context contexto, int tipoAmbito, String ambito, String categoria) {
		int resultado;
		
		// The result stays -1 when ambito is null, when no row matches, or when more than one row
		// matches.
		resultado=-1;
		ContentResolver cr = contexto.getContentResolver();
		// With no category, only rows whose CATEGORIA is the empty string match, which is the
		// value insert writes by default.
		if (ambito !=null && categoria == null) {
			String caladoConsultaAmbito = "TIPO_AMBITO=? AND AMBITO=? AND CATEGORIA=''";
			Cursor cursorTopApps = cr.query(LocalProviderTopApps.CONTENT_URI, LocalProviderTopApps.PROJECTION_TOP_APPS, caladoConsultaAmbito, new String[]{String.valueOf(tipoAmbito), ambito}, "IDTOPAPPS");
			// Requires exactly one match; duplicate rows for the same scope and category make the
			// lookup fail with -1.
			if (cursorTopApps != null && cursorTopApps.getCount() == 1) {
				cursorTopApps.moveToFirst();
				resultado = cursorTopApps.getInt(cursorTopApps.getColumnIndex("IDTOPAPPS"));
			}			
			if (cursorTopApps != null) cursorTopApps.close();
		} else {
			if (ambito !=null && categoria != null) {
				// Búsqueda con categoría concreta
				String caladoConsulta = "TIPO_AMBITO=? AND AMBITO=? AND CATEGORIA=?";
				Cursor cursorTopApps = cr.query(CONTENT_URI, PROJECTION_TOP_APPS, caladoConsulta, new String[]{String.valueOf(tipoAmbito), ambito, categoria}, "IDTOPAPPS");
				if (cursorTopApps != null && cursorTopApps.getCount() == 1) {
					cursorTopApps.moveToFirst();
					resultado = cursorTopApps.getInt(cursorTopApps.getColumnIndex("IDTOPAPPS"));
				}
				if (cursorTopApps != null) cursorTopApps.close();
			}
		}
		
		return resultado;
	}
	
	// Método que devuelve el número de envíos realizados si está por debajo del límite
	// del tipo de ámbito. En caso contrario se devuelve -1
	public static int getNumeroEnvios(Context contexto, int idTopApps) {
		int resultado;
		int tipoAmbito;
		int numeroEnvios;
		boolean condicionMenorEnvios;
		
		resultado=-1;
		ContentResolver cr = contexto.getContentResolver();

		// Búsqueda del tipo de ámbito y del número de envíos
		Cursor cursorTopApps = cr.query(CONTENT_URI, PROJECTION_TOP_APPS, "IDTOPAPPS=?", new String[]{String.valueOf(idTopApps)}, "IDTOPAPPS");
		// Only the first row is read if several rows share this IDTOPAPPS; an absent row leaves
		// -1.
		if (cursorTopApps != null && cursorTopApps.moveToFirst()) {
			tipoAmbito = cursorTopApps.getInt(cursorTopApps.getColumnIndex("TIPO_AMBITO"));
			numeroEnvios = cursorTopApps.getInt(cursorTopApps.getColumnIndex("NUMERO"));
			
			// For example, a GLOBAL row with NUMERO 999 returns 999, but with NUMERO 1000 it
			// returns -1, so callers cannot tell a full row from a missing one.
			condicionMenorEnvios = hayNumeroBajoEnviosAmbito(tipoAmbito, numeroEnvios);
			if (condicionMenorEnvios == true)
				resultado = numeroEnvios;
		}
		if (cursorTopApps != null) cursorTopApps.close();
		
		return resultado;
	}
	
	/**
	 * Limits are 20 for city, 100 for country and 1000 for global. For example, type 2 with 57
	 * sends gives true, type 1 with 20 gives false, and any other type code gives false.
	 */
	private static boolean hayNumeroBajoEnviosAmbito(int tipoAmbito, int numeroEnvios) {
		boolean hayNumeroBajoEnviosAmbito=false;
		
		if (tipoAmbito == LocalProviderTopApps.TIPO_AMBITO_CIUDAD && numeroEnvios < 20) {
			hayNumeroBajoEnviosAmbito = true;
		}
		if (tipoAmbito == LocalProviderTopApps.TIPO_AMBITO_PAIS && numeroEnvios < 100) {
			hayNumeroBajoEnviosAmbito = true;
		}
		if (tipoAmbito == LocalProviderTopApps.TIPO_AMBITO_GLOBAL && numeroEnvios < 1000) {
			hayNumeroBajoEnviosAmbito = true;
		}
		
		return hayNumeroBajoEnviosAmbito;
	}
}
