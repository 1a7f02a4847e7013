/*
 * Shows a notice whose message is parsed as HTML, under the app name as title, in a dialog that
 * back and outside touches do not close. When a preference key is given, a checkbox stores its
 * state under that key in a private preferences file. Pressing accept plays an animation,
 * dismisses, and calls confirmar on the listener set through setDialogResult. That listener is
 * read only at click time, so it may be set after construction.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syvivia.Html;

public class DialogoAviso extends Dialog {
	private Context contexto;
	private int colorFondo;
	private int colorTitulo;
	private int colorLetra;
	private SharedPreferences preferencias;

	/**
	 * Passing a null key hides the checkbox panel and its separator.
	 */
	public DialogoAviso(Context context, String textoMensaje) {
		this(context, textoMensaje, null);
	}

	/**
	 * noPresentarPantalla is the preference key written by the checkbox; null means no checkbox.
	 */
	public DialogoAviso(Context context, String textoMensaje,
			final String noPresentarPantalla) {
		super(context, R.style.estilo_dialogo_flotante);

		setContentView(R.layout.dialogo_aviso);
		// Objeto que contiene las diferentes opciones de aspecto de las
		// pantallas
		AspectoPantalla aspecto = new AspectoPantalla();
		contexto = context;
		colorLetra = aspecto.apartado_color_fuente;
		colorFondo = aspecto.apartado_fondo_titulo;
		colorTitulo = aspecto.apartado_fondo_titulo;
		// Private preferences file where the checkbox state is written.
		preferencias = contexto.getSharedPreferences(
				"Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);

		LinearLayout fondo = (LinearLayout) findViewById(R.id.fondo);
		fondo.setBackgroundDrawable(AspectoPantalla.getShape(colorTitulo,
				Color.LTGRAY, 0, 0, 0));
		ImageView logotipo = (ImageView) findViewById(R.id.logotipo);
		logotipo.setImageResource(R.drawable.fondo_boton_mapa);
		TextView titulo = (TextView) findViewById(R.id.titulo);
		titulo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		titulo.setTextColor(colorLetra);
		titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22
				* FragmentControlActivity.factorEscaladoFuente);
		titulo.setText(contexto.getText(R.string.app_name));

		TextoAvisoView etiquetaAviso = (TextoAvisoView) findViewById(R.id.etiquetaAviso);
		etiquetaAviso.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		etiquetaAviso.setTextColor(colorLetra);
		etiquetaAviso.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20
				* FragmentControlActivity.factorEscaladoFuente);
		etiquetaAviso.setMovementMethod(new ScrollingMovementMethod());
		// Set last, LinkMovementMethod replaces the scrolling method and lets links in the HTML
		// message respond to taps.
		etiquetaAviso.setMovementMethod(LinkMovementMethod.getInstance());
		etiquetaAviso.setScrollbarFadingEnabled(false);
		etiquetaAviso.setText(Html.fromHtml(textoMensaje));
		LinearLayout panelNoPresentar = (LinearLayout) findViewById(R.id.panelNoPresentar);
		View separador = findViewById(R.id.separador);
		if (noPresentarPantalla != null) {
			panelNoPresentar.setVisibility(View.VISIBLE);
			separador.setVisibility(View.VISIBLE);

			TextView etiquetaNoPresentar = (TextView) findViewById(R.id.etiquetaNoPresentar);
			etiquetaNoPresentar.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			etiquetaNoPresentar.setTextColor(colorLetra);
			etiquetaNoPresentar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18
					* FragmentControlActivity.factorEscaladoFuente);
			etiquetaNoPresentar.setText(contexto
					.getText(R.string.etiquetaNoPresentar));

			CheckBox noVolverAPresentar = (CheckBox) findViewById(R.id.noVolverAPresentar);
			noVolverAPresentar
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// actualización del estado del check en
							// preferencias
							SharedPreferences.Editor editor = preferencias
									.edit();
							// Each toggle writes the current state, so unchecking again stores
							// false; commit writes synchronously before returning.
							editor.putBoolean(noPresentarPantalla, isChecked);
							editor.commit();
						}
					});
		} else {
			panelNoPresentar.setVisibility(View.GONE);
			separador.setVisibility(View.GONE);
		}

		Button botonAceptar = (Button) findViewById(R.id.botonAceptar);
		// The null check lets the layout omit the button.
		if (botonAceptar != null) {
			botonAceptar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24
					* FragmentControlActivity.factorEscaladoFuente);
			botonAceptar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			botonAceptar.setVisibility(View.VISIBLE);
			botonAceptar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					view.startAnimation(AnimationUtils.loadAnimation(
							view.getContext(), R.anim.magnify));
					// Dismisses before the callback. The click listener is removed only after a
					// callback ran, so without a registered listener the button stays active.
					dismiss();
					if (mDialogResult != null) {
						mDialogResult.confirmar();
						botonAceptar.setOnClickListener(null);
					}
				}
			});
		}

		// Back and touches outside do not close the dialog; it closes through the accept button or
		// a direct dismiss.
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
	 * Read inside the click handler, so its value at tap time is the one used.
	 */
	private OnMyDialogResult mDialogResult;

	/**
	 * TextView subclass with the constructor used by layout inflation; its touch handling passes
	 * straight to TextView.
	 */
	public static class TextoAvisoView extends TextView {

		public TextoAvisoView(Context p_context, AttributeSet p_attrs) {
			super(p_context, p_attrs);
		}

		@Override
		public boolean onTouchEvent(MotionEvent p_event) {

			return super.onTouchEvent(p_event);
		}

	}
}
