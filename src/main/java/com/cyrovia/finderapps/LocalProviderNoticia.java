package com.cyrovia.finderapps;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Calendar;

public class LocalProviderNoticia extends ContentProvider {
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms, computed in int arithmetic; it fits below
	 * Integer.MAX_VALUE, but a 30-day span (2,592,000,000) would overflow before widening to long.
	 */
	private static final long INTERVALO_7_DIAS = 1000 * 60 * 60 * 24 * 7;
	public static final int NOVEDAD_GENERAL = 0;
	public static final int NOVEDAD_PARA_ENVIO = 1;
	// localProviderNoticia es el authority que necesito registrar en el AndroidManifest
	public static final Uri CONTENT_URI = Uri.parse("content://com.cyrovia.finderapps.localprovider.noticia/LocalProviderNoticia");
	public static final String[] PROJECTION_NOTICIA =	{ "_id",
		"IDNOTICIA",
		"PAQUETE",
		"TIPO_AMBITO",
		"AMBITO",
		"NOMBRE_APP",
		"NUMERO_SUPERADO",
		"TITULO_NOTICIA",
		"DESCRIPCION1_NOTICIA",
		"DESCRIPCION2_NOTICIA",
		"DESCRIPCION3_NOTICIA",
		"DESCRIPCION4_NOTICIA",
		"RECURSO1",
		"RECURSO2",
		"RECURSO3",
		"RECURSO4",
		"RECURSO5",
		"FECHA_ALTA",
		"FECHA_ACTUALIZACION",
		"NOTICIA_LEIDA",
		"NOVEDAD_PARA_ENVIO",
		"ESTADO_NOTICIA",
		"FECHA_FIN" };
	public static final int NOTICIA_NO_LEIDA = 0;
	public static final int NOTICIA_LEIDA = 1;
	public static final int NOTICIA_PENDIENTE = 1;
	public static final int NOTICIA_PUBLICADA = 2;
	public static final int NOTICIA_BLOQUEADA = 3;

	// Utilizamos el UriMatcher para crear un diccionario de identificadores de Uri. Esto nos ayuda a ver pronto que tipo
	// de acción nos esta pidiendo la Uri.
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	// Identifican que tipo de acción es pedida.
	private static final int NOTICIAS = 1;

	private BaseDatos baseDeDatos;

	// El content URI identifica de manera única nuestro provider, y el authority tiene que ser el mismo que
	// el AndroidManifest.XML
	static {
		sUriMatcher.addURI("com.cyrovia.finderapps.localprovider.noticia",
				"LocalProviderNoticia", NOTICIAS);
	}

	@Override
	public boolean onCreate() {
		baseDeDatos = new BaseDatos(getContext());
		return true;
	}

	// Tipo MIME propio; no se admite ningún tipo, siempre lanza excepción
	@Override
	public String getType(Uri uri) {

		switch (sUriMatcher.match(uri)) {

		// A matching URI falls through to the default branch, so even valid URIs throw here.
		case NOTICIAS:
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// The URI is not matched here, so any path under the authority reads the whole NOTICIA
		// table, filtered only by selection.
		SQLiteQueryBuilder consulta = new SQLiteQueryBuilder();
		consulta
		.setTables("NOTICIA");

		SQLiteDatabase db = baseDeDatos
				.getReadableDatabase();

		Cursor c = consulta
				.query(
						db,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);

		// Esto es bueno para que la Uri sea informada si sus datos han cambiado.
		c.setNotificationUri(
				getContext().getContentResolver(),
				uri);

		return c;
	}

	// Inserta la fila en la base de datos. Solo permite actualizar datos una fila a la vez.
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;

		if (sUriMatcher.match(uri) != NOTICIAS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (initialValues != null) {
			// Copies the caller's values so the defaults below never modify the caller's object.
			values = new ContentValues(initialValues);
		}
		else {
			values = new ContentValues();
		}

		// Every column gets a value here, so the row never depends on defaults declared in the
		// table.
		if (values.containsKey("PAQUETE") == false) {
			values.put("PAQUETE", "");
		}

		if (values.containsKey("TIPO_AMBITO") == false) {
			values.put("TIPO_AMBITO", NOVEDAD_GENERAL);
		}

		if (values.containsKey("AMBITO") == false) {
			values.put("AMBITO", "");
		}

		if (values.containsKey("NOMBRE_APP") == false) {
			values.put("NOMBRE_APP", "");
		}

		if (values.containsKey("NUMERO_SUPERADO") == false) {
			values.put("NUMERO_SUPERADO", 0);
		}

		if (values.containsKey("TITULO_NOTICIA") == false) {
			values.put("TITULO_NOTICIA", "");
		}

		if (values.containsKey("DESCRIPCION1_NOTICIA") == false) {
			values.put("DESCRIPCION1_NOTICIA", "");
		}

		if (values.containsKey("DESCRIPCION2_NOTICIA") == false) {
			values.put("DESCRIPCION2_NOTICIA", "");
		}

		if (values.containsKey("DESCRIPCION3_NOTICIA") == false) {
			values.put("DESCRIPCION3_NOTICIA", "");
		}

		if (values.containsKey("DESCRIPCION4_NOTICIA") == false) {
			values.put("DESCRIPCION4_NOTICIA", "");
		}

		if (values.containsKey("RECURSO1") == false) {
			values.put("RECURSO1", 0);
		}

		if (values.containsKey("RECURSO2") == false) {
			values.put("RECURSO2", 0);
		}

		if (values.containsKey("RECURSO3") == false) {
			values.put("RECURSO3", 0);
		}

		if (values.containsKey("RECURSO4") == false) {
			values.put("RECURSO4", 0);
		}

		if (values.containsKey("RECURSO5") == false) {
			values.put("RECURSO5", 0);
		}

		// Timestamps are stored as milliseconds in text form. Creation and update times come from
		// two separate calls, so they can differ by a millisecond.
		if (values.containsKey("FECHA_ALTA") == false) {
			values.put("FECHA_ALTA",
					Long.toString(Calendar.getInstance().getTimeInMillis()));
		}

		if (values.containsKey("FECHA_ACTUALIZACION") == false) {
			values.put("FECHA_ACTUALIZACION",
					Long.toString(Calendar.getInstance().getTimeInMillis()));
		}

		if (values.containsKey("FECHA_FIN") == false) {
			// A blank FECHA_FIN means no end date; eliminarNoticiasAntiguas never expires such
			// rows.
			values.put("FECHA_FIN", "");
		}

		if (values.containsKey("NOTICIA_LEIDA") == false) {
			values.put("NOTICIA_LEIDA", NOTICIA_NO_LEIDA);
		}

		if (values.containsKey("NOVEDAD_PARA_ENVIO") == false) {
			values.put("NOVEDAD_PARA_ENVIO", 0);
		}

		if (values.containsKey("ESTADO_NOTICIA") == false) {
			values.put("ESTADO_NOTICIA", 0);
		}

		SQLiteDatabase db = baseDeDatos
				.getWritableDatabase();

		// SQLiteDatabase.insert returns -1 on failure, so any failure reaches the SQLException
		// below.
		long rowId = db.insert(
				"NOTICIA",
				"", values);

		//	Si la inserción sucede, entonces llenamos el content URI.
		if (rowId > 0) {
			// The returned URI has an id segment that sUriMatcher does not match, so update and
			// delete reject it.
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI,
					rowId);
			getContext().getContentResolver().notifyChange(
					noteUri,
					null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = baseDeDatos
				.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {

		case NOTICIAS:
			int count = db.delete(
					"NOTICIA",
					where, whereArgs);
			// Notifies even when no row was deleted.
			getContext().getContentResolver().notifyChange(
					uri,
					null);
			return count;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = baseDeDatos
				.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {

		case NOTICIAS:
			int count = db.update(
					"NOTICIA",
					values, where, whereArgs);
			// Notifies even when no row changed.
			getContext().getContentResolver().notifyChange(
					uri,
					null);
			return count;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	public void upgrade() {
		SQLiteDatabase db = baseDeDatos
				.getWritableDatabase();
		// Calls BaseDatos.onUpgrade directly with versions 0 and 0, bypassing the open helper's
		// version comparison.
		baseDeDatos.onUpgrade(
				db,
				0,
				0);
	}

	// Static methods
	/**
	 * Devuelve el número de novedades de la lista.
	 * @param soloNoLeidos Si es true solo indica las novedades no leidas
	 */
	public static int getNumeroNovedades(Context contexto, boolean soloNoLeidos) {
		int numeroNovedades = 0;
		Cursor cursorNovedad;
		ContentResolver cr;
		cr =  contexto.getContentResolver();
		if (soloNoLeidos) {
			// Returns 0 when the cursor is null or empty.
			cursorNovedad = cr.query(
					LocalProviderNoticia.CONTENT_URI, 
					LocalProviderNoticia.PROJECTION_NOTICIA, 
					"NOTICIA_LEIDA=?",
					new String[]{String.valueOf(LocalProviderNoticia.NOTICIA_NO_LEIDA)},
									"IDNOTICIA");
		}
		else {
			cursorNovedad = cr.query(
					LocalProviderNoticia.CONTENT_URI, 
					LocalProviderNoticia.PROJECTION_NOTICIA, 
					null, 
					null, 
					"IDNOTICIA");		
		}
		if ((cursorNovedad != null) && (cursorNovedad.getCount() > 0)) {
			cursorNovedad.moveToFirst();
			numeroNovedades = cursorNovedad.getCount();
			cursorNovedad.close();
		}
		else {
			if (cursorNovedad != null) cursorNovedad.close();
		}
		
		return numeroNovedades;
	}
	
	/**
	 * Marca con NOTICIA_LEIDA = 1 todas las noticias no leídas de LocalProviderNoticia
	 * @return El número de registros afectados
	 */
	public static int marcaComoLeidas(Context contexto) {
		ContentValues registro = new ContentValues();
		int registrosActualizados = 0;
  	  	// NOTICIA_LEIDA is written as the string "1". The selection matches rows whose value
  	  	// equals "0".
  	  	registro.put("NOTICIA_LEIDA", String.valueOf(LocalProviderNoticia.NOTICIA_LEIDA));
	  	ContentResolver cr;
	  	cr =  contexto.getContentResolver();
	  	// One update call covers every unread row, so observers get a single notification.
	  	registrosActualizados = cr.update(
	  			LocalProviderNoticia.CONTENT_URI, 
  			  	registro, 
  			  	"NOTICIA_LEIDA=?",
  			  	new String[]{String.valueOf(LocalProviderNoticia.NOTICIA_NO_LEIDA)});	
	  	return registrosActualizados;
	}

	/**
	 * 
	 * @return El número de novedades eliminadas
	 *
	 */
	public static int eliminarNoticiasAntiguas(Context contexto) {
		int noticiasEliminadas = 0;
		Cursor cursorNoticia;
		ContentResolver cr;
		int iNoticia = 0;
		cr =  contexto.getContentResolver();
		// Newest FECHA_ALTA first, so the count below keeps the most recent rows.
		cursorNoticia = cr.query(
					LocalProviderNoticia.CONTENT_URI, 
					LocalProviderNoticia.PROJECTION_NOTICIA, 
					null, 
					null, 
					"FECHA_ALTA DESC");
		if ((cursorNoticia != null) && (cursorNoticia.getCount() > 0)) {
			// Indice que nos permite conservar únicamente como máximo los 20 últimos registros
			if (cursorNoticia.moveToFirst()) {
				do {
					int idNoticia = cursorNoticia.getInt(cursorNoticia.getColumnIndex("IDNOTICIA"));
					String fechaFin = cursorNoticia.getString(cursorNoticia.getColumnIndex("FECHA_FIN"));
					Calendario calendario = new Calendario();
					String fechaActual = calendario.getFechaString(); 
					// FECHA_FIN is compared as text against Calendario's date string, so ordering
					// only holds if both share the same fixed-width format. Expired rows are
					// deleted and do not count toward the limit of 20.
					if (!fechaFin.replace(" ", "").equalsIgnoreCase("") && fechaFin.compareTo(fechaActual) < 0) {
						cr.delete(
								CONTENT_URI, 
								"IDNOTICIA=?", 
								new String[] { String.valueOf(idNoticia) } );
						noticiasEliminadas++;
					}
					else {
						// For example, 25 rows with 2 expired leaves 23 counted; counts 21 to 23
						// are deleted, so the method returns 5.
						iNoticia++;
						if (iNoticia > 20) {
							cr.delete(
									CONTENT_URI, 
									"IDNOTICIA=?", 
									new String[] { String.valueOf(idNoticia) } );
							noticiasEliminadas++;
						}
					}
				} while (cursorNoticia.moveToNext());
			}
		}
		if (cursorNoticia != null) cursorNoticia.close();
		
		return noticiasEliminadas;
	}

	/**
	 * @param contexto
	 * @return Devuelve la FECHA_ACTUALIZACION más reciente de la tabla
	 */
	public static String getUltimaFechaActualizacion(Context contexto) {
		// Stays "" when the table is empty.
		String fechaUltimaNovedad = "";
		Cursor cursor;
		ContentResolver cr;
		cr =  contexto.getContentResolver();
		cursor = cr.query(
				CONTENT_URI, 
				PROJECTION_NOTICIA, 
				null, 
				null, 
				"FECHA_ACTUALIZACION DESC");
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			// Sorted descending, so the first row holds the largest value by the column's
			// ordering.
			fechaUltimaNovedad = cursor.getString(cursor.getColumnIndex("FECHA_ACTUALIZACION"));
		}
		if (cursor != null) cursor.close();
		
		return fechaUltimaNovedad;
	}
	
	/**
	 * @param contexto
	 * @return Devuelve el idNoticia más alto de la tabla
	 */
	public static int getUltimoId(Context contexto) {
		int idNovedad = -1; // No hay ninguna novedad
		Cursor cursor;
		ContentResolver cr;
		cr =  contexto.getContentResolver();
		cursor = cr.query(
				CONTENT_URI, 
				PROJECTION_NOTICIA, 
				null, 
				null, 
				"IDNOTICIA DESC");
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			idNovedad = cursor.getInt(cursor.getColumnIndex("IDNOTICIA"));
		}
		if (cursor != null) cursor.close();
		
		return idNovedad;
	}

	/**
	 * Método que indica si en la tabla existe alguna novedad con el Id indicado.
	 * @param contexto
	 * @param idNoticia
	 * @return Devuelve true si hay alguna novedad con el idNoticia indicado.
	 */
	public static boolean existeNovedad(Context contexto, int idNoticia) {
		boolean existeNovedad = false;
		Cursor cursor;
		ContentResolver cr;
		cr =  contexto.getContentResolver();
		cursor = cr.query(
				CONTENT_URI, 
				PROJECTION_NOTICIA, 
				"IDNOTICIA=?",
				new String[] {String.valueOf(idNoticia)},
				"IDNOTICIA");
		if ((cursor != null) && (cursor.getCount() > 0)) {
			existeNovedad = true;
		}
		if (cursor != null) cursor.close();
			
		return existeNovedad;
	}

	/**
	 * Devuelve el título de la novedad indicada si existe en la BD
	 * @param contexto
	 * @param idNoticia
	 */
	public static String getTituloNovedad(Context contexto, int idNoticia) {
		String tituloNovedad = "";
		Cursor cursor;
		ContentResolver cr;
		cr =  contexto.getContentResolver();
		cursor = cr.query(
				CONTENT_URI, 
				PROJECTION_NOTICIA, 
				"IDNOTICIA=?",
				new String[] {String.valueOf(idNoticia)},
				"IDNOTICIA");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Stays "" when no row has this id.
				tituloNovedad = cursor.getString(cursor.getColumnIndex("TITULO_NOTICIA"));
			}
			cursor.close();
		}
			
		return tituloNovedad;
	}

	/**
	 * Devuelve la descripción como un String de la novedad indicada si la novedad existe. Se reemplazan
	 * los parámetros
	 * @param contexto
	 * @param descripcion Id de String Description de novedades
	 * @param ambito Provincia u otro elemento de la novedad
	 * @param numero Numero que superó en la novedad
	 * @param nombre Normalmente haríamos referencia al nombre de la app
	 */
	public static String traduceTextoNovedad(Context contexto, String descripcion, String ambito, int numero, String nombre) {
		String textoTraducido = descripcion;
		// Comprobamos si exite la descripción en el juego de resources. Si no existe se devuelve el id para su uso posterior
		int resId = contexto.getResources().getIdentifier(
				descripcion, "string", contexto.getPackageName());
		if (resId > 0) {
			try {
				textoTraducido = contexto.getResources().getString(resId);
				// Each placeholder is replaced at every occurrence. For example, "(numero) apps"
				// with numero 5 becomes "5 apps".
				textoTraducido = textoTraducido.replace("(ambito)", ambito);
				textoTraducido = textoTraducido.replace("(numero)", String.valueOf(numero));
				textoTraducido = textoTraducido.replace("(nombre)", nombre);
			} catch (Resources.NotFoundException e) {

			}
		}
			
		return textoTraducido;
	}

	/**
	 * Comprueba si está implementada en el juego de resources el strings.xml la descripción indicada
	 * @param descripcion Id de String Description de novedades
	 */
	public static boolean tieneTraduccion(Context contexto, String descripcion) {
		boolean tieneTraduccion = false;
		// Comprobamos si exite la descripción en el juego de resources. Si no existe se devuelve el id para su uso posterior
		int resId = contexto.getResources().getIdentifier(
				descripcion, "string", contexto.getPackageName());
		// Uses the same lookup as traduceTextoNovedad, so true here means that method will
		// translate.
		if (resId > 0) {
			tieneTraduccion = true;
		}
			
		return tieneTraduccion;
	}

}
