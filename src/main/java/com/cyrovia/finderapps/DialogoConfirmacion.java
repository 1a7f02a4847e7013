/*
 * Asks for confirmation of an HTML-formatted message in a dialog that back and outside touches
 * cannot close. The confirm button calls confirmar on the listener from setDialogResult and then
 * dismisses. The cancel button only dismisses, so no callback signals a cancellation.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syvivia.Html;

public class DialogoConfirmacion extends Dialog {
	/**
	 * Static, so it holds the context passed to the most recently constructed dialog, shared by
	 * every instance.
	 */
	private static Context contexto;
	private int colorFondo;
	private int colorTitulo;
	private int colorLetra;

	public DialogoConfirmacion(Context context, String textoMensaje) {
		super(context, R.style.estilo_dialogo_flotante);
		setContentView(R.layout.dialogo_confirmacion);

		contexto = context;

		AspectoPantalla aspecto = new AspectoPantalla();
		contexto = context;
		colorLetra = aspecto.apartado_color_fuente;
		colorFondo = aspecto.apartado_fondo_titulo;
		colorTitulo = aspecto.apartado_fondo_titulo;

		LinearLayout fondo = (LinearLayout) findViewById(R.id.fondo);
		fondo.setBackgroundDrawable(AspectoPantalla.getShape(colorTitulo,
				Color.LTGRAY, 0, 0, 0));
		TextView etiquetaConfirmacion = (TextView) findViewById(R.id.etiquetaConfirmacion);
		etiquetaConfirmacion.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		etiquetaConfirmacion.setTextColor(colorLetra);
		etiquetaConfirmacion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20
				* FragmentControlActivity.factorEscaladoFuente);
		etiquetaConfirmacion
				.setText(Html.fromHtml(textoMensaje));

		Button botonConfirmar = (Button) findViewById(R.id.botonConfirmar);
		if (botonConfirmar != null) {
			botonConfirmar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24
					* FragmentControlActivity.factorEscaladoFuente);
			botonConfirmar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			botonConfirmar.setVisibility(View.VISIBLE);
			botonConfirmar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					view.startAnimation(AnimationUtils.loadAnimation(
							view.getContext(), R.anim.magnify));
					// Here the callback runs before dismiss, unlike in DialogoAviso. The listener
					// is cleared only when a callback ran, so each confirmation fires at most once
					// per button.
					if (mDialogResult != null) {
						mDialogResult.confirmar();
						botonConfirmar.setOnClickListener(null);
					}
					dismiss();
				}
			});
		}
		// Cancel closes without any callback, so callers learn of a cancel only by not receiving
		// confirmar.
		Button botonCancelar = (Button) findViewById(R.id.botonCancelar);
		if (botonCancelar != null) {
			// Drawn at 20 dip, smaller than the 24 dip confirm button; both are scaled by the app
			// font factor.
			botonCancelar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20
					* FragmentControlActivity.factorEscaladoFuente);
			botonCancelar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			botonCancelar.setVisibility(View.VISIBLE);
			botonCancelar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					view.startAnimation(AnimationUtils.loadAnimation(
							view.getContext(), R.anim.magnify));
					dismiss();
				}
			});
		}
		this.setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public interface OnMyDialogResult {
		void confirmar();
	}

	public void setDialogResult(OnMyDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	/**
	 * Read at click time, so setDialogResult may be called any time before the tap.
	 */
	private OnMyDialogResult mDialogResult;
}
