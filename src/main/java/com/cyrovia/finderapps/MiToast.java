/*
 * Toast that shows a text in a custom inflated layout, centred vertically, for the short duration.
 */
package com.cyrovia.finderapps;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class MiToast extends Toast {

	public MiToast(Context contexto, String texto) {
		super(contexto);
	     // The context must be an Activity; any other Context fails this cast with
	     // ClassCastException.
	     LayoutInflater inflater = ((Activity)contexto).getLayoutInflater();
	     View layout = inflater.inflate(R.layout.mitoast, (ViewGroup)((Activity)contexto).findViewById(R.id.toast_layout_root));
	     TextView text = (TextView) layout.findViewById(R.id.text);
	     // Base size of 20 sp scaled by the shared factor; for example, a factor of 1.5 gives 30.
	     float tamanoLetraTitulo = 20.0F * FragmentControlActivity.factorEscaladoFuente;
	     text.setTextSize(tamanoLetraTitulo);
	     text.setText(texto);
	     setView(layout);
	     setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	     setDuration(Toast.LENGTH_SHORT);
	}

	public MiToast(Context contexto, CharSequence texto) {
		this(contexto, texto.toString());
	}

}
