/*
 * Sustituto (stand-in) de net.londatiga.android.NewActionItem, librería externa que ningún
 * repositorio sirve. Escrito a partir de las llamadas de la app: elemento de NewQuickAction
 * (id, texto de la ayuda, icono o null).
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class NewActionItem extends ActionItem {

	public NewActionItem(int idAccion, String titulo, Drawable icono) {
		super(idAccion, titulo, icono);
	}
}
