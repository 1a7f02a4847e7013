/*
 * Stores resources as rows of the RECURSO table in the BaseDatos database and serves them through
 * a ContentProvider at CONTENT_URI. The static helpers are the client side: each goes through the
 * ContentResolver of the given Context, so its work lands in query, insert or delete here. Most of
 * them match rows by IDRECURSO, the application's own id, not the SQLite _id. Image helpers read a
 * stored blob or a drawable, size it against the screen dimensions kept in
 * FragmentControlActivity, then either rotate and frame it or put it in the bitmap caches there.
 * Resource kinds are stored as strings from the tipo_recurso array and mapped to the int constants
 * by array position.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

public class LocalProviderRecurso extends ContentProvider {

	/**
	 * Built in onCreate; query, insert, delete and update each fetch their SQLiteDatabase from it
	 * on every call.
	 */
	private BaseDatos baseDeDatos; 

	public static final Uri CONTENT_URI = 
		Uri.parse("content://com.cyrovia.finderapps.localprovider.recurso/LocalProviderRecurso");

	/**
	 * Match code for the bare CONTENT_URI path only; no pattern is registered with an appended row
	 * id.
	 */
	private static final int RECURSOS = 1;

	/**
	 * Static, so each rotateAndFrame call replaces it and every caller shares the newest result.
	 */
	private static Bitmap imagenGirada;
	
	private static final UriMatcher sUriMatcher; static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only the exact authority and path map to RECURSOS, so CONTENT_URI with "/7" appended,
		// like the URI insert returns, yields NO_MATCH and makes insert, delete and update throw.
		sUriMatcher.addURI("com.cyrovia.finderapps.localprovider.recurso", "LocalProviderRecurso", RECURSOS);
	}

	/**
	 * These four values equal the positions in the tipo_recurso array that getTipoRecurso,
	 * getRecursoPdf and getRecursoUrl compare against: 0 image, 1 document, 2 link, 3 icon.
	 */
	public static final int RECURSO_IMAGEN = 0;
	public static final int DOCUMENTO = 1;
	public static final int ENLACE_WEB = 2;
	public static final int ICONO = 3;
	/**
	 * Quality passed to compress in getBitmapData; it only affects JPEG output, since PNG is
	 * lossless.
	 */
	public static final int CALIDAD_IMAGEN = 90;
	
	//Nombres de las columnas que vamos a usar
	public static final String[] PROJECTION_RECURSO = new String[] {
		"_id",
		"IDRECURSO",
		"TIPO_RECURSO",
		"NOMBRE_RECURSO",
		"RECURSO",
		"FECHA_ACTUALIZACION"
	};

	@Override
	public boolean onCreate() {
		// Only the helper object is built here; the database handle is requested separately by
		// each operation.
		baseDeDatos = new BaseDatos(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		// The switch has only a default branch, so every URI, CONTENT_URI included, ends in
		// IllegalArgumentException.
		switch (sUriMatcher.match(uri)) {
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
		String[] selectionArgs, String sortOrder) {

		// No URI check is made here: any URI routed to this provider reads the RECURSO table, with
		// projection, selection and sort taken as the caller gave them.
		SQLiteQueryBuilder consulta = new SQLiteQueryBuilder();
		consulta.setTables("RECURSO");
		SQLiteDatabase db= baseDeDatos.getReadableDatabase();
		Cursor c = consulta.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the caller's URI lets cursors be told to refresh when insert, delete or
		// update call notifyChange on a matching URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		//Comprobamos si la uri es correcta
		if (sUriMatcher.match(uri) != RECURSOS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		// Copying keeps the defaults added below out of the caller's ContentValues; a null
		// argument becomes an empty set, so every column then takes its default.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		}
		else {
			values = new ContentValues();
		}

		//Check all incoming values; make sure all columns have values
		if (values.containsKey("IDRECURSO") == false) {
			// A missing IDRECURSO becomes 0, and the missing text columns become empty strings, so
			// RECURSO then holds "" rather than a blob.
			values.put("IDRECURSO", 0);
		}
		if (values.containsKey("TIPO_RECURSO") == false) {
			values.put("TIPO_RECURSO", "");
		}
		if (values.containsKey("NOMBRE_RECURSO") == false) {
			values.put("NOMBRE_RECURSO", "");
		}
		if (values.containsKey("RECURSO") == false) {
			values.put("RECURSO", "");
		}
		if (values.containsKey("FECHA_ACTUALIZACION") == false) {
			// The time is stored as the decimal text of the current epoch milliseconds, the same
			// form altaRecurso writes.
			values.put("FECHA_ACTUALIZACION", Long.toString(Calendar.getInstance().getTimeInMillis()));
		}
				
		//Insertamos el registro y nos da el registro que hemos creado
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, which the rowID > 0 test below treats as an
		// error.
		long rowID = db.insert("RECURSO", "", values);
		//Si la id del registro es mayor que 0 significa que ha ido bien
		if (rowID > 0) {
			// The returned URI carries the SQLite row id (_id), not IDRECURSO; row 7 gives
			// CONTENT_URI followed by "/7".
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return (noteUri);
		}
		
		//En caso contrario lanzamos una excepcion
		throw new SQLException("Failed to insert row into " + uri);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
	    case RECURSOS: 
			// A null where removes every row of RECURSO; observers are notified even when count is
			// 0.
			count = db.delete("RECURSO", where, whereArgs); 
			getContext().getContentResolver().notifyChange(uri, null);
		break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return (count);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		SQLiteDatabase db = baseDeDatos.getWritableDatabase();
		
		switch (sUriMatcher.match(uri)) {
		case RECURSOS:
			// As in delete, a null where updates every row, and notification happens whatever
			// count is.
			count = db.update("RECURSO", values, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default: 
			throw new IllegalArgumentException("Unknown URI " + uri);
		} 
		
		return (count);
	}

	public void upgrade(){
		SQLiteDatabase db = baseDeDatos.getWritableDatabase(); 
		// Runs the helper's onUpgrade directly with both versions 0 on a writable handle; what
		// that does to the RECURSO data is decided by BaseDatos.
		baseDeDatos.onUpgrade(db, 0, 0);
	}

	/**
	 * Inserts one row through the resolver, so the call reaches insert above; a null contenido
	 * leaves RECURSO out and insert stores "" there. No lookup for an existing IDRECURSO is made
	 * first.
	 */
	public static void altaRecurso(Context contexto, int idRecurso, 
			String tipoRecurso, String nombreRecurso, 
			byte[] contenido) {
		ContentResolver cr = contexto.getContentResolver();
		ContentValues recurso = new ContentValues();

		recurso.put("IDRECURSO", idRecurso);
		recurso.put("TIPO_RECURSO", tipoRecurso);
		recurso.put("NOMBRE_RECURSO", nombreRecurso);
		if (contenido!=null) 
			recurso.put("RECURSO", contenido);
		recurso.put("FECHA_ACTUALIZACION", Long.toString(Calendar.getInstance().getTimeInMillis()));
		cr.insert(CONTENT_URI, recurso);
		recurso.clear();
	} 

	/**
	 * Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
	 */
	public static byte[] getDataFromString(Context contexto, String imagen){
		return Base64.decode(imagen, Base64.DEFAULT);
	} 

	/**
	 * Base64.DEFAULT output is wrapped with newline characters, which decoding with the same flag
	 * accepts back.
	 */
	public static String getStringFromData(Context contexto, byte[] data){
		return Base64.encodeToString(data, Base64.DEFAULT);
	} 

	/**
	 * Resolves the name to IDRECURSO and hands over to the id overload, which does the caching and
	 * decoding; zero rows or several rows with this name give null.
	 */
	public static Bitmap getRecursoImagen(boolean borde, float angulo, Context contexto, 
			String nombreRecurso, float tamano, int orientacion) {
		ContentResolver cr = contexto.getContentResolver();
		Bitmap recursoImagen = null;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"NOMBRE_RECURSO=?", new String[]{nombreRecurso},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.getCount()==1){ 
			cursorRecurso.moveToFirst();
			int idRecurso = cursorRecurso.getInt(cursorRecurso
					.getColumnIndex("IDRECURSO")); 
			recursoImagen = getRecursoImagen(borde, angulo, contexto, idRecurso, tamano, orientacion);
		}
		if (cursorRecurso!=null) cursorRecurso.close();

		return recursoImagen;
	}
	
	/**
	 * Checks the resource cache in FragmentControlActivity first; on a miss it reads the blob,
	 * measures it, decodes a subsampled copy sized from the screen and tamano, then rotates it or
	 * caches it. Returns null when no single row has this IDRECURSO.
	 */
	public static Bitmap getRecursoImagen(boolean borde, float angulo, Context contexto, 
			int idrecurso, float tamano, int orientacion) {

		//Buscamos primero la imagen en la caché
		Bitmap recursoImagen = FragmentControlActivity.getCacheRecursos(idrecurso, tamano);

		if (recursoImagen==null) {
			ContentResolver cr = contexto.getContentResolver();

			Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
					"IDRECURSO=?", new String[]{String.valueOf(idrecurso)},
					"IDRECURSO");

			if (cursorRecurso != null && cursorRecurso.getCount()==1){ 

				cursorRecurso.moveToFirst();

				// These static fields must hold the real screen size before this runs; while they
				// are 0, escala and both target sides come out as 0.
				int screenWidth = FragmentControlActivity.anchoPantalla;
				int screenHeight = FragmentControlActivity.altoPantalla;

				byte[] bitmapdata = cursorRecurso.getBlob(
						cursorRecurso.getColumnIndex("RECURSO"));

				//Recuperamos el tamaño de la imagen
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass: inJustDecodeBounds only fills outWidth and outHeight without
				// allocating pixels, so the real size is known before a sample size is chosen.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);
				// The blob is already copied into bitmapdata, so the cursor can be closed before
				// the second decode.
				cursorRecurso.close();

				//Al ser horizontal le damos un margen para poder verlo mejor
				if (screenWidth > screenHeight) {
					// On a landscape screen tamano shrinks by 10%, so 0.5 becomes 0.45.
					tamano *= 0.9f;
				}

				// Worked example for a portrait 1080x1920 screen, tamano 0.5 and a 2000x1000
				// image. The image is wider than tall, so escala = 1080 * 0.5 / 2000 = 0.27,
				// giving a target of 540x270.
				float escala;
				//Escalamos según el lado mayor de la imagen
				if (options.outWidth > options.outHeight) {
					escala = screenWidth * tamano / options.outWidth;
				}
				else {
					// Images at least as tall as wide lose another 30% and are fitted to the
					// screen height: on a 1080x1920 portrait screen with tamano 0.5 and a
					// 1000x2000 image, tamano becomes 0.35, escala = 1920 * 0.35 / 2000 = 0.336
					// and the target is 336x672.
					tamano *= 0.7f;
					escala = screenHeight * tamano / options.outHeight;
				}

				int anchoDestino = (int) (options.outWidth * escala);
				int altoDestino = (int) (options.outHeight * escala);

				// For the 540x270 example this yields a sample size of 4, so the decode is 500x250.
				int factorEscala = calculateInSampleSize(options, anchoDestino, altoDestino);

				options.inJustDecodeBounds = false;
				options.inTempStorage = new byte[16 * 1024]; //Buffer suficientaemente grande
				// For that tall example both ratios round to 3, which BitmapFactory applies as the
				// power of two below it, 2, so the decode is 500x1000, larger than the target.
				options.inSampleSize = factorEscala;
				// Para que pueda liberar memoria si la necesita
				options.inPurgeable = true;

				// Second pass with real pixels; nothing afterwards scales to exactly anchoDestino
				// by altoDestino, so the size is only as close as the sample size allows.
				recursoImagen = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);

				if (angulo>0) {
					// Rotated results are never cached; only an angulo of 0 or less reaches the
					// cache.
					recursoImagen = rotateAndFrame(recursoImagen, angulo);
				}
				else {
					FragmentControlActivity.putCacheRecursos(idrecurso, tamano, recursoImagen);
				}

			} 
			else {
				// Zero or duplicate rows: the cursor is closed and null is returned.
				if (cursorRecurso!=null) cursorRecurso.close();
			}
		}

		return recursoImagen;
	} 

	/**
	 * Same two-pass sizing as the id overload of getRecursoImagen, but it measures and decodes a
	 * drawable from contexto's Resources and uses the separate drawable cache.
	 */
	public static Bitmap getDrawableImagen(boolean borde, float angulo, Context contexto, 
			int idDrawable, float tamano, int orientacion) {

		//Buscamos primero la imagen en la caché
		Bitmap recursoImagen = FragmentControlActivity.getCacheDrawables(idDrawable, tamano);

		if (recursoImagen==null) {
			
			int screenWidth = FragmentControlActivity.anchoPantalla;
			int screenHeight = FragmentControlActivity.altoPantalla;
			
			//Recuperamos el tamaño de la imagen
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(contexto.getResources(), 
					idDrawable, options);

			//Al ser horizontal le damos un margen para poder verlo mejor
			if (screenWidth > screenHeight) {
				tamano *= 0.9f;
			}

			float escala;
			//Escalamos según el lado mayor de la imagen
			if (options.outWidth > options.outHeight) {
				escala = screenWidth * tamano / options.outWidth;
			}
			else {
				tamano *= 0.7f;
				escala = screenHeight * tamano / options.outHeight;
			}

			int anchoDestino = (int) (options.outWidth * escala);
			int altoDestino = (int) (options.outHeight * escala);

			int factorEscala = calculateInSampleSize(options, anchoDestino, altoDestino);

			options.inJustDecodeBounds = false;
			options.inTempStorage = new byte[16 * 1024]; //Buffer suficientaemente grande
			options.inSampleSize = factorEscala;
			// Para que pueda liberar memoria si la necesita
			options.inPurgeable = true;

			recursoImagen = BitmapFactory.decodeResource(contexto.getResources(), 
					idDrawable, options);

			// As with stored images, only unrotated results are cached.
			if (angulo>0) {
				recursoImagen = rotateAndFrame(recursoImagen, angulo);
			}
			else {
				FragmentControlActivity.putCacheDrawables(idDrawable, tamano, recursoImagen);
			}
		}

		return recursoImagen;
	} 
	
	/**
	 * Returns 1 when the image fits within both requested sides; otherwise the smaller of the two
	 * rounded ratios, so the side that needs less shrinking decides. For 3000x1000 into 300x300
	 * the ratios are 10 and 3, the result is 3, and BitmapFactory applies it as 2, giving
	 * 1500x500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Calculamos el tamaño de la imagen original
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		if (height > reqHeight || width > reqWidth) {
	
			// Calculamos si el ancho y el alto superan al alto y ancho requerido
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
	
			// Elegimos el menor factor de reescalado de los dos posibes
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Draws bitmap turned by angle degrees about the centre of a new ARGB_8888 bitmap sized to the
	 * rotated rectangle, framed by a 3-pixel stroke in PHOTO_BORDER_COLOR; the source bitmap is
	 * not modified.
	 */
	public static Bitmap rotateAndFrame(Bitmap bitmap, float angle) {
		float PHOTO_BORDER_WIDTH = 3.0f;
		int PHOTO_BORDER_COLOR = 0x486DB600;
		
		Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		sStrokePaint.setStrokeWidth(PHOTO_BORDER_WIDTH);
		sStrokePaint.setStyle(Paint.Style.STROKE);
		sStrokePaint.setColor(PHOTO_BORDER_COLOR);

		double rad = Math.toRadians(angle);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		double cosine = Math.abs(Math.cos(rad));
		double sine = Math.abs(Math.sin(rad));
		// Each side is padded by one pixel per edge before the box is computed, so a 100x50 bitmap
		// is measured as 102x52.
		w += 2; h += 2;
		// Tamaño del rectángulo que contiene la imagen girada
		int width = (int) (h * sine + w * cosine);
		int height = (int) (w * sine + h * cosine);
		// Offsets that centre the unrotated bitmap in the box.
		float x = (width - bitmap.getWidth()) / 2.0f;
		float y = (height - bitmap.getHeight()) / 2.0f;

		imagenGirada = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(imagenGirada);
		// The rotation must be set before drawing so that both the bitmap and the frame rectangle
		// are drawn turned.
		canvas.rotate(angle, width / 2.0f, height / 2.0f);
		canvas.drawBitmap(bitmap, x, y, sPaint);
		canvas.drawRect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight(), sStrokePaint);

		return imagenGirada;
	}

	/**
	 * Returns the RECURSO blob as a String only when exactly one row has this IDRECURSO and its
	 * TIPO_RECURSO equals tipo_recurso[2] ignoring case; otherwise null. The bytes are decoded
	 * with the platform default charset.
	 */
	public static String getRecursoUrl(Context contexto, int idrecurso) {
		ContentResolver cr = contexto.getContentResolver();
		byte[] datos = null;
		String url = null;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"IDRECURSO=?", new String[]{String.valueOf(idrecurso)},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.getCount()==1){ 
			cursorRecurso.moveToFirst();
			if(cursorRecurso.getString(cursorRecurso
					.getColumnIndex("TIPO_RECURSO"))
					.equalsIgnoreCase(contexto.getResources()
							.getStringArray(R.array.tipo_recurso)[2])){
				cursorRecurso.moveToFirst();
				datos = cursorRecurso.getBlob(cursorRecurso
						.getColumnIndex("RECURSO"));
				url = new String(datos);
			}
		} 
		if (cursorRecurso!=null) cursorRecurso.close();

		return url;
	} 
	
	/**
	 * Returns the raw RECURSO blob only when exactly one row has this IDRECURSO and its
	 * TIPO_RECURSO equals tipo_recurso[1] ignoring case; otherwise null.
	 */
	public static byte[] getRecursoPdf(Context contexto, int idrecurso) {
		ContentResolver cr = contexto.getContentResolver();
		byte[] documento = null;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"IDRECURSO=?", new String[]{String.valueOf(idrecurso)},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.getCount()==1){ 
			cursorRecurso.moveToFirst();
			if(cursorRecurso.getString(cursorRecurso
					.getColumnIndex("TIPO_RECURSO"))
					.equalsIgnoreCase(contexto.getResources()
							.getStringArray(R.array.tipo_recurso)[1])){
				cursorRecurso.moveToFirst();
				documento = cursorRecurso.getBlob(cursorRecurso
						.getColumnIndex("RECURSO"));
			}
		} 
		if (cursorRecurso!=null) cursorRecurso.close();

		return documento;
	} 
	
	/**
	 * Reads a raw resource fully into memory; ids of 0 or below return null without touching
	 * Resources, and an IOException is printed and also yields null. An unknown id makes
	 * openRawResource throw Resources.NotFoundException, which is not an IOException and so leaves
	 * this method.
	 */
	public static byte[] getFicheroPDF(Context contexto, int idFicheroPDF) {
		byte[] file = null;
		try {
			if (idFicheroPDF > 0) {
				InputStream inputstream = contexto.getResources().openRawResource(idFicheroPDF);
				// The finally is needed because readBytes never closes the stream it reads.
				try { file = readBytes(inputstream); }
				finally { inputstream.close(); }
			} 
		} catch (IOException e) {	e.printStackTrace(); }

		return file;
	}
	
	/**
	 * The caller keeps ownership of inputStream and must close it; the whole content is held in
	 * memory.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		// read returns -1 only at end of stream; a count of 0 simply loops again.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len); }
		return byteBuffer.toByteArray();
	}

	/**
	 * Decodes the drawable gResId, makes a mutable copy and draws gText centred in the
	 * R.color.negro colour with Typeface.DEFAULT_BOLD at tamanoFuente times screen density, so 14
	 * at density 2.0 gives a 28-pixel text size.
	 */
	public static Bitmap drawTextToBitmap(Context contexto, int gResId, String gText, 
			Typeface fuente, int tamanoFuente, boolean sombra) {
		Resources resources = contexto.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap =	BitmapFactory.decodeResource(resources, gResId);
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if(bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888; }
		// resource bitmaps are imutable, 
		// so we need to convert it to mutable one
		try {
		// If the copy runs out of memory, the catch leaves bitmap as the original immutable
		// decode, which is returned without text.
		bitmap = bitmap.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(bitmap);
		// new antialised Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// text color
		paint.setColor(contexto.getResources().getColor(R.color.negro));
		// text size in pixels
		paint.setTextSize((int) (tamanoFuente * scale));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// text shadow
		if (sombra)
			paint.setShadowLayer(1f, 2f, 2f, Color.GRAY);
		// draw text to the Canvas center
		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		// For a 200x100 bitmap and 80x20 text bounds, x = 60 and y = 60; drawText treats y as the
		// baseline, so adding the text height centres the glyphs vertically.
		int x = (bitmap.getWidth() - bounds.width())/2;
		int y = (bitmap.getHeight() + bounds.height())/2;

		canvas.drawText(gText, x, y, paint);
		}
		catch (OutOfMemoryError e) {
			Log.e("drawTextToBitmap", e.toString());
		}
		return bitmap;
		}

	/**
	 * Bitmaps with alpha become PNG to keep transparency, others JPEG at CALIDAD_IMAGEN; the bytes
	 * suit altaRecurso's contenido.
	 */
	public static byte[] getBitmapData(Context contexto, Bitmap bmp){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		//Si tiene el canal alfa lo guardamos con tranparencia
		if (bmp.hasAlpha())
			bmp.compress(Bitmap.CompressFormat.PNG, CALIDAD_IMAGEN, stream);
		else
			bmp.compress(Bitmap.CompressFormat.JPEG, CALIDAD_IMAGEN, stream);
		return stream.toByteArray();
	} 

	/**
	 * Returns the FECHA_ACTUALIZACION text of the first row with this IDRECURSO, or null when
	 * there is none, so null also means the resource is not stored.
	 */
	public static String existeRecurso(Context contexto, int idRecurso) {
		ContentResolver cr = contexto.getContentResolver();
		String actualizacion = null;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"IDRECURSO=?", new String[]{String.valueOf(idRecurso)},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.getCount()>0) {
			cursorRecurso.moveToFirst();
			actualizacion = cursorRecurso.getString(cursorRecurso
					.getColumnIndex("FECHA_ACTUALIZACION")); 
			cursorRecurso.close();
		}
		else {
			//Cerrar el cursor
			if (cursorRecurso!=null) cursorRecurso.close();
		}

		return actualizacion;
	}

	/**
	 * Compares the stored type, ignoring case, with tipo_recurso entries 0, 3, 1 and 2 in that
	 * order and returns the matching constant; -1 when no row exists or the string matches none of
	 * them.
	 */
	public static int getTipoRecurso(Context contexto, int idRecurso) {
		ContentResolver cr = contexto.getContentResolver();
		int resultado = -1;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"IDRECURSO=?", new String[]{String.valueOf(idRecurso)},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.getCount()>0) {
			cursorRecurso.moveToFirst();
			String tipoRecurso = cursorRecurso.getString(cursorRecurso
					.getColumnIndex("TIPO_RECURSO"));
			if (tipoRecurso.equalsIgnoreCase(
					contexto.getResources().getStringArray(R.array.tipo_recurso)[0]))
				resultado = RECURSO_IMAGEN;
			else
				if (tipoRecurso.equalsIgnoreCase(
						contexto.getResources().getStringArray(R.array.tipo_recurso)[3]))
					resultado = ICONO;
				else	
					if (tipoRecurso.equalsIgnoreCase(
							contexto.getResources().getStringArray(R.array.tipo_recurso)[1]))
						resultado = DOCUMENTO;
					else
						if (tipoRecurso.equalsIgnoreCase(
								contexto.getResources().getStringArray(R.array.tipo_recurso)[2]))
							resultado = ENLACE_WEB;
		}
		
		if (cursorRecurso!=null) cursorRecurso.close();

		return resultado;
	}
	
	/**
	 * Returns the raw TIPO_RECURSO of the first matching row, or null when there is none.
	 */
	public static String getTipoRecursoString(Context contexto, int idRecurso) {
		ContentResolver cr = contexto.getContentResolver();
		String resultado = null;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"IDRECURSO=?", new String[]{String.valueOf(idRecurso)},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.getCount()>0) {
			cursorRecurso.moveToFirst();
			resultado = cursorRecurso.getString(cursorRecurso
					.getColumnIndex("TIPO_RECURSO"));
		}
		
		if (cursorRecurso!=null) cursorRecurso.close();

		return resultado;
	}
	
	public static String getNombreRecurso(Context contexto, int idRecurso) {
		ContentResolver cr = contexto.getContentResolver();
		String resultado = null;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"IDRECURSO=?", new String[]{String.valueOf(idRecurso)},
				"IDRECURSO");

		// moveToFirst is false on an empty cursor, which leaves resultado null.
		if (cursorRecurso != null && cursorRecurso.moveToFirst()) {
			resultado = cursorRecurso.getString(cursorRecurso
					.getColumnIndex("NOMBRE_RECURSO"));
		}
		
		if (cursorRecurso!=null) cursorRecurso.close();

		return resultado;
	}

	/**
	 * Scans every noticia row and keeps the resource, returning false, when any of RECURSO1 to
	 * RECURSO5 equals idRecurso; otherwise deletes all RECURSO rows with this IDRECURSO and
	 * returns true, even when none existed.
	 */
	public static boolean eliminarRecursoSinUso(Context contexto, int idRecurso) {
		ContentResolver cr = contexto.getContentResolver();
		Cursor cursorNoticia = cr.query(LocalProviderNoticia.CONTENT_URI, 
				LocalProviderNoticia.PROJECTION_NOTICIA, 
				null, null, "IDNOTICIA");

		if (cursorNoticia != null && cursorNoticia.getCount()>0) {	
			cursorNoticia.moveToFirst();
			for (int i=0 ;i< cursorNoticia.getCount(); i++) { 
				if (idRecurso == cursorNoticia.getInt(cursorNoticia
								.getColumnIndex("RECURSO1")) ||
					idRecurso == cursorNoticia.getInt(cursorNoticia
										.getColumnIndex("RECURSO2")) ||						
					idRecurso == cursorNoticia.getInt(cursorNoticia
										.getColumnIndex("RECURSO3")) ||						
					idRecurso == cursorNoticia.getInt(cursorNoticia
										.getColumnIndex("RECURSO4")) || 
					idRecurso == cursorNoticia.getInt(cursorNoticia
										.getColumnIndex("RECURSO5"))) {
					// The early return skips the close below, so the cursor is closed here.
					cursorNoticia.close();
					return false;
				}
				
				cursorNoticia.moveToNext();
			}
		} 

		if (cursorNoticia!=null) cursorNoticia.close();
		
		//Si no existe en ninguna noticia lo borramos
        cr.delete(CONTENT_URI, "IDRECURSO=?", 
        		new String[]{String.valueOf(idRecurso)});
        
		return true;
	}

	/**
	 * Downloads an image from url on the calling thread and writes it as JPEG quality 100 to
	 * QRDeviceID.jpg in the external cache directory, replacing any earlier file. Every exception
	 * is swallowed, so a network error, a call on the Android main thread
	 * (NetworkOnMainThreadException) or a null bitmap from decodeStream ends silently without a
	 * new file.
	 */
	public static void generarCodigoQR(Context contexto, String url){
		try {
			URL url_value = new URL(url); 
			InputStream entrada = url_value.openConnection().getInputStream();
			Bitmap codigoQR = BitmapFactory.decodeStream(entrada);
			entrada.close();

			// Guardamos el código QR en un fichero
			String path = contexto.getExternalCacheDir().toString();
			OutputStream fOut = null;
			File file = new File(path, "QRDeviceID.jpg");
	        fOut = new FileOutputStream(file);
	        try {
	        codigoQR.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
	        } finally { fOut.close(); }
			}catch (Exception e) {
			}  
	}
 
	/**
	 * Only builds the path; creating a File does not check that it exists, so callers must test
	 * exists() themselves.
	 */
	public static File existeCodigoQR(Context contexto){
		File imgFile = null;
		try {
			imgFile = new File(contexto.getExternalCacheDir() + "/QRDeviceID.jpg");
			} catch (Exception e) {	}

		return imgFile;
		}
 
	/**
	 * True only when a row with this IDRECURSO exists and its RECURSO blob is longer than 100
	 * bytes; the empty default stored when altaRecurso gets a null contenido gives false.
	 */
	public static boolean tieneContenido(Context contexto, int idRecurso){
		ContentResolver cr = contexto.getContentResolver();

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"IDRECURSO=?", new String[]{String.valueOf(idRecurso)},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.getCount()>=1){ 
			cursorRecurso.moveToFirst();

			byte[] bitmapdata = cursorRecurso.getBlob(cursorRecurso
					.getColumnIndex("RECURSO"));

			if (bitmapdata!=null && bitmapdata.length>100) {
				cursorRecurso.close();
				return true;
			}
			else {
				if (cursorRecurso!=null) cursorRecurso.close();
				return false;
			}
		} 

		//Cerrar el cursor
		if (cursorRecurso!=null) cursorRecurso.close();

		return false;
	}
	
	/**
	 * Rows are sorted by IDRECURSO ascending, so with duplicate names the smallest id wins; -1
	 * when no row has this name.
	 */
	public static int getIdRecurso(Context contexto, String nombreRecurso) {
		ContentResolver cr = contexto.getContentResolver();
		int resultado = -1;

		Cursor cursorRecurso = cr.query(CONTENT_URI, PROJECTION_RECURSO, 
				"NOMBRE_RECURSO=?", new String[]{nombreRecurso},
				"IDRECURSO");

		if (cursorRecurso != null && cursorRecurso.moveToFirst()) {
			resultado = cursorRecurso.getInt(cursorRecurso
					.getColumnIndex("IDRECURSO"));
		}
		
		if (cursorRecurso!=null) cursorRecurso.close();

		return resultado;
	}
}
