package com.cyrovia.finderapps;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
