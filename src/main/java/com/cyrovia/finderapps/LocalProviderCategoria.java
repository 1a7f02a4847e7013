/*
 * Serves the category table of BaseDatos through the ContentResolver. query reads the table with
 * the caller's projection, selection and sort order. insert, delete and update accept only
 * CONTENT_URI and notify observers after writing. Each cursor from query is registered on the URI
 * it was asked for, so a notifyChange from a write reaches it. The static helpers altaCategoria
 * and eliminarTodo build their calls against CONTENT_URI, so callers need only a Context, not a
 * provider instance.
 */
package com.cyrovia.finderapps;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider sobre la tabla CATEGORIA: las categorías de las apps compartidas,
 * refrescadas desde el servidor por GlobalProviderCategoria.
 */
public class LocalProviderCategoria extends ContentProvider {

	// Datos constantes de la tabla CATEGORIA
	public static final Uri CONTENT_URI = Uri.parse("content://com.cyrovia.finderapps.localprovider.categoria/LocalProviderCategoria");
	public static final String[] PROJECTION_CATEGORIA = new String[] { "_id", "CATEGORIA" };

	/**
	 * Matches only the exact path under the authority. A URI with an id appended, such as the one
	 * insert returns, gets NO_MATCH and is rejected by the write methods.
	 */
	private static UriMatcher sUriMatcher;
	private static final int CATEGORIA = 1;

	private BaseDatos baseDeDatos;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.cyrovia.finderapps.localprovider.categoria", "LocalProviderCategoria", CATEGORIA);
	}

	@Override
	public boolean onCreate() {
		baseDeDatos = new BaseDatos(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Throws for every URI, CONTENT_URI included.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// There is no URI check here: every query runs against the whole category table, and the
		// URI only becomes the cursor's notification URI.
		SQLiteQueryBuilder consulta = new SQLiteQueryBuilder();
		consulta.setTables(BaseDatos.TABLA_CATEGORIA);
		SQLiteDatabase db = baseDeDatos.getReadableDatabase();
		Cursor c = consulta.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != CATEGORIA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		// Una categoría repetida no se inserta (la categoría es la clave)
		long rowId = db.insert(BaseDatos.TABLA_CATEGORIA, "", values);
		// SQLiteDatabase.insert returns -1 when the row is rejected, as with a repeated category.
		// The method then returns null and sends no notification.
		if (rowId > 0) {
			Uri categoriaUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(categoriaUri, null);
			return categoriaUri;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		if (sUriMatcher.match(uri) != CATEGORIA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		int count = db.delete(BaseDatos.TABLA_CATEGORIA, where, whereArgs);
		// Observers are notified even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		if (sUriMatcher.match(uri) != CATEGORIA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		int count = db.update(BaseDatos.TABLA_CATEGORIA, values, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	// Métodos de acceso como clase
	public static void altaCategoria(Context contexto, String categoria) {
		// The Uri from insert is dropped, so a repeated category is ignored without any signal to
		// the caller.
		ContentResolver cr = contexto.getContentResolver();
		ContentValues valores = new ContentValues();
		valores.put("CATEGORIA", categoria);
		cr.insert(CONTENT_URI, valores);
	}

	public static int eliminarTodo(Context contexto) {
		ContentResolver cr = contexto.getContentResolver();
		// A null selection removes every row, and the returned count is the number deleted.
		return cr.delete(CONTENT_URI, null, null);
	}
}
