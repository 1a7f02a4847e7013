/*
 * Robolectric UI tests of the top-apps page (pager item 2), run against the in-process server.
 * preparar seeds four submissions whose icons are solid red, and this phone's own submission is
 * restored when the app first opens. A test taps the consult panel, refresh or the drawer's accept
 * button through pulsar, which waits until the wait dialog closes. It then reads the list through
 * its adapter, or reads the message shown when the view flipper leaves the list. The helpers work
 * through static state: tabHost, mDrawerSearch, ShadowDialog and the Servidor class lock.
 */
package com.cyrovia.finderapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyrovia.finderapps.servidor.Servidor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TopAppsTest extends ConServidor {

	/**
	 * Server icons are painted this colour so that a red pixel in a row proves the icon came from
	 * the server, not from the phone.
	 */
	private static final int ROJO = Color.rgb(200, 0, 0);
	/**
	 * Static because the static enviar reads it; preparar fills it again before each test.
	 */
	private static String icono;
	private FragmentControlActivity actividad;

	@Before
	public void preparar() throws Exception {
		Servidor.reiniciar();
		Dispositivo.preparar();
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(ROJO);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		icono = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
		// Listas enviadas como las envía la app, cada app con su icono. La de este teléfono la
		// recupera el primer arranque, que deja EstadoApp en 4. Global: 15 apps, WhatsApp en 4.
		enviar(FragmentControlActivity.getDeviceId(Dispositivo.app()), "Madrid", "Spain", "com.whatsapp",
				"com.spotify.music", "org.telegram.messenger", "com.google.android.gm", "com.twitter.android");
		enviar("madrid2", "Madrid", "Spain", "com.ejemplo.mensajes", "com.whatsapp", "com.ejemplo.juego");
		enviar("barcelona", "Barcelona", "Spain", "com.ejemplo.mapas", "com.ejemplo.fotos", "com.ejemplo.musica",
				"com.whatsapp");
		enviar("paris", "Paris", "France", "com.ejemplo.notas", "com.ejemplo.noticias", "com.ejemplo.tiempo",
				"com.ejemplo.linterna", "com.ejemplo.red", "com.whatsapp");
	}

	private static void enviar(String dispositivo, String ciudad, String pais, String... paquetes) {
		String[][] apps = new String[paquetes.length][];
		for (int i = 0; i < paquetes.length; i++)
			apps[i] = new String[] { paquetes[i], "App " + paquetes[i].substring(paquetes[i].lastIndexOf('.') + 1), icono };
		Servidor.guardarEnvio(dispositivo, ciudad, pais, apps);
	}

	private View vista(int id) {
		// Goes through the pager adapter's fragment instead of the activity, so it finds views on
		// page 2 whichever page is showing.
		return ((FragmentControlActivity.PagerAdapter) FragmentControlActivity.tabHost.getAdapter()).getItem(2).getView()
				.findViewById(id);
	}

	private ListView lista() {
		return (ListView) vista(android.R.id.list);
	}

	private String texto() {
		return ((TextView) vista(R.id.sinTopApps)).getText().toString();
	}

	private boolean muestraLista() {
		// Child 0 of the flipper is the list; any other child is the message page read by texto().
		return ((ViewFlipper) vista(R.id.flipperTopApps)).getDisplayedChild() == 0;
	}

	private String str(int id) {
		return actividad.getString(id);
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	/** Nombres de las filas de la lista, como las pinta su adaptador. */
	private List<String> nombres() {
		List<String> nombres = new ArrayList<String>();
		ListView lista = lista();
		// Footer rows are excluded. Passing a null convertView builds a fresh row from the
		// adapter, so rows that were never laid out on screen are read too.
		for (int i = 0; i < lista.getCount() - lista.getFooterViewsCount(); i++)
			nombres.add(texto(lista.getAdapter().getView(i, null, lista), R.id.nombre_app));
		return nombres;
	}

	/** Pulsa la vista y espera a que la carga termine y se cierre el diálogo de espera. */
	private void pulsar(View vista) throws Exception {
		vista.performClick();
		// Lets the click's posted work run so that the wait dialog, if any, has appeared before
		// the wait starts.
		Dispositivo.asentar();
		// Also true when no wait dialog was ever shown, as when the data comes from the local
		// copy.
		assertTrue(Dispositivo.esperar(() -> !(ShadowDialog.getLatestDialog() instanceof DialogoEspera)
				|| !ShadowDialog.getLatestDialog().isShowing()));
		// Runs the UI updates posted when the load finished, before the caller reads the list.
		Dispositivo.asentar();
	}

	private void irAPagina(int pagina) throws Exception {
		FragmentControlActivity.tabHost.setCurrentItem(pagina);
		Dispositivo.asentar();
	}

	/** Opciones del diálogo de selección, o la pulsada si se da su texto. */
	private static List<String> opciones(Dialog dialogo, String pulsar) throws Exception {
		Dispositivo.asentar();
		List<String> opciones = new ArrayList<String>();
		ListView lista = (ListView) dialogo.findViewById(R.id.lista);
		for (int i = 0; i < lista.getCount(); i++)
			opciones.add(texto(lista.getAdapter().getView(i, null, lista), R.id.opcion));
		// Se pulsa después de leerlas todas: la pulsación cierra el diálogo y su lista
		int i = opciones.indexOf(pulsar);
		if (i >= 0) {
			lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, lista.getItemIdAtPosition(i));
			Dispositivo.asentar();
		}
		return opciones;
	}

	/**
	 * Desliza la lista, como el dedo, hasta su última fila mientras el servidor aún no responde, y
	 * comprueba que esa fila es el pie de carga, visible. Lo devuelve.
	 */
	private static View finalConServidorOcupado(ListView lista) {
		// Runs under the Servidor class monitor, so any server code that synchronizes on that
		// class waits until the footer has been checked.
		synchronized (Servidor.class) {
			while (lista.getLastVisiblePosition() < lista.getCount() - 1) {
				// Half a screen per step; idling the main looper after each step lets the list lay
				// out new rows and run its scroll handling.
				lista.scrollListBy(lista.getHeight() / 2);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Once scrolled to the end, the last attached child is the footer row.
			View pie = lista.getChildAt(lista.getChildCount() - 1);
			assertTrue(lista.getFooterViewsCount() == 1 && pie.findViewById(R.id.cargando) != null);
			assertEquals(View.VISIBLE, pie.getVisibility());
			return pie;
		}
	}

	private static int mostrados(Class<?> tipo) {
		int mostrados = 0;
		// Counts every dialog of the type shown so far; tests compare counts before and after a
		// step to tell whether a load or notice happened.
		for (Dialog dialogo : ShadowDialog.getShownDialogs())
			if (tipo.isInstance(dialogo))
				mostrados++;
		return mostrados;
	}

	@Test
	public void paginaCargaLaListaGlobalYDiceCuandoEstaVaciaOSinConexion() throws Exception {
		actividad = Dispositivo.abrirApp(new Intent());
		// The consult panel switches the pager to page 2 and starts the global load behind a wait
		// dialog.
		actividad.findViewById(R.id.panelConsultarApps).performClick();

		assertEquals(2, FragmentControlActivity.tabHost.getCurrentItem());
		Dialog espera = ShadowDialog.getLatestDialog();
		assertTrue(espera instanceof DialogoEspera && espera.isShowing());
		assertTrue(Dispositivo.esperar(() -> !espera.isShowing()));
		Dispositivo.asentar();
		assertTrue(muestraLista());
		// 10 app rows out of 15: the global list arrives in blocks of 10.
		assertEquals(10, lista().getCount() - lista().getFooterViewsCount());
		assertEquals(View.VISIBLE, vista(R.id.overflow).getVisibility());
		assertEquals(View.VISIBLE, vista(R.id.refresh).getVisibility());

		// El servidor ya no tiene listas: la recarga lo dice con el ámbito
		Servidor.reiniciar();
		pulsar(vista(R.id.refresh));
		assertFalse(muestraLista());
		assertEquals(str(R.string.ambito_sin_top_apps).replace("(ambito)", "GLOBAL"), texto());

		// With no active network, leaving page 2 and coming back makes the page show the
		// no-connection message and hide its actions.
		shadowOf((ConnectivityManager) actividad.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		irAPagina(0);
		irAPagina(2);
		assertEquals(str(R.string.mensajeSinConexionConsultaTopApps), texto());
		assertEquals(View.GONE, vista(R.id.overflow).getVisibility());
		assertEquals(View.GONE, vista(R.id.refresh).getVisibility());
	}

	@Test
	public void paginaSinServidorOSinListaEnviadaLoDice() throws Exception {
		// Primer arranque sin servidor: ni URL guardada ni envío recuperado
		Servidor.parar();
		try {
			actividad = Dispositivo.abrirApp(new Intent());
		} finally {
			// Restarted at once, so only the first launch misses the server.
			Servidor.arrancar();
		}
		irAPagina(2);
		assertFalse(muestraLista());
		assertEquals(str(R.string.mensaje_tareas_mantenimiento), texto());
		assertEquals(View.GONE, vista(R.id.overflow).getVisibility());

		// Siguiente arranque con servidor: la URL se guarda, pero el teléfono sigue sin lista enviada
		actividad = Dispositivo.abrirApp(new Intent());
		irAPagina(2);
		assertEquals(str(R.string.sin_apps_favoritas_compartidas), texto());
		assertEquals(View.GONE, vista(R.id.overflow).getVisibility());
		assertEquals(View.GONE, vista(R.id.refresh).getVisibility());
	}

	@Test
	public void filasNumeradasConIconoYEnlaceALaTiendaSiNoEstaInstalada() throws Exception {
		actividad = Dispositivo.abrirApp(new Intent());
		pulsar(actividad.findViewById(R.id.panelConsultarApps));

		View instalada = lista().getChildAt(0);
		// WhatsApp is first with 4 installs because it is in all four submissions; rows are
		// numbered from 1.
		assertEquals("1.WhatsApp", texto(instalada, R.id.nombre_app));
		assertEquals("4 " + str(R.string.instalaciones), texto(instalada, R.id.mensaje));
		assertEquals(View.GONE, instalada.findViewById(R.id.no_instalada).getVisibility());
		// El icono que la app tiene en el teléfono (verde en Dispositivo), no el del servidor
		Drawable propio = ((ImageView) instalada.findViewById(R.id.icono_app)).getDrawable();
		assertEquals(Color.GREEN, ((BitmapDrawable) propio).getBitmap().getPixel(0, 0));
		instalada.findViewById(R.id.panelTopApp).performClick();
		// Tapping an app that is installed starts no activity.
		assertNull(shadowOf(actividad).getNextStartedActivity());

		View otra = lista().getChildAt(1);
		assertEquals("2.App mapas", texto(otra, R.id.nombre_app));
		assertEquals("1 " + str(R.string.instalaciones), texto(otra, R.id.mensaje));
		assertEquals(View.VISIBLE, otra.findViewById(R.id.no_instalada).getVisibility());
		assertEquals(str(R.string.topapp_no_instalada), texto(otra, R.id.no_instalada));
		ImageView iconoOtra = (ImageView) otra.findViewById(R.id.icono_app);
		// The server icon loads asynchronously, so the test waits until the row shows the red
		// server bitmap.
		assertTrue(Dispositivo.esperar(() -> iconoOtra.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iconoOtra.getDrawable()).getBitmap().getPixel(1, 1) == ROJO));
		otra.findViewById(R.id.panelTopApp).performClick();
		// An app that is not installed opens its store page through a market details URI with its
		// package.
		Intent tienda = shadowOf(actividad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals("market://details?id=com.ejemplo.mapas", tienda.getDataString());
	}

	@Test
	public void panelDeBusquedaEligeAmbitoYCategoriaYRecargaBorraLaCopiaLocal() throws Exception {
		actividad = Dispositivo.abrirApp(new Intent());
		pulsar(actividad.findViewById(R.id.panelConsultarApps));
		vista(R.id.overflow).performClick();
		View panel = TopAppsFragment.mDrawerSearch.findViewById(R.id.fondo_drawer);
		assertTrue(panel.isShown());

		TopAppsFragment.mDrawerSearch.findViewById(R.id.ambito).performClick();
		Dialog ambitos = ShadowDialog.getLatestDialog();
		// The city and country options come from this phone's own submission, Madrid and Spain.
		assertEquals(Arrays.asList(str(R.string.ciudad) + ": Madrid", str(R.string.pais) + ": Spain", str(R.string.global)),
				opciones(ambitos, str(R.string.ciudad) + ": Madrid"));
		assertFalse(ambitos.isShowing());

		TopAppsFragment.mDrawerSearch.findViewById(R.id.panelCategoria).performClick();
		Dialog categorias = ShadowDialog.getLatestDialog();
		// Categories are listed by their localized names, after the all-categories entry.
		assertEquals(Arrays.asList(str(R.string.etiquetaTodasLasCategorias), "Comunicación", "Juegos", "Música y audio",
				"Noticias y revistas", "Fotografía", "Productividad", "Social", "Herramientas", "Viajes y guías",
				"El tiempo"), opciones(categorias, "Comunicación"));
		assertEquals("Comunicación", ((TextView) TopAppsFragment.mDrawerSearch.findViewById(R.id.categoria)).getText().toString());

		pulsar(TopAppsFragment.mDrawerSearch.findViewById(R.id.aceptar));
		assertFalse(panel.isShown());
		// Madrid Communication: WhatsApp is in 2 submissions, and App mensajes, Telegram and Gmail
		// in 1 each.
		assertEquals(Arrays.asList("1.WhatsApp", "2.App mensajes", "3.Telegram", "4.Gmail"), nombres());
		assertEquals("2 " + str(R.string.usuarioEn) + " Madrid", texto(lista().getChildAt(0), R.id.mensaje));

		// Otro teléfono de Madrid envía la suya: aceptar de nuevo usa la copia local, recargar no
		enviar("madrid3", "Madrid", "Spain", "org.telegram.messenger", "com.whatsapp");
		int esperas = mostrados(DialogoEspera.class);
		vista(R.id.overflow).performClick();
		pulsar(TopAppsFragment.mDrawerSearch.findViewById(R.id.aceptar));
		// Accepting the same query again shows no wait dialog and returns the stale order, so it
		// was answered from the local copy.
		assertEquals(esperas, mostrados(DialogoEspera.class));
		assertEquals(Arrays.asList("1.WhatsApp", "2.App mensajes", "3.Telegram", "4.Gmail"), nombres());
		pulsar(vista(R.id.refresh));
		// Refresh shows one more wait dialog and brings Telegram up to second place.
		assertEquals(esperas + 1, mostrados(DialogoEspera.class));
		assertEquals(Arrays.asList("1.WhatsApp", "2.Telegram", "3.App mensajes", "4.Gmail"), nombres());

		// Una categoría sin apps en el ámbito
		vista(R.id.overflow).performClick();
		TopAppsFragment.mDrawerSearch.findViewById(R.id.panelCategoria).performClick();
		opciones(ShadowDialog.getLatestDialog(), "El tiempo");
		pulsar(TopAppsFragment.mDrawerSearch.findViewById(R.id.aceptar));
		assertFalse(muestraLista());
		assertEquals(str(R.string.consulta_sin_top_apps), texto());
	}

	@Test
	public void alLlegarAlFinalCargaElBloqueSiguienteHastaQueNoHayMas() throws Exception {
		actividad = Dispositivo.abrirApp(new Intent());
		pulsar(actividad.findViewById(R.id.panelConsultarApps));
		ListView lista = lista();
		// 10 rows plus the loading footer.
		assertEquals(11, lista.getCount());
		View pie = finalConServidorOcupado(lista);
		// The second block adds the last 5 apps: 15 rows plus the footer, which stays attached but
		// hidden.
		assertTrue(Dispositivo.esperar(() -> lista.getCount() == 16));
		assertEquals(View.GONE, pie.getVisibility());
		List<String> nombres = nombres();
		assertEquals(15, nombres.size());
		assertEquals("10.App tiempo", nombres.get(9));
		assertEquals("11.Telegram", nombres.get(10));
		assertEquals("15.Twitter", nombres.get(14));

		// Otra lista (España: 10 apps, un solo bloque): el pie vuelve a verse y se va al no llegar nada
		vista(R.id.overflow).performClick();
		TopAppsFragment.mDrawerSearch.findViewById(R.id.ambito).performClick();
		opciones(ShadowDialog.getLatestDialog(), str(R.string.pais) + ": Spain");
		pulsar(TopAppsFragment.mDrawerSearch.findViewById(R.id.aceptar));
		// Spain has 10 distinct apps (5 from this phone, 2 more from Madrid2, 3 more from
		// Barcelona), so one block fills it.
		assertEquals(11, lista.getCount());
		finalConServidorOcupado(lista);
		// When the next request brings nothing, the footer is removed and only the 10 rows remain.
		assertTrue(Dispositivo.esperar(() -> lista.getFooterViewsCount() == 0));
		assertEquals(10, lista.getCount());
	}

	@Test
	public void avisoDePocosEnviosEnCadaCargaHastaMarcarNoVolverAMostrar() throws Exception {
		actividad = Dispositivo.abrirApp(new Intent());
		pulsar(actividad.findViewById(R.id.panelConsultarApps));
		Dialog aviso = ShadowDialog.getLatestDialog();
		assertTrue(aviso instanceof DialogoAviso && aviso.isShowing());
		// The global load shows the low-submissions notice with its global text.
		assertEquals(str(R.string.mensaje_numero_envios_bajo_global), texto(aviso.getWindow().getDecorView(), R.id.etiquetaAviso));

		vista(R.id.overflow).performClick();
		TopAppsFragment.mDrawerSearch.findViewById(R.id.ambito).performClick();
		opciones(ShadowDialog.getLatestDialog(), str(R.string.ciudad) + ": Madrid");
		pulsar(TopAppsFragment.mDrawerSearch.findViewById(R.id.aceptar));
		aviso = ShadowDialog.getLatestDialog();
		assertTrue(aviso instanceof DialogoAviso && aviso.isShowing());
		// For a city scope, the notice text has "(ambito)" replaced by the city name.
		assertEquals(str(R.string.mensaje_numero_envios_bajo).replace("(ambito)", "Madrid"),
				texto(aviso.getWindow().getDecorView(), R.id.etiquetaAviso));
		// Ticking the box before accepting stops the notice for later loads.
		aviso.findViewById(R.id.noVolverAPresentar).performClick();
		aviso.findViewById(R.id.botonAceptar).performClick();
		assertFalse(aviso.isShowing());

		// Counted after dismissal, so any new notice from the refresh or a new launch would raise
		// the count.
		int avisos = mostrados(DialogoAviso.class);
		pulsar(vista(R.id.refresh));
		assertTrue(muestraLista());
		// A new launch of the activity still shows no notice.
		actividad = Dispositivo.abrirApp(new Intent());
		pulsar(actividad.findViewById(R.id.panelConsultarApps));
		assertTrue(muestraLista());
		assertEquals(avisos, mostrados(DialogoAviso.class));
	}
}
