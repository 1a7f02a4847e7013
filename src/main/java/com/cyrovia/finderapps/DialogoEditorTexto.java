/*
 * Lets the user edit text in a RichTextEditor prefilled with the given message, under the given
 * title. Accept plays an animation, dismisses, and hands the editor's current text to
 * confirmar(String) on the listener from setDialogResult. Cancel dismisses without a callback, and
 * back and outside touches do not close the dialog.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syvivia.RichTextEditor;

public class DialogoEditorTexto extends Dialog {
	private static Context contexto;
	private int colorFondo;
	private int colorTitulo;
	private int colorLetra;
	/**
	 * Set through setDialogResult and read at click time; while null, accept just closes the
	 * dialog.
	 */
	private OnMyDialogResult mDialogResult;

	public interface OnMyDialogResult {
		void confirmar(String texto);
	}

	public DialogoEditorTexto(Context context, String titulo,
			String textoMensaje) {
		super(context, R.style.estilo_dialogo_flotante);
		setContentView(R.layout.pantalla_editor);

		AspectoPantalla aspecto = new AspectoPantalla();
		contexto = context;
		colorLetra = aspecto.apartado_color_fuente;
		colorFondo = aspecto.apartado_fondo_titulo;
		colorTitulo = aspecto.apartado_fondo_titulo;

		LinearLayout fondo = (LinearLayout) findViewById(R.id.fondo);
		fondo.setBackgroundDrawable(AspectoPantalla.getShape(colorTitulo,
				Color.LTGRAY, 0, 0, 0));
		ImageView logotipo = (ImageView) findViewById(R.id.logotipo);
		logotipo.setImageResource(R.drawable.fondo_boton_mapa);
		TextView tit = (TextView) findViewById(R.id.titulo);
		tit.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tit.setTextColor(colorLetra);
		tit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22
				* FragmentControlActivity.factorEscaladoFuente);
		tit.setText(titulo);

		final RichTextEditor texto = (RichTextEditor) findViewById(R.id.texto);
		texto.setText(textoMensaje);
		// Hides the editor's configTexto view and makes its content view a focusable five-line
		// area without a click handler, so a tap gives it focus for typing.
		texto.configTexto.setVisibility(View.GONE);
		texto.content.setFocusable(true);
		texto.content.setFocusableInTouchMode(true);
		texto.content.setClickable(false);
		texto.content.setOnClickListener(null);
		texto.content.setLines(5);

		final ImageView botonAceptar = (ImageView) findViewById(R.id.botonAceptar);
		botonAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				view.startAnimation(AnimationUtils.loadAnimation(
						view.getContext(), R.anim.magnify));
				dismiss();
				if (mDialogResult != null) {
					// The text is read after dismiss; dismissing hides the window, but the editor
					// view keeps its content.
					mDialogResult.confirmar(texto.getText());
					// The listener is removed only after a callback ran, so accept delivers the
					// text once.
					botonAceptar.setOnClickListener(null);
				}
			}
		});

		final ImageView botonCancelar = (ImageView) findViewById(R.id.botonCancelar);
		botonCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		this.setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setDialogResult(OnMyDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}
}
