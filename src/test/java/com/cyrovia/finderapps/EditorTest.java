/*
 * Exercises editing widgets on a bare FragmentActivity, without the server. It covers the
 * RichTextEditor toolbar and its palettes, DialogoEditorTexto returning text only on accept,
 * WebFragment with and without a network, and SpinnerAdapter's row binding. The helpers drive the
 * UI as a user would: pulsarBarra opens the popup toolbar and clicks an entry by position, and
 * tocarPaleta touches the latest dialog. estilos and alineacion read the resulting spans back.
 */
package com.cyrovia.finderapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.syvivia.RichTextEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private FragmentActivity actividad;

	@Before
	public void preparar() {
		// A new host activity for each test, so views and fragments from one test don't carry
		// over.
		actividad = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private DialogoEditorTexto abrirEditor(String texto) {
		DialogoEditorTexto dialogo = new DialogoEditorTexto(actividad, "Título", texto);
		dialogo.show();
		// Idling runs what show posted to the main looper, so the dialog's views are ready when
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return dialogo;
	}

	/** Abre la barra desde el icono de configuración y pulsa su elemento número posicion. */
	private void pulsarBarra(RichTextEditor editor, int posicion) {
		// The popup must open on the icon click and close after an entry is clicked. Both are
		// asserted, so a toolbar that stays open fails here.
		editor.configTexto.performClick();
		PopupWindow barra = shadowOf(Dispositivo.app()).getLatestPopupWindow();
		assertTrue(barra.isShowing());
		((ViewGroup) barra.getContentView()).getChildAt(posicion).performClick();
		assertFalse(barra.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Toca la paleta del último diálogo abierto en la coordenada x. */
	private void tocarPaleta(float x) {
		Dialog paleta = ShadowDialog.getLatestDialog();
		assertTrue(paleta.isShowing());
		View vista = ((ViewGroup) paleta.findViewById(android.R.id.content)).getChildAt(0);
		// Only an ACTION_DOWN is sent, at height 10, and the palette must close on it. Which value
		// x selects is fixed by the test below: 75 on the size palette gives 24, and 70 on the
		// colour palette gives 0xFFFF0000.
		vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		assertFalse(paleta.isShowing());
	}

	private int estilos(Spannable texto, int estilo) {
		// Counts only spans of the given style that cover the whole text: for "Hola", a bold span
		// over 0..4 counts and one over 0..2 does not.
		int n = 0;
		for (StyleSpan s : texto.getSpans(0, texto.length(), StyleSpan.class))
			if (s.getStyle() == estilo && texto.getSpanStart(s) == 0 && texto.getSpanEnd(s) == texto.length())
				n++;
		return n;
	}

	private Layout.Alignment alineacion(Spannable texto) {
		AlignmentSpan[] a = texto.getSpans(0, texto.length(), AlignmentSpan.class);
		// Returns null for no spans and for several alike, so a single alignment must replace any
		// earlier one for the equality checks below to pass.
		return a.length == 1 ? a[0].getAlignment() : null;
	}

	/**
	 * Toolbar positions as this test uses them: 0 bold, 1 italic, 2 underline, 3 size palette, 4
	 * colour palette, 5 normal alignment, 6 centre, 7 opposite, 8 switch between rich text and
	 * HTML source.
	 */
	@Test
	public void editorEnriquecidoAplicaEstilosTamanoColorAlineacionYHtml() {
		// DialogoEditorTexto oculta el icono de configuración: el editor va en una pantalla propia
		RichTextEditor editor = new RichTextEditor(actividad);
		actividad.setContentView(editor);
		editor.setText("Hola");
		shadowOf(Looper.getMainLooper()).idle();
		// Taken once. The underline, size, colour and alignment checks read this same object, so
		// they rely on the editor changing spans in place.
		Spannable texto = editor.content.getText();
		// Inflado desde un layout que le da fondo: el fondo se queda en el propio editor
		RichTextEditor conFondo = new RichTextEditor(actividad, Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#FF0086FF").build());
		assertEquals(0xFF0086FF, ((ColorDrawable) conFondo.getBackground()).getColor());

		int[] posiciones = { 0, 1 };
		int[] tipos = { Typeface.BOLD, Typeface.ITALIC };
		// Each style is pressed twice: the first press must add one full-length span and the
		// second must remove it.
		for (int i = 0; i < 2; i++) {
			pulsarBarra(editor, posiciones[i]);
			assertEquals(1, estilos(editor.content.getText(), tipos[i]));
			pulsarBarra(editor, posiciones[i]);
			assertEquals(0, estilos(editor.content.getText(), tipos[i]));
		}
		pulsarBarra(editor, 2);
		assertEquals(1, texto.getSpans(0, 4, UnderlineSpan.class).length);
		pulsarBarra(editor, 2);
		assertEquals(0, texto.getSpans(0, 4, UnderlineSpan.class).length);

		pulsarBarra(editor, 3);
		tocarPaleta(75);
		AbsoluteSizeSpan[] tamano = texto.getSpans(0, 4, AbsoluteSizeSpan.class);
		assertEquals(1, tamano.length);
		assertEquals(24, tamano[0].getSize());
		pulsarBarra(editor, 4);
		tocarPaleta(70);
		ForegroundColorSpan[] color = texto.getSpans(0, 4, ForegroundColorSpan.class);
		assertEquals(1, color.length);
		assertEquals(0xFFFF0000, color[0].getForegroundColor());

		pulsarBarra(editor, 6);
		assertEquals(Layout.Alignment.ALIGN_CENTER, alineacion(texto));
		pulsarBarra(editor, 7);
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, alineacion(texto));
		pulsarBarra(editor, 5);
		assertEquals(Layout.Alignment.ALIGN_NORMAL, alineacion(texto));
		// A second press on normal alignment removes the span instead of adding another.
		pulsarBarra(editor, 5);
		assertNull(alineacion(texto));

		// With bold on, position 8 shows the HTML source containing <b>Hola</b>. Pressing 8 again
		// returns to rich text, and the bold span must come back, so the round trip keeps the
		// formatting.
		pulsarBarra(editor, 0);
		pulsarBarra(editor, 8);
		assertTrue(editor.getText(), editor.getText().contains("<b>Hola</b>"));
		pulsarBarra(editor, 8);
		assertEquals("Hola", editor.getText().trim());
		StyleSpan[] negrita = editor.content.getText().getSpans(0, 4, StyleSpan.class);
		assertEquals(1, negrita.length);
		assertEquals(Typeface.BOLD, negrita[0].getStyle());
	}

	@Test
	public void dialogoEditorTextoDevuelveElTextoSoloAlAceptar() {
		String[] devuelto = new String[1];
		DialogoEditorTexto dialogo = abrirEditor("Antes");
		// A one-element array lets the lambda store the result, since it can't assign a local.
		dialogo.setDialogResult(texto -> devuelto[0] = texto);
		((RichTextEditor) dialogo.findViewById(R.id.texto)).content.setText("Después");
		dialogo.findViewById(R.id.botonAceptar).performClick();
		assertFalse(dialogo.isShowing());
		assertEquals("Después", devuelto[0]);

		// Cleared so the cancel check can't pass on the value left by the accept.
		devuelto[0] = null;
		dialogo = abrirEditor("Antes");
		dialogo.setDialogResult(texto -> devuelto[0] = texto);
		((RichTextEditor) dialogo.findViewById(R.id.texto)).content.setText("Otro");
		dialogo.findViewById(R.id.botonCancelar).performClick();
		assertFalse(dialogo.isShowing());
		assertNull(devuelto[0]);
	}

	private ViewFlipper anadirWebFragment() {
		// The fragment is added straight to the content view; idling runs the commit and its view
		// creation.
		actividad.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WebFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return (ViewFlipper) actividad.findViewById(R.id.flipperWebView);
	}

	@Test
	public void webFragmentCargaLaWebDelDesarrollador() {
		ViewFlipper flipper = anadirWebFragment();
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("http://developer.example/", shadowOf((WebView) actividad.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void webFragmentSinConexionMuestraElAviso() {
		// A null active network is how the shadow reports no connection.
		shadowOf((ConnectivityManager) actividad.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ViewFlipper flipper = anadirWebFragment();
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(actividad.getString(R.string.mensajeSinConexion), ((TextView) actividad.findViewById(R.id.sinConexion)).getText().toString());
		assertNull(shadowOf((WebView) actividad.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void spinnerAdapterMuestraElNombreYOcultaElId() {
		// Two rows. The adapter is told to show "nombre" and to keep "id_categoria" as the hidden
		// id.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "nombre", "id_categoria" });
		cursor.addRow(new Object[] { 1, "Juegos", 7 });
		cursor.addRow(new Object[] { 2, "Música", 12 });
		SpinnerAdapter adaptador = new SpinnerAdapter(actividad, android.R.layout.simple_spinner_item, cursor,
				new String[] { "nombre" }, new int[] { android.R.id.text1 }, "nombre", "id_categoria");
		ListView lista = new ListView(actividad);

		// la fila que pondría quien lo usa: el nombre visible y el id
		LinearLayout fila = new LinearLayout(actividad);
		TextView nombre = new TextView(actividad);
		nombre.setId(R.id.spinner_nombre);
		TextView id = new TextView(actividad);
		id.setId(R.id.spinner_id);
		fila.addView(nombre);
		fila.addView(id);

		// The passed row is reused as is. Position 1 binds the second cursor row, Música with id
		// 12, and hides the id view.
		assertSame(fila, adaptador.getView(1, fila, lista));
		assertEquals("Música", nombre.getText().toString());
		assertEquals(View.VISIBLE, nombre.getVisibility());
		assertEquals("12", id.getText().toString());
		assertEquals(View.GONE, id.getVisibility());
	}
}
