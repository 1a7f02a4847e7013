/*
 * Checks start-up of FragmentControlActivity against the server. A normal first launch must flag
 * the database as updated, show a four-page pager on page 0, and open the side menu on the menu
 * key. Leaving with back while first-start background work is still queued must not crash and must
 * not rebuild the pager in the closed screen.
 */
package com.cyrovia.finderapps;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest extends ConServidor {

	@Before
	public void preparar() {
		Dispositivo.preparar();
	}

	@Test
	public void primerArranqueLlegaAlPaginadorConMenuLateral() throws Exception {
		FragmentControlActivity actividad = Dispositivo.abrirApp(new Intent());

		assertTrue(actividad.getSharedPreferences(FragmentControlActivity.PREFERENCIAS, 0).getBoolean("basedatosActualizada", false));
		ViewPager paginador = (ViewPager) actividad.findViewById(R.id.tabcontent);
		assertEquals(4, paginador.getAdapter().getCount());
		assertEquals(0, paginador.getCurrentItem());

		View menu = FragmentControlActivity.mDrawer.findViewById(R.id.fondo_drawer);
		assertFalse(menu.isShown());
		actividad.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isShown());
	}

	@Test
	public void salirConAtrasAntesDeAcabarElPrimerArranqueNoRompeLaApp() throws Exception {
		// La cola de tareas en segundo plano espera hasta que el usuario ha salido
		CountDownLatch salir = new CountDownLatch(1);
		// This task blocks the serial executor until salir is counted down, so the AsyncTasks the
		// activity starts during setup wait in line until after it is destroyed.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				salir.await();
			} catch (InterruptedException e) {
			}
		});
		ActivityController<FragmentControlActivity> controlador = Robolectric.buildActivity(FragmentControlActivity.class, new Intent()).setup();
		controlador.get().onBackPressed();
		controlador.pause().stop().destroy();
		salir.countDown();

		SharedPreferences prefs = Dispositivo.app().getSharedPreferences(FragmentControlActivity.PREFERENCIAS, 0);
		// The flag still gets set once the held work runs, even though the activity is gone.
		assertTrue(Dispositivo.esperar(() -> prefs.getBoolean("basedatosActualizada", false)));
		Dispositivo.asentar();
		// La pantalla cerrada no se vuelve a montar con el paginador
		assertNull(controlador.get().findViewById(R.id.tabcontent));
	}
}
