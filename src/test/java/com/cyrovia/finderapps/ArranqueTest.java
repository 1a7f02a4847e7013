package com.cyrovia.finderapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	@Test
	public void primerArranqueLlegaAlPaginador() throws Exception {
		FragmentControlActivity actividad = Robolectric.buildActivity(FragmentControlActivity.class).setup().get();
		for (int i = 0; i < 100 && actividad.findViewById(R.id.tabcontent) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		ViewPager paginador = (ViewPager) actividad.findViewById(R.id.tabcontent);
		assertNotNull(paginador);
		assertEquals(4, paginador.getAdapter().getCount());
	}
}
