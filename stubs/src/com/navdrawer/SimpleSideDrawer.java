/*
 * Sustituto (stand-in) de com.navdrawer.SimpleSideDrawer, librería externa que ningún
 * repositorio sirve. Escrito a partir de las llamadas de la app, no es la librería original:
 * un panel lateral añadido a la decor view de la actividad (así sobrevive a un setContentView
 * posterior), oculto (GONE) cuando está cerrado y visible cuando está abierto.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {

	private final Activity actividad;
	private final FrameLayout panel;

	public SimpleSideDrawer(Activity actividad) {
		this.actividad = actividad;
		panel = new FrameLayout(actividad);
		panel.setVisibility(View.GONE);
		// el panel se queda con los toques para que no lleguen a la pantalla de debajo
		panel.setClickable(true);
		ViewGroup decor = (ViewGroup) actividad.getWindow().getDecorView();
		decor.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setLeftBehindContentView(int idLayout) {
		cargarContenido(idLayout, Gravity.LEFT);
	}

	public void setRightBehindContentView(int idLayout) {
		cargarContenido(idLayout, Gravity.RIGHT);
	}

	private void cargarContenido(int idLayout, int lado) {
		panel.removeAllViews();
		LayoutInflater.from(actividad).inflate(idLayout, panel, true);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
		params.gravity = lado;
		panel.setLayoutParams(params);
	}

	public View findViewById(int id) {
		return panel.findViewById(id);
	}

	public void toggleLeftDrawer() {
		alternar();
	}

	public void toggleRightDrawer() {
		alternar();
	}

	private void alternar() {
		panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
