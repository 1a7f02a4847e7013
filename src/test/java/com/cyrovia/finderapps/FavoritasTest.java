/*
 * End-to-end tests of the favourite-apps feature with the app open against Servidor. Before each
 * test the server is reset, the phone prepared and the app opened. Every step goes through the UI:
 * pulsar clicks and then waits for the main looper and AsyncTask threads. Results are read from
 * pager pages, list rows, dialogs, toasts, the EstadoApp preference, the providers and, for what
 * was sent, the server itself. crearLista writes a pending list straight into the providers, so
 * tests can start with a list without running the calculation.
 */
package com.cyrovia.finderapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyrovia.finderapps.servidor.Servidor;
import com.mobeta.android.dslv.DragSortListView;

import net.syvivia.RichTextEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritasTest extends ConServidor {

	/**
	 * Reassigned when a test reopens the app; helpers such as texto(int) use the current one.
	 */
	private FragmentControlActivity actividad;
	private SharedPreferences prefs;

	@Before
	public void preparar() throws Exception {
		// Reset first, so the app opened next starts from the same server state in every test.
		Servidor.reiniciar();
		Dispositivo.preparar();
		actividad = Dispositivo.abrirApp(new Intent());
		prefs = actividad.getSharedPreferences(FragmentControlActivity.PREFERENCIAS, 0);
	}

	@Test
	public void pantallaPrincipalCuentaAppsYSigueElEstado() throws Exception {
		View principal = pagina(0);
		// With no list yet, the page shows installed apps, hides the favourites count and greys
		// the consult panel; clicking that panel only shows a toast.
		assertEquals("7", texto(principal, R.id.numeroApps));
		assertEquals(texto(R.string.mensaje_apps_instaladas), texto(principal, R.id.apps_instaladas));
		assertEquals(View.GONE, principal.findViewById(R.id.apps_favoritas).getVisibility());
		assertEquals(texto(R.string.sugerencia_quieres_saber), texto(principal, R.id.sugerencia));
		assertEquals(texto(R.string.calcular_apps_favoritas), texto(principal, R.id.calcularMisApps));
		assertEquals(0xFFD0D0D0, colorFondo(principal.findViewById(R.id.panelConsultarApps)));
		pulsar(principal.findViewById(R.id.panelConsultarApps));
		assertEquals(texto(R.string.descubrir_apps_favoritas_desactivado_1), toast());

		crearLista(3);
		// EstadoApp is written straight into the preferences and the app reopened so the page
		// reads it. With a list in state 4, the consult panel is active and moves the pager to
		// page 2.
		prefs.edit().putInt("EstadoApp", 4).commit();
		actividad = Dispositivo.abrirApp(new Intent());
		principal = pagina(0);
		assertEquals("3 " + texto(R.string.mensaje_apps_favoritas), texto(principal, R.id.apps_favoritas));
		assertEquals(texto(R.string.sugerencia_consulta), texto(principal, R.id.sugerencia));
		assertEquals(texto(R.string.actualizar_apps_favoritas), texto(principal, R.id.calcularMisApps));
		assertEquals(0xFFFFFFFF, colorFondo(principal.findViewById(R.id.panelConsultarApps)));
		pulsar(principal.findViewById(R.id.panelConsultarApps));
		assertEquals(2, FragmentControlActivity.tabHost.getCurrentItem());

		// For state 2 the app is not reopened: selecting page 0 again is enough for the page to
		// pick up the new state.
		prefs.edit().putInt("EstadoApp", 2).commit();
		FragmentControlActivity.tabHost.setCurrentItem(0);
		Dispositivo.asentar();
		assertEquals(texto(R.string.sugerencia_comparte), texto(principal, R.id.sugerencia));
		pulsar(principal.findViewById(R.id.panelConsultarApps));
		assertEquals(texto(R.string.descubrir_apps_favoritas_desactivado_2), toast());

		shadowOf((ConnectivityManager) actividad.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int panel : new int[] { R.id.panelCompartirMisApps, R.id.panelConsultarApps, R.id.panelCompartir }) {
			// Reset before each click so every check reads the toast of its own panel rather than
			// one left from the panel before.
			ShadowToast.reset();
			pulsar(principal.findViewById(panel));
			assertEquals(texto(R.string.mensajeSinConexion), toast());
		}
	}

	@Test
	public void calcularGuardaLaListaOrdenadaPorPuntos() throws Exception {
		// Two running services for Telegram and two recent tasks for Twitter are the only usage
		// set up here, and the ranking asserted below depends on them.
		ActivityManager am = (ActivityManager) actividad.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> servicios = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			ActivityManager.RunningServiceInfo servicio = new ActivityManager.RunningServiceInfo();
			servicio.service = new ComponentName("org.telegram.messenger", "org.telegram.messenger.S" + i);
			servicios.add(servicio);
		}
		shadowOf(am).setServices(servicios);
		List<ActivityManager.RecentTaskInfo> recientes = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			ActivityManager.RecentTaskInfo tarea = new ActivityManager.RecentTaskInfo();
			tarea.baseIntent = new Intent().setComponent(new ComponentName("com.twitter.android", "com.twitter.android.Inicio"));
			recientes.add(tarea);
		}
		shadowOf(am).setRecentTasks(recientes);

		// Accepting the description dialog starts the calculation. The wait ends when the latest
		// dialog shows the finish message; EstadoApp is then 2, and closing the dialog leaves the
		// pager on page 1.
		pulsar(pagina(0).findViewById(R.id.panelCalcularMisApps));
		assertEquals(texto(R.string.descripcion_calcular_apps_favoritas), textoDialogo());
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonAceptar));
		assertTrue(Dispositivo.esperar(() -> texto(R.string.fin_calcular_apps_favoritas).equals(textoDialogo())));
		assertEquals(2, prefs.getInt("EstadoApp", -1));
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonAceptar));

		// Twitter 2+3+3, Telegram 2+2+1+1, WhatsApp 3+2, Spotify 2+2, Gmail 1+2; la recién instalada no entra
		assertEquals(Arrays.asList("com.twitter.android", "org.telegram.messenger", "com.whatsapp", "com.spotify.music", "com.google.android.gm"), paquetesEnOrden());
		assertEquals(1, FragmentControlActivity.tabHost.getCurrentItem());
		assertEquals("5 " + texto(R.string.mensaje_apps_favoritas), texto(pagina(0), R.id.apps_favoritas));
		// Row labels carry the position: the first is "1.Twitter" and the fifth "5.Gmail".
		assertEquals("1.Twitter", texto(fila(0), R.id.nombre_app));
		assertEquals("5.Gmail", texto(fila(4), R.id.nombre_app));

		// Recalcular tras un envío: confirmación y estado 3
		LocalProviderMisApps.actualizarPorEnvio(actividad, LocalProviderMisApps.hayPendienteEnvio(actividad));
		// Once actualizarPorEnvio marks the list as sent, recalculating asks for confirmation with
		// botonConfirmar instead of botonAceptar and ends in EstadoApp 3.
		pulsar(pagina(0).findViewById(R.id.panelCalcularMisApps));
		assertEquals(texto(R.string.descripcion_actualizar_apps_favoritas), textoDialogo());
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonConfirmar));
		assertTrue(Dispositivo.esperar(() -> texto(R.string.fin_calcular_apps_favoritas).equals(textoDialogo())));
		assertEquals(3, prefs.getInt("EstadoApp", -1));
		assertEquals(5, paquetesEnOrden().size());
	}

	@Test
	public void cancelarElCalculoDesdeMisAppsNoDejaLista() throws Exception {
		FragmentControlActivity.tabHost.setCurrentItem(1);
		Dispositivo.asentar();
		ViewFlipper flipper = (ViewFlipper) pagina(1).findViewById(R.id.flipperMisApps);
		// Child 1 of the flipper is what the Mis apps page shows with no list.
		assertEquals(1, flipper.getDisplayedChild());
		List<Runnable> retenidas = new ArrayList<>();
		// AsyncTasks are held in retenidas instead of run, so the progress dialog is still open
		// when its positive button is pressed.
		ShadowPausedAsyncTask.overrideExecutor(retenidas::add);
		pulsar(pagina(1).findViewById(R.id.panelCalcularMisApps));
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonAceptar));
		ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progreso.isShowing());
		pulsar(progreso.getButton(DialogInterface.BUTTON_POSITIVE));
		// Restoring the executor and running the held tasks by hand lets the cancelled work finish
		// afterwards. It must leave no list and EstadoApp at 1.
		ShadowPausedAsyncTask.reset();
		for (Runnable r : retenidas)
			r.run();
		Dispositivo.asentar();
		assertFalse(progreso.isShowing());
		assertFalse(LocalProviderMisApps.hay(actividad));
		assertEquals(1, prefs.getInt("EstadoApp", -1));
	}

	@Test
	public void miListaSeEditaArrastrandoConFlechasYDeslizando() throws Exception {
		DragSortListView lista = abrirMiLista(17);
		// With a pending list of 17, the list has one footer: the view the sharing test clicks at
		// position 17.
		assertEquals(1, lista.getFooterViewsCount());
		assertEquals("1.App 1", texto(fila(0), R.id.nombre_app));
		assertEquals("17.App 17", texto(fila(16), R.id.nombre_app));
		// Rows 15 and 16 differ in header colour, matching the fifteen apps the sharing test
		// expects the server to receive.
		assertEquals(0xFF487FB2, colorFondo(fila(14).findViewById(R.id.cabeceraMiApp)));
		assertEquals(0xFFB34858, colorFondo(fila(15).findViewById(R.id.cabeceraMiApp)));

		View overflow = pagina(1).findViewById(R.id.overflow);
		assertEquals(View.VISIBLE, overflow.getVisibility());
		// The overflow button turns on dragging. The moves and removals below go through
		// DragSortListView as a drag would.
		pulsar(overflow);
		assertTrue(lista.isDragEnabled());
		// moveItem(4, 1) lifts app 5 from index 4 and drops it at index 1, giving 1, 5, 2, 3, 4;
		// the row labels are renumbered to match.
		lista.moveItem(4, 1);
		Dispositivo.asentar();
		assertEquals(orden(1, 5, 2, 3, 4), paquetesEnOrden().subList(0, 5));
		assertEquals("2.App 5", texto(fila(1), R.id.nombre_app));
		// moveItem(0, 3) then moves app 1 from the top to index 3, giving 5, 2, 3, 1, 4.
		lista.moveItem(0, 3);
		Dispositivo.asentar();
		assertEquals(orden(5, 2, 3, 1, 4), paquetesEnOrden().subList(0, 5));

		// The arrow on the first row sends app 5 to the bottom, at index 16. The arrow on the last
		// row then moves it up one place, to index 14, before apps 16 and 17.
		pulsar(fila(0).findViewById(R.id.click_down_up));
		assertEquals("com.prueba.app5", paquetesEnOrden().get(16));
		pulsar(fila(16).findViewById(R.id.click_down_up));
		assertEquals(orden(15, 5, 16, 17), paquetesEnOrden().subList(13, 17));

		// At this point the order starts 2, 3, 1. Removing index 1 drops app 3 and renumbers, so
		// app 1 at index 1 reads "2.App 1".
		lista.removeItem(1);
		Dispositivo.asentar();
		assertEquals(16, paquetesEnOrden().size());
		assertFalse(paquetesEnOrden().contains("com.prueba.app3"));
		assertEquals("2.App 1", texto(fila(1), R.id.nombre_app));
	}

	@Test
	public void tocarUnaAppMuestraSuFichaYLaRecomienda() throws Exception {
		crearLista(3);
		FragmentControlActivity.tabHost.setCurrentItem(1);
		Dispositivo.asentar();
		View fila = fila(0);
		// The info button is hidden until the row's panel is tapped.
		assertEquals(View.GONE, fila.findViewById(R.id.info).getVisibility());
		pulsar(fila.findViewById(R.id.panelMiApp));
		assertEquals(View.VISIBLE, fila.findViewById(R.id.info).getVisibility());

		// Ficha en la tienda: la página https mientras nada atiende market://, luego market://
		shadowOf(Dispositivo.app()).checkActivities(true);
		atenderVista("com.android.chrome", "https");
		pulsar(fila.findViewById(R.id.info));
		assertEquals("https://play.google.com/store/apps/details?id=com.prueba.app1", shadowOf(Dispositivo.app()).getNextStartedActivity().getDataString());
		atenderVista(Dispositivo.TIENDA, "market");
		pulsar(fila.findViewById(R.id.info));
		assertEquals("market://details?id=com.prueba.app1", shadowOf(Dispositivo.app()).getNextStartedActivity().getDataString());

		// Sharing first opens the text editor with the default recommendation text; accepting then
		// shows the apps that take the shared text.
		pulsar(fila.findViewById(R.id.share));
		RichTextEditor editor = (RichTextEditor) ShadowDialog.getLatestDialog().findViewById(R.id.texto);
		assertEquals(texto(R.string.etiquetaRecomiendoApp), editor.getText());
		editor.setText("Mira esta");
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonAceptar));
		ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lista_actividades);
		List<String> paquetes = new ArrayList<>();
		for (int i = 0; i < apps.getAdapter().getCount(); i++)
			paquetes.add(texto(apps.getAdapter().getView(i, null, apps), R.id.packageName));
		// Sorted before comparing, since only the set of packages is checked, not their order.
		assertEquals(Arrays.asList("com.google.android.gm", "com.twitter.android", "com.whatsapp"), paquetes.stream().sorted().collect(Collectors.toList()));
		int twitter = paquetes.indexOf("com.twitter.android");
		apps.performItemClick(apps.getAdapter().getView(twitter, null, apps), twitter, twitter);
		Dispositivo.asentar();
		Intent envio = shadowOf(Dispositivo.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("com.twitter.android", envio.getPackage());
		// The sent text is the edited text, a blank line made of a space, then the https store
		// link.
		assertEquals("Mira esta\n \nhttps://play.google.com/store/apps/details?id=com.prueba.app1", envio.getStringExtra(Intent.EXTRA_TEXT));
		// Opening the share editor again shows the last text used, not the default.
		pulsar(fila.findViewById(R.id.share));
		assertEquals("Mira esta", ((RichTextEditor) ShadowDialog.getLatestDialog().findViewById(R.id.texto)).getText());
	}

	@Test
	public void compartirMiListaDesdeElPieEnviaLasQuinceYLaBloquea() throws Exception {
		DragSortListView lista = abrirMiLista(17);
		// Position 17 is the footer, after the 17 rows.
		View pie = lista.getAdapter().getView(17, null, lista);
		pulsar(pie);
		assertEquals(texto(R.string.descripcion_compartir_apps_favoritas), textoDialogo());
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonConfirmar));
		assertTrue(Dispositivo.esperar(() -> texto(R.string.fin_compartir_apps_favoritas).equals(textoDialogo())));
		// A finished share leaves EstadoApp at 4, no pending list and a sent one.
		assertEquals(4, prefs.getInt("EstadoApp", -1));
		assertEquals(-1, LocalProviderMisApps.hayPendienteEnvio(actividad));
		assertTrue(LocalProviderMisApps.hayEnviada(actividad) > 0);

		// The server's copy of the last upload is read back: it must hold the city Madrid and only
		// the first fifteen apps, the last being app 15.
		JSONObject enviada = new JSONObject(Servidor.responder("leer_ultimo_envio.php", Collections.singletonMap("deviceid", FragmentControlActivity.getDeviceId(actividad))));
		assertEquals("Madrid", enviada.getJSONObject("MISAPPS").getString("CIUDAD"));
		assertEquals(15, enviada.getJSONArray("MIAPP").length());
		assertEquals("com.prueba.app15", enviada.getJSONArray("MIAPP").getJSONObject(14).getString("PAQUETE"));
		assertTrue(Servidor.responder("leer_top_apps.php", parametros("tipo_ambito", "3", "ambito", "", "categoria", "")).contains("\"R\":10"));

		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonAceptar));
		// After sharing, the list is locked: no footer, no overflow button and no dragging.
		assertEquals(0, lista.getFooterViewsCount());
		assertEquals(View.GONE, pagina(1).findViewById(R.id.overflow).getVisibility());
		assertFalse(lista.isDragEnabled());
	}

	@Test
	public void compartirMiListaSinListaSinLocalizacionOConFallo() throws Exception {
		View panel = pagina(0).findViewById(R.id.panelCompartirMisApps);
		pulsar(panel);
		// With no list, the share panel only shows a toast.
		assertEquals(texto(R.string.compartir_apps_favoritas_desactivado_1), toast());

		int id = crearLista(3);
		// Clearing both the stored location and the list's own leaves nothing to send. Confirming
		// then ends in the no-GPS dialog and marks the location as pending.
		prefs.edit().remove("ciudad").remove("pais").commit();
		LocalProviderMisApps.actualizarLocalizacion(actividad, id, "", "");
		pulsar(panel);
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonConfirmar));
		assertEquals(texto(R.string.compartir_apps_favoritas_sin_gps), textoDialogo());
		assertTrue(prefs.getBoolean("localizacionPendiente", false));

		prefs.edit().putString("ciudad", "Madrid").putString("pais", "Spain").commit();
		// With the server stopped, a failed send shows mensajeError and keeps the list pending.
		// The finally block restarts the server so later tests and the class teardown find it
		// running.
		Servidor.parar();
		try {
			pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonAceptar));
			pulsar(panel);
			pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonConfirmar));
			assertTrue(Dispositivo.esperar(() -> ShadowToast.getLatestToast() != null && texto(R.string.mensajeError).equals(toast())));
			assertEquals(id, LocalProviderMisApps.hayPendienteEnvio(actividad));

			// Without URL_SERVER the app reports maintenance instead. The list still stays
			// pending, with EstadoApp 1.
			prefs.edit().remove("URL_SERVER").commit();
			pulsar(panel);
			pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonConfirmar));
			assertTrue(Dispositivo.esperar(() -> texto(R.string.mensaje_tareas_mantenimiento).equals(toast())));
			assertEquals(id, LocalProviderMisApps.hayPendienteEnvio(actividad));
			assertEquals(1, prefs.getInt("EstadoApp", -1));
		} finally {
			Servidor.arrancar();
		}

		// Back online, the share succeeds, after which the panel only shows a toast.
		pulsar(panel);
		pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.botonConfirmar));
		assertTrue(Dispositivo.esperar(() -> texto(R.string.fin_compartir_apps_favoritas).equals(textoDialogo())));
		pulsar(panel);
		assertEquals(texto(R.string.compartir_apps_favoritas_desactivado_2), toast());
	}

	@Test
	public void laLocalizacionSeGuardaAlEmpezarYLaBuscaElServicioSiQuedoPendiente() throws Exception {
		// The location set by preparar is already stored when the app starts.
		assertEquals("Madrid", prefs.getString("ciudad", null));
		assertEquals("Spain", prefs.getString("pais", null));

		// A Paris location and address are added and the location marked pending. The service
		// started through ServicioReceiver with accion 2 then has something new to find.
		Dispositivo.situarEn(48.8566, 2.3522, "Paris", "France");
		prefs.edit().putBoolean("localizacionPendiente", true).commit();
		new ServicioReceiver().onReceive(actividad, new Intent().putExtra("accion", 2));
		Intent servicio = shadowOf(Dispositivo.app()).getNextStartedService();
		assertEquals(2, servicio.getIntExtra("accion", -1));
		Robolectric.buildService(Servicio.class, servicio).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) actividad.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the single notification, then checks that Paris was stored and the pending
		// flag cleared.
		assertTrue(Dispositivo.esperar(() -> shadowOf(nm).size() == 1));
		assertEquals("Paris", prefs.getString("ciudad", null));
		assertEquals("France", prefs.getString("pais", null));
		assertFalse(prefs.getBoolean("localizacionPendiente", true));
		Notification aviso = shadowOf(nm).getAllNotifications().get(0);
		// The notification's custom view is inflated here to read its text.
		View vista = aviso.contentView.apply(actividad, null);
		assertEquals(texto(R.string.mensaje_localizacion_encontrada), texto(vista, R.id.texto_notificacion));
	}

	// ---- ayudantes ----

	private View pagina(int i) {
		// Returns the view of the page's fragment from the adapter; callers assume the page has
		// already been created.
		return ((FragmentStatePagerAdapter) FragmentControlActivity.tabHost.getAdapter()).getItem(i).getView();
	}

	/** Una lista pendiente de n apps, mostrada en la página Mis apps. */
	private DragSortListView abrirMiLista(int n) throws Exception {
		crearLista(n);
		FragmentControlActivity.tabHost.setCurrentItem(1);
		Dispositivo.asentar();
		return (DragSortListView) pagina(1).findViewById(android.R.id.list);
	}

	private View fila(int posicion) {
		ListView lista = (ListView) pagina(1).findViewById(android.R.id.list);
		// Builds a new row from the adapter with no view to reuse, rather than reading a child on
		// screen, so rows off screen can be checked too.
		return lista.getAdapter().getView(posicion, null, lista);
	}

	/** Una actividad del teléfono que abre direcciones de ese esquema. */
	private static void atenderVista(String paquete, String esquema) {
		ComponentName vista = new ComponentName(paquete, paquete + ".Vista");
		shadowOf(Dispositivo.app().getPackageManager()).addActivityIfNotPresent(vista);
		IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
		filtro.addCategory(Intent.CATEGORY_DEFAULT);
		filtro.addDataScheme(esquema);
		shadowOf(Dispositivo.app().getPackageManager()).addIntentFilterForActivity(vista, filtro);
	}

	private static Map<String, String> parametros(String... claveValor) {
		Map<String, String> mapa = new HashMap<>();
		for (int i = 0; i < claveValor.length; i += 2)
			mapa.put(claveValor[i], claveValor[i + 1]);
		return mapa;
	}

	private static int colorFondo(View vista) {
		// Reads the first colour of a GradientDrawable background; any other background type
		// throws ClassCastException.
		return ((GradientDrawable) vista.getBackground()).getColors()[0];
	}

	private static void pulsar(View vista) throws Exception {
		vista.performClick();
		// Settling after each click lets background results reach the UI before the next
		// assertion.
		Dispositivo.asentar();
	}

	private String texto(int id) {
		return actividad.getText(id).toString();
	}

	private static String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	private static String textoDialogo() {
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// Null when no dialog is showing. The text comes from etiquetaAviso, or from
		// etiquetaConfirmacion in dialogs without that label.
		if (dialogo == null || !dialogo.isShowing())
			return null;
		TextView etiqueta = (TextView) dialogo.findViewById(R.id.etiquetaAviso);
		if (etiqueta == null)
			etiqueta = (TextView) dialogo.findViewById(R.id.etiquetaConfirmacion);
		return etiqueta == null ? null : etiqueta.getText().toString();
	}

	private static String toast() {
		// A toast whose custom view holds R.id.text must have been shown. With none,
		// getLatestToast is null and this throws.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** Una lista pendiente de n apps instaladas (com.prueba.app1..n, ORDEN 1..n), guardada como la guarda la app. */
	private int crearLista(int n) throws Exception {
		int id = LocalProviderMisApps.altaMisApps(actividad, "Madrid", "Spain");
		for (int i = 1; i <= n; i++) {
			// Each app is also installed on the phone, 100 days old, so the list refers to real
			// packages.
			Dispositivo.instalarApp("com.prueba.app" + i, "App " + i, 100, Dispositivo.TIENDA, Color.GRAY);
			LocalProviderMiApp.altaMiApp(actividad, id, "com.prueba.app" + i, "App " + i, "", "0", n - i, i);
		}
		return id;
	}

	private static List<String> orden(int... numeros) {
		List<String> paquetes = new ArrayList<>();
		for (int n : numeros)
			paquetes.add("com.prueba.app" + n);
		return paquetes;
	}

	/** Paquetes de la lista guardada por ORDEN; comprueba que ningún ORDEN se repite. */
	private List<String> paquetesEnOrden() {
		Cursor c = actividad.getContentResolver().query(LocalProviderMiApp.CONTENT_URI, LocalProviderMiApp.PROJECTION_MI_APP, null, null, "ORDEN");
		List<String> paquetes = new ArrayList<>();
		int anterior = 0;
		while (c.moveToNext()) {
			// ORDEN must strictly increase and start above 0, so a repeated or non-positive ORDEN
			// fails here.
			assertTrue(c.getInt(c.getColumnIndex("ORDEN")) > anterior);
			anterior = c.getInt(c.getColumnIndex("ORDEN"));
			paquetes.add(c.getString(c.getColumnIndex("PAQUETE_APP")));
		}
		c.close();
		return paquetes;
	}
}
