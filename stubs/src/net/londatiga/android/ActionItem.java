/*
 * Sustituto (stand-in) de net.londatiga.android.ActionItem, librería externa que ningún
 * repositorio sirve. Escrito a partir de las llamadas de la app: un elemento de QuickAction
 * con id, título e icono (el icono puede ser null).
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	final int idAccion;
	final String titulo;
	final Drawable icono;

	public ActionItem(int idAccion, String titulo, Drawable icono) {
		this.idAccion = idAccion;
		this.titulo = titulo;
		this.icono = icono;
	}
}
