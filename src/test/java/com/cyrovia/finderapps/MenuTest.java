/*
 * Drives the main activity under Robolectric through its side drawer: opening and closing it,
 * switching pages, rating the app, exiting, the settings dialog that stores the new-news flag,
 * sharing the app through an editor dialog and an app picker, and the help balloons. preparar
 * gives every test a freshly prepared device and a newly opened app, and the fields keep handles
 * to its pager, its drawer background and its preferences file. The helpers that click views drain
 * the main looper afterwards, so work posted by a click has run before anything is asserted.
 * Several checks read the latest dialog, toast or popup that Robolectric's shadows recorded, so
 * the order of clicks matters.
 */
package com.cyrovia.finderapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.syvivia.RichTextEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends ConServidor {

	private FragmentControlActivity actividad;
	private ViewPager paginador;
	/**
	 * Background view of the drawer; isShown on it tells whether the drawer is open.
	 */
	private View menu;
	/**
	 * The app's settings file, where the tests check the notification flag and the saved share
	 * text.
	 */
	private SharedPreferences preferencias;

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
		actividad = Dispositivo.abrirApp(new Intent());
		paginador = (ViewPager) actividad.findViewById(R.id.tabcontent);
		menu = FragmentControlActivity.mDrawer.findViewById(R.id.fondo_drawer);
		preferencias = actividad.getSharedPreferences(FragmentControlActivity.PREFERENCIAS, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the root view of the pager's fragment at posicion; for a position the adapter
	 * already holds, instantiateItem hands back that same fragment, so the view is the one on
	 * screen.
	 */
	private View pagina(int posicion) {
		Fragment f = (Fragment) ((FragmentStatePagerAdapter) paginador.getAdapter()).instantiateItem(paginador, posicion);
		return f.getView();
	}

	/**
	 * Clicks a drawer block by id and then runs everything queued on the main looper, so page
	 * changes, dialogs and started activities are visible to the following assertions.
	 */
	private void pulsarMenu(int idBloque) {
		FragmentControlActivity.mDrawer.findViewById(idBloque).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuLateralSeAbreCierraYLlevaACadaPagina() throws Exception {
		// The menu key toggles the drawer: the first press opens it and the second closes it.
		actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isShown());
		actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(menu.isShown());
		// On each of the four pages, both the title and the drawer view toggle the drawer. Each
		// pair of clicks leaves it closed, so the next page starts from the same state.
		for (int i = 0; i < 4; i++) {
			for (int id : new int[] { R.id.titulo, R.id.drawer }) {
				pagina(i).findViewById(id).performClick();
				assertTrue("página " + i, menu.isShown());
				pagina(i).findViewById(id).performClick();
				assertFalse("página " + i, menu.isShown());
			}
		}

		// Pairs each drawer block with the page it must show: news 3, top apps 2, my apps 1, home
		// 0. Choosing a block must also close the drawer.
		int[] bloques = { R.id.bloque_novedades, R.id.bloque_top_apps, R.id.bloque_mis_apps, R.id.bloque_inicio };
		int[] paginas = { 3, 2, 1, 0 };
		for (int i = 0; i < bloques.length; i++) {
			// The drawer is opened first because the blocks are clicked inside it, and the check
			// after each click needs it to close again.
			FragmentControlActivity.mDrawer.toggleLeftDrawer();
			pulsarMenu(bloques[i]);
			assertEquals(paginas[i], paginador.getCurrentItem());
			assertFalse(menu.isShown());
		}

		pulsarMenu(R.id.bloque_puntuar);
		Intent tienda = shadowOf(actividad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals(Uri.parse("market://details?id=com.cyrovia.finderapps"), tienda.getData());
		// sin tienda instalada que abra market://, la página web de la tienda en el navegador
		ComponentName navegador = new ComponentName("com.ejemplo.navegador", "com.ejemplo.navegador.Web");
		// A fake browser that accepts VIEW intents for http and https with the default category,
		// the only activity able to resolve the web fallback.
		shadowOf(actividad.getPackageManager()).addActivityIfNotPresent(navegador);
		IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
		filtro.addCategory(Intent.CATEGORY_DEFAULT);
		filtro.addDataScheme("http");
		filtro.addDataScheme("https");
		shadowOf(actividad.getPackageManager()).addIntentFilterForActivity(navegador, filtro);
		shadowOf(Dispositivo.app()).checkActivities(true);
		pulsarMenu(R.id.bloque_puntuar);
		Uri web = shadowOf(actividad).getNextStartedActivity().getData();
		assertEquals("play.google.com", web.getHost());
		assertEquals("/store/apps/details", web.getPath());
		assertEquals("com.cyrovia.finderapps", web.getQueryParameter("id"));
		// Turned off again so later launches in this test are recorded without resolution.
		shadowOf(Dispositivo.app()).checkActivities(false);

		pulsarMenu(R.id.bloque_salir);
		assertTrue(actividad.isFinishing());
	}

	@Test
	public void ajustesMuestranYGuardanNotificarNovedades() throws Exception {
		// Runs once with each back button of the dialog. Each round flips the stored flag, so
		// after two rounds it is back to its first-launch value.
		for (int idVolver : new int[] { R.id.botonVolverFlecha, R.id.botonVolverIcono }) {
			// The value stored before the dialog opens; the checkbox must show exactly this.
			boolean guardado = preferencias.getBoolean("notificarNovedades", false);
			pulsarMenu(R.id.bloque_ajustes);
			Dialog ajustes = ShadowDialog.getLatestDialog();
			assertTrue(ajustes.isShowing());
			CheckBox notificar = (CheckBox) ajustes.findViewById(R.id.notificarNovedades);
			assertEquals(guardado, notificar.isChecked());
			notificar.performClick();
			// The click saves at once, before the dialog closes. Using guardado as the default
			// makes the check fail if the key is missing.
			assertEquals(!guardado, preferencias.getBoolean("notificarNovedades", guardado));
			ajustes.findViewById(idVolver).performClick();
			assertFalse(ajustes.isShowing());
		}
		// el primer arranque las deja activadas; tras dos cambios vuelven a estarlo
		assertTrue(preferencias.getBoolean("notificarNovedades", false));

		// desactivadas, la comprobación de novedades de la alarma las guarda sin avisar
		pulsarMenu(R.id.bloque_ajustes);
		// One more click turns notifications off; the dialog is left open.
		ShadowDialog.getLatestDialog().findViewById(R.id.notificarNovedades).performClick();
		// Nothing is stored yet, so any count above zero afterwards comes from the service run
		// below.
		assertEquals(0, LocalProviderNoticia.getNumeroNovedades(actividad, false));
		Intent comprobar = new Intent(actividad, Servicio.class).putExtra("accion", 1);
		// Starts Servicio directly with action 1, the news check, without going through the
		// receiver; startCommand passes flags 0 and start id 1.
		Robolectric.buildService(Servicio.class, comprobar).create().startCommand(0, 1);
		// Dispositivo.esperar must report that news got stored, instead of checking right after
		// startCommand returns.
		assertTrue(Dispositivo.esperar(() -> LocalProviderNoticia.getNumeroNovedades(actividad, false) > 0));
		Dispositivo.asentar();
		NotificationManager nm = (NotificationManager) actividad.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the flag off, the check posts no notification at all.
		assertEquals(0, shadowOf(nm).size());
	}

	/** Acepta el editor abierto, elige la app en la lista de compartir y devuelve lo enviado. */
	private Intent compartirCon(String textoEsperado, String paquete) {
		// Expects the latest dialog to be the text editor, prefilled with textoEsperado. The text
		// typed here is saved under textoCompartirMisApps when accepted, which is why the second
		// share in recomendarEstaAppDesdeMenuYPanel opens with "Mi texto".
		Dialog editor = ShadowDialog.getLatestDialog();
		assertTrue(editor instanceof DialogoEditorTexto);
		RichTextEditor texto = (RichTextEditor) editor.findViewById(R.id.texto);
		assertEquals(textoEsperado, texto.getText());
		texto.setText("Mi texto");
		editor.findViewById(R.id.botonAceptar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mi texto", preferencias.getString("textoCompartirMisApps", null));

		Dialog seleccion = ShadowDialog.getLatestDialog();
		assertTrue(seleccion instanceof DialogoSeleccionActivity);
		ListView lista = (ListView) seleccion.findViewById(R.id.lista_actividades);
		List<String> paquetes = new ArrayList<>();
		int elegida = -1;
		// Builds every row through the adapter instead of reading attached children, so all
		// entries are checked whatever the layout; the row whose package name equals paquete is
		// clicked.
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View fila = lista.getAdapter().getView(i, null, lista);
			paquetes.add(((TextView) fila.findViewById(R.id.packageName)).getText().toString());
			if (paquetes.get(i).equals(paquete)) {
				// Position and id are both i; clicking a row picks that app and must close the
				// picker.
				lista.performItemClick(fila, i, i);
				elegida = i;
			}
		}
		// The picker must list exactly these three packages, in any order; elegida stays -1 when
		// paquete is not among them.
		assertEquals(3, paquetes.size());
		assertTrue(paquetes.containsAll(Arrays.asList("com.whatsapp", "com.google.android.gm", "com.twitter.android")));
		assertTrue(elegida >= 0);
		assertFalse(seleccion.isShowing());
		return shadowOf(actividad).getNextStartedActivity();
	}

	@Test
	public void recomendarEstaAppDesdeMenuYPanel() {
		// The link appended to every shared text: url_compartir2 followed by this app's package.
		String enlace = actividad.getString(R.string.url_compartir2) + "com.cyrovia.finderapps";
		pulsarMenu(R.id.bloque_compartir);
		Intent envio = compartirCon(actividad.getString(R.string.url_compartir1), "com.whatsapp");
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("text/plain", envio.getType());
		assertEquals("com.whatsapp", envio.getPackage());
		// The sent text is the edited text, then "\n \n", then the link.
		assertEquals("Mi texto\n \n" + enlace, envio.getStringExtra(Intent.EXTRA_TEXT));

		// The share panel on page 0 leads to the same editor, now prefilled with the text saved by
		// the previous share.
		pagina(0).findViewById(R.id.panelCompartir).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		envio = compartirCon("Mi texto", "com.twitter.android");
		assertEquals("com.twitter.android", envio.getPackage());
		assertEquals("Mi texto\n \n" + enlace, envio.getStringExtra(Intent.EXTRA_TEXT));

		ConnectivityManager cm = (ConnectivityManager) actividad.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (View origen : new View[] { FragmentControlActivity.mDrawer.findViewById(R.id.bloque_compartir), pagina(0).findViewById(R.id.panelCompartir) }) {
			// Remembered so the check below proves that no editor dialog opened; each source must
			// show the no-connection toast instead.
			Dialog anterior = ShadowDialog.getLatestDialog();
			origen.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Toast aviso = ShadowToast.getLatestToast();
			assertEquals(actividad.getString(R.string.mensajeSinConexion), ((TextView) aviso.getView().findViewById(R.id.text)).getText().toString());
			assertSame(anterior, ShadowDialog.getLatestDialog());
			// Cleared so the next source's toast is not confused with this one.
			ShadowToast.reset();
		}
	}

	/**
	 * Advances the main looper clock by 300 ms so a balloon shown after a delay gets its chance.
	 * It returns the latest popup only while it is showing, so an already dismissed popup yields
	 * null.
	 */
	private PopupWindow globoMostrado() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		PopupWindow globo = shadowOf(Dispositivo.app()).getLatestPopupWindow();
		return globo != null && globo.isShowing() ? globo : null;
	}

	private String textoGlobo(PopupWindow globo) {
		// The balloon's text is the first child of its content view.
		return ((TextView) ((ViewGroup) globo.getContentView()).getChildAt(0)).getText().toString();
	}

	@Test
	public void globosDeAyudaAutomaticosUnaVezYDeIconoSiempre() {
		View ancla = pagina(1).findViewById(R.id.titulo);
		// Any balloon opened automatically at start-up is closed, so later checks see only their
		// own.
		PopupWindow abierto = globoMostrado();
		if (abierto != null)
			abierto.dismiss();

		FragmentControlActivity.mostrarAyuda(actividad, ancla, R.string.ayudaEdicion, false, false);
		PopupWindow globo = globoMostrado();
		assertEquals(actividad.getString(R.string.ayudaEdicion), textoGlobo(globo));
		globo.dismiss();
		// The same help a second time, unforced, shows nothing.
		FragmentControlActivity.mostrarAyuda(actividad, ancla, R.string.ayudaEdicion, false, false);
		assertNull(globoMostrado());
		// otra ayuda sí se muestra, y una forzada aunque ya se viera
		FragmentControlActivity.mostrarAyuda(actividad, ancla, R.string.ayudaTopApps, false, false);
		globo = globoMostrado();
		assertEquals(actividad.getString(R.string.ayudaTopApps), textoGlobo(globo));
		globo.dismiss();
		// With the last argument true, ayudaEdicion shows again even though it was already seen.
		FragmentControlActivity.mostrarAyuda(actividad, ancla, R.string.ayudaEdicion, false, true);
		globo = globoMostrado();
		assertEquals(actividad.getString(R.string.ayudaEdicion), textoGlobo(globo));
		globo.dismiss();

		// el icono de ayuda de Mis apps la muestra cada vez que se toca
		for (int i = 0; i < 2; i++) {
			// The help icon on page 1 shows ayudaMisApps on every tap, unlike the one-time
			// automatic balloons.
			pagina(1).findViewById(R.id.help).performClick();
			globo = globoMostrado();
			assertEquals(actividad.getString(R.string.ayudaMisApps), textoGlobo(globo));
			globo.dismiss();
		}
	}
}
