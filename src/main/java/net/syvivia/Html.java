/*
 * Passes the source straight to the platform's one-argument android.text.Html.fromHtml, with no
 * flags or image getter.
 */
package net.syvivia;

import android.text.Spanned;

/**
 * Convierte un texto HTML en un Spanned listo para mostrar en un TextView.
 */
public class Html {

	public static Spanned fromHtml(String source) {
		return android.text.Html.fromHtml(source);
	}
}
