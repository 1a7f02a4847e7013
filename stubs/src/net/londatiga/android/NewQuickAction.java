/*
 * Sustituto (stand-in) de net.londatiga.android.NewQuickAction, librería externa que ningún
 * repositorio sirve. Escrito a partir de las llamadas de la app: la misma ventana que
 * QuickAction, usada para los globos de ayuda (cada elemento muestra su texto). El entero del
 * constructor se toma como orientación del LinearLayout (0 = horizontal).
 */
package net.londatiga.android;

import android.content.Context;

public class NewQuickAction extends QuickAction {

	public NewQuickAction(Context contexto, int orientacion) {
		super(contexto, orientacion);
	}
}
