/*
 * Loads one news row, found by its id, from the local content provider into the public fields of a
 * serializable object. The constructor queries with IDNOTICIA as the only filter, copies the first
 * matching row's columns, then closes the cursor. When the query returns null or no row, idNoticia
 * becomes -1 and every other field keeps its Java default, 0 or null.
 */
package com.cyrovia.finderapps;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Novedad implements Serializable{
	private static final long serialVersionUID = 1L;
	public int idNoticia,estado,recurso1, recurso2, recurso3,recurso4, recurso5;
	public String titulo,fechaAlta,fechaFin, fechaActualizacion, descripcion1, descripcion2,descripcion3, descripcion4;
	
	
	public Novedad(Context contexto,int idNoticia) {
		ContentResolver cr = contexto.getContentResolver();
		Cursor cursorNoticia = cr.query(LocalProviderNoticia.CONTENT_URI, 
				LocalProviderNoticia.PROJECTION_NOTICIA,
				"IDNOTICIA=?",  // where
				new String[] { String.valueOf(idNoticia) },  // Argumento del where
				"IDNOTICIA");
		// moveToFirst fails on an empty result, so the cursor is read only when a row exists, and
		// only its first row is copied.
		if(cursorNoticia!=null && cursorNoticia.moveToFirst()) {
			this.idNoticia = cursorNoticia.getInt(cursorNoticia.getColumnIndex("IDNOTICIA"));
			this.titulo = cursorNoticia.getString(cursorNoticia.getColumnIndex("TITULO_NOTICIA"));
			this.descripcion1 = cursorNoticia.getString(cursorNoticia.getColumnIndex("DESCRIPCION1_NOTICIA"));
			this.descripcion2 = cursorNoticia.getString(cursorNoticia.getColumnIndex("DESCRIPCION2_NOTICIA"));
			this.descripcion3 = cursorNoticia.getString(cursorNoticia.getColumnIndex("DESCRIPCION3_NOTICIA"));
			this.descripcion4 = cursorNoticia.getString(cursorNoticia.getColumnIndex("DESCRIPCION4_NOTICIA"));			
			this.recurso1 = cursorNoticia.getInt(cursorNoticia.getColumnIndex("RECURSO1"));
			this.recurso2 = cursorNoticia.getInt(cursorNoticia.getColumnIndex("RECURSO2"));
			this.recurso3 = cursorNoticia.getInt(cursorNoticia.getColumnIndex("RECURSO3"));
			this.recurso4 = cursorNoticia.getInt(cursorNoticia.getColumnIndex("RECURSO4"));
			this.recurso5 = cursorNoticia.getInt(cursorNoticia.getColumnIndex("RECURSO5"));
			this.fechaAlta = cursorNoticia.getString(cursorNoticia.getColumnIndex("FECHA_ALTA"));
			this.fechaActualizacion = cursorNoticia.getString(cursorNoticia.getColumnIndex("FECHA_ACTUALIZACION"));
			this.fechaFin = cursorNoticia.getString(cursorNoticia.getColumnIndex("FECHA_FIN"));
			this.estado = cursorNoticia.getInt(cursorNoticia.getColumnIndex("ESTADO_NOTICIA"));
		}
		else {
			// -1 marks a missing item, so callers can tell it apart from a loaded one.
			this.idNoticia = -1;
		}
		// The close runs after both branches, so the cursor is released whether or not a row was
		// found.
		if(cursorNoticia!=null) {
			cursorNoticia.close();
		}
	}
}
