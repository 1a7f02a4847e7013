package com.cyrovia.finderapps;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class LocalProviderTopApp extends ContentProvider {
  // localProviderTopApp es el authority que necesito registrar en el AndroidManifest
  public static final Uri CONTENT_URI = Uri.parse("content://com.cyrovia.finderapps.localprovider.topapp/LocalProviderTopApp");
  public static final String[] PROJECTION_TOP_APP = 
      { "_id",
        "IDTOPAPPS",
        "IDAPP",
        "PAQUETE_APP",
        "NOMBRE_APP",
        "CATEGORIA",
        "FECHA_INSTALACION",
        "NUMERO",
        "COEFICIENTE",
        "IDICONO" };

  // Utilizamos el UriMatcher para crear un diccionario de identificadores de Uri. Esto nos ayuda a ver pronto que tipo
  // de acción nos esta pidiendo la Uri.
  private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  
  // Identifican que tipo de acción es pedida.
  private static final int TOPAPP = 1;
  
  private BaseDatos baseDeDatos;

  
  // El content URI identifica de manera única nuestro provider, y el authority tiene que ser el mismo que
  // el AndroidManifest.XML
  static {
    // This authority must match the one declared for this provider in the manifest, or sUriMatcher
    // rejects every URI.
    sUriMatcher.addURI("com.cyrovia.finderapps.localprovider.topapp","LocalProviderTopApp", TOPAPP);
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
      
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    
      // The URI is not matched here, so any path under the authority reads the whole TOPAPP table.
      SQLiteQueryBuilder consulta = new SQLiteQueryBuilder();
      consulta.setTables("TOPAPP");
    
      SQLiteDatabase db = baseDeDatos.getReadableDatabase();
    
      Cursor c = consulta.query(db,
                              projection,
                              selection,
                              selectionArgs,
                              null,
                              null,
                              sortOrder);
 
      // Esto es bueno para que la Uri sea informada si sus datos han cambiado.
      c.setNotificationUri(getContext().getContentResolver(), uri);
    
      return c;
  }


  // Inserta la fila en la base de datos. Solo permite actualizar datos una fila a la vez.
  @Override
  public Uri insert(Uri uri,
                                 ContentValues initialValues){
    ContentValues values;
    
    if (sUriMatcher.match(uri) != TOPAPP) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    } 
  
    if (initialValues != null) {
      // Copies the caller's values so the defaults below never modify the caller's object.
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }
       
    //Si nos faltan valores en su ContentValues los asume con valores por defecto
    if (values.containsKey("IDTOPAPPS") == false) {
      values.put("IDTOPAPPS", 0);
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

    if (values.containsKey("NUMERO") == false) {
      values.put("NUMERO", 0);
    }

    if (values.containsKey("IDICONO") == false) {
      values.put("IDICONO", 0);
    }

    if (values.containsKey("COEFICIENTE") == false) {
      // Float literal, so the stored default has the same type as the coefficient that altaTopApp
      // passes.
      values.put("COEFICIENTE", 0.0F);
    }

    // Es necesario hacer referencia al servicio de base de datos. ¿Puedo optimizarlo para que no 
    // lo abra y cierre en cada consulta?
    SQLiteDatabase db = baseDeDatos.getWritableDatabase();
 
    // SQLiteDatabase.insert returns -1 on failure, so any failure reaches the SQLException below.
    long rowId = db.insert("TOPAPP", "", values);
 
    //  Si la inserción sucede, entonces llenamos el content URI.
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
      
        case TOPAPP:
          int count = db.delete("TOPAPP", where, whereArgs);
          // Notifies even when no row was deleted.
          getContext().getContentResolver().notifyChange(uri, null);
          return count;

        default:
          throw new IllegalArgumentException("Unknown URI " + uri);
    }
  
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
          SQLiteDatabase db = baseDeDatos.getWritableDatabase();
      
          switch (sUriMatcher.match(uri)) {
          
               case TOPAPP:
                    int count = db.update("TOPAPP", values, where, whereArgs);
                    // Notifies even when no row changed.
                    getContext().getContentResolver().notifyChange(uri, null);
                    return count;
              
              default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
          }
          
  }
  
  public void upgrade() {
    SQLiteDatabase db = baseDeDatos.getWritableDatabase();
    baseDeDatos.onUpgrade(db, 0, 0);
  }

  // Static methods
  public static int altaTopApp(Context contexto, int idTopApps, String packageName, String label, String categoria, float coeficiente, int idIcono, int numero) {
  	String fechaInstalacion = "";
  	PackageManager packageManager = contexto.getPackageManager();
  	
  	try {
		// firstInstallTime is in milliseconds. If the package is not installed, FECHA_INSTALACION
		// is stored as "".
		PackageInfo pi =  packageManager.getPackageInfo(packageName, 0);
		fechaInstalacion = String.valueOf(pi.firstInstallTime);
	} catch (PackageManager.NameNotFoundException e) {
	}
  	
	ContentResolver cr = contexto.getContentResolver();
	ContentValues topApp = new ContentValues();
	topApp.put("IDTOPAPPS",          idTopApps);
	topApp.put("PAQUETE_APP",        packageName);
	topApp.put("NOMBRE_APP",         label);
	topApp.put("CATEGORIA",          categoria);
	topApp.put("FECHA_INSTALACION",  fechaInstalacion);
	topApp.put("NUMERO",             numero);
	topApp.put("IDICONO",            idIcono);
	topApp.put("COEFICIENTE",        coeficiente);
	Uri uriTopApp = cr.insert(CONTENT_URI, topApp);
	topApp.clear();

	// The last path segment is the SQLite row id. A row id above Integer.MAX_VALUE makes
	// Integer.valueOf throw NumberFormatException.
	return Integer.valueOf(uriTopApp.getLastPathSegment());
  }

	public static int actualizarNombre(Context contexto, String packageName, String label) {
		ContentResolver cr;
		ContentValues topApp;
		
		int registros = 0;

		cr =  contexto.getContentResolver();
		topApp = new ContentValues();
		topApp.put("NOMBRE_APP", label);
	  	// Renames every row with this package and returns the number of rows changed.
	  	registros = cr.update(
				CONTENT_URI, 
			  	topApp, 
			  	"PAQUETE_APP=?",
			  	new String[]{packageName});
		return registros;
	}

  public static String getNombre(Context contexto, String packageName) {
  	ContentResolver cr;
	Cursor cursorLocalProviderTopApp;
	String resultado = "";
	
	cr =  contexto.getContentResolver();
	cursorLocalProviderTopApp = cr.query(
			CONTENT_URI, 
			PROJECTION_TOP_APP, 
			"PAQUETE_APP=? AND length(NOMBRE_APP) > 1",
			new String[] {packageName},
			"IDAPP");
	if (cursorLocalProviderTopApp != null && cursorLocalProviderTopApp.moveToFirst()) {
		resultado = cursorLocalProviderTopApp.getString(cursorLocalProviderTopApp.getColumnIndex("NOMBRE_APP"));
	}
	if (cursorLocalProviderTopApp != null) cursorLocalProviderTopApp.close();
	return resultado;
  }
  
  /**
   * 
   * @param contexto
   * @return El número de registros borrados.
   */
  public static int eliminarTodo(Context contexto) {
	  ContentResolver cr = contexto.getContentResolver();
	  // A null where clause removes every row in TOPAPP.
	  return cr.delete(
			  CONTENT_URI, 
			  null, 
			  null);
  }

}
