/*
 * Drives one full launch of the app for inspection. Dispositivo sets up the phone, the launcher
 * intent opens FragmentControlActivity, alarms already due are fired, and every service the app
 * asked to start is run until it stops itself. Only then does it walk the pager page by page,
 * printing each page's visible texts and saving a drawing of the whole window. The output
 * therefore reflects the state after start-up work has settled.
 */
package com.cyrovia.finderapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Arranque de la app en su anfitrión (Robolectric) contra el sustituto del servidor: no es una
 * prueba (su nombre queda fuera de los que `mvn test` incluye). Se lanza con
 * `mvn -q test -Dtest=Arranque`; imprime los textos visibles de cada página del paginador y guarda
 * una imagen de la ventana por página en target/pantalla-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends ConServidor {

	@Test
	public void arrancar() throws Exception {
		// El teléfono: permisos, apps instaladas, localización; luego el lanzador abre la app
		Dispositivo.preparar();
		Intent lanzador = new Intent(Intent.ACTION_MAIN);
		lanzador.addCategory(Intent.CATEGORY_LAUNCHER);
		FragmentControlActivity actividad = Dispositivo.abrirApp(lanzador);
		// Android dispara las alarmas que la app ha puesto para ya, y arranca los servicios pedidos
		AlarmManager alarmas = (AlarmManager) actividad.getSystemService(Context.ALARM_SERVICE);
		// Only alarms whose trigger time has already passed are fired. Later ones stay scheduled
		// and never fire in this run.
		for (ShadowAlarmManager.ScheduledAlarm alarma : shadowOf(alarmas).getScheduledAlarms())
			if (alarma.getTriggerAtMs() <= System.currentTimeMillis())
				shadowOf(alarmas).fireAlarm(alarma);
		// Settling here, before ejecutarServicios, lets the main-thread and AsyncTask work from
		// the fired alarms finish, so any start requests it makes are already queued.
		Dispositivo.asentar();
		ejecutarServicios();

		// tabHost is a static field of FragmentControlActivity, read directly rather than found in
		// the view tree.
		ViewPager paginador = FragmentControlActivity.tabHost;
		FragmentStatePagerAdapter adaptador = (FragmentStatePagerAdapter) paginador.getAdapter();
		View ventana = actividad.getWindow().getDecorView();
		new File("target").mkdirs();
		for (int pagina = 0; pagina < adaptador.getCount(); pagina++) {
			// Pasa a la página como quien desliza el dedo: el desplazamiento animado dura menos de 1 s
			paginador.setCurrentItem(pagina);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Dispositivo.asentar();
			// The page's fragment may have no view; then only the heading and the image are
			// produced for that page.
			View vista = adaptador.getItem(pagina).getView();
			List<String> textos = new ArrayList<String>();
			if (vista != null)
				textosVisibles(vista, textos);
			System.out.println("== Página " + (pagina + 1) + " de " + adaptador.getCount()
					+ " (" + adaptador.getItem(pagina).getClass().getSimpleName() + ") ==");
			for (String texto : textos)
				System.out.println("  " + texto);
			File png = new File("target", "pantalla-" + (pagina + 1) + ".png");
			// The image is of the whole decor view, not just the page, so tabs and other window
			// content appear too.
			guardarImagen(ventana, png);
			System.out.println("  [imagen: " + png.getPath() + "]");
		}
	}

	/** Ejecuta, como Android, los servicios que la app ha pedido arrancar, hasta que se paran. */
	private static void ejecutarServicios() throws Exception {
		Intent pedido;
		// getNextStartedService consumes the queue, so a service that asks for another start is
		// picked up on a later pass. The loop ends when nothing is left.
		while ((pedido = shadowOf(Dispositivo.app()).getNextStartedService()) != null) {
			ServiceController<Servicio> servicio = Robolectric.buildService(Servicio.class, pedido).create().startCommand(0, 1);
			// esperar gives up after about 400 polls of 25 ms, and the service is destroyed either
			// way.
			Dispositivo.esperar(() -> shadowOf(servicio.get()).isStoppedBySelf());
			servicio.destroy();
			Dispositivo.asentar();
		}
	}

	/** Textos de los TextView mostrados, en el orden del árbol de vistas. */
	private static void textosVisibles(View vista, List<String> textos) {
		// isShown is false if this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!vista.isShown())
			return;
		if (vista instanceof TextView) {
			// Whitespace runs collapse to one space, so a text of "Mis", a line break and "apps"
			// with trailing spaces is recorded as "Mis apps".
			String texto = ((TextView) vista).getText().toString().trim().replaceAll("\\s+", " ");
			if (!texto.isEmpty())
				textos.add(texto);
		}
		if (vista instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
				textosVisibles(((ViewGroup) vista).getChildAt(i), textos);
	}

	/** Dibuja la ventana entera, al tamaño de la pantalla, en un PNG. */
	private static void guardarImagen(View ventana, File png) throws Exception {
		DisplayMetrics pantalla = ventana.getResources().getDisplayMetrics();
		// Measuring and laying out with EXACTLY at the screen size gives the view its full size
		// before drawing, whatever its previous layout.
		ventana.measure(View.MeasureSpec.makeMeasureSpec(pantalla.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(pantalla.heightPixels, View.MeasureSpec.EXACTLY));
		ventana.layout(0, 0, pantalla.widthPixels, pantalla.heightPixels);
		Bitmap imagen = Bitmap.createBitmap(pantalla.widthPixels, pantalla.heightPixels, Bitmap.Config.ARGB_8888);
		ventana.draw(new Canvas(imagen));
		try (OutputStream salida = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
	}
}
