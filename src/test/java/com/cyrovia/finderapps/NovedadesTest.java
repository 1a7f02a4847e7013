/*
 * Tests the news pipeline from the alarm to the screen: a broadcast to ServicioReceiver starts
 * Servicio. Its action 1 stores news and resources through LocalProviderNoticia and
 * LocalProviderRecurso and posts notification 1, and its action 2 prunes them. Boot completion
 * must schedule both alarms, and other tests open the news page and its detail activity over the
 * rows the alarm stored. preparar sets the preferences left by the first launch and by location,
 * Madrid in Spain, which decide which news arrive. dispararAlarma must run first in any test that
 * needs stored news, and ids, filas and fila turn stored or visible rows into short id strings for
 * comparison.
 */
package com.cyrovia.finderapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// Alta para que quepan todas las filas (por debajo de 1024 px, que agranda la letra)
@Config(qualifiers = "h1000dp")
public class NovedadesTest extends ConServidor {

	private Application app;
	private SharedPreferences preferencias;
	private NotificationManager notificaciones;
	/**
	 * Set by abrirNovedades; used to pause the activity and to read the activities it starts.
	 */
	private FragmentControlActivity principal;

	@Before
	public void preparar() {
		Dispositivo.preparar();
		app = Dispositivo.app();
		notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Lo que dejan el primer arranque y la localización
		preferencias = app.getSharedPreferences(FragmentControlActivity.PREFERENCIAS, 0);
		// commit writes synchronously, so the values are in place before any service reads them.
		preferencias.edit().putBoolean("notificarNovedades", true).putString("ciudad", "Madrid").putString("pais", "Spain").commit();
	}

	/** La alarma llega a ServicioReceiver, que arranca Servicio; se ejecuta como Android y se espera a que acabe. */
	private void dispararAlarma(int accion) throws Exception {
		// An explicit intent aimed at ServicioReceiver, carrying the action the way a scheduled
		// alarm does.
		app.sendBroadcast(new Intent(app, ServicioReceiver.class).putExtra("accion", accion));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the receiver's startService, so the recorded intent is checked
		// and then used to create and start the service by hand.
		Intent arranque = shadowOf(app).getNextStartedService();
		assertEquals(accion, arranque.getIntExtra("accion", 0));
		ServiceController<Servicio> servicio = Robolectric.buildService(Servicio.class, arranque).create().startCommand(0, 1);
		// Waits until the service has called stopSelf, taken as the sign that its storing and
		// notifying are over.
		assertTrue(Dispositivo.esperar(() -> shadowOf(servicio.get()).isStoppedBySelf()));
	}

	private String textoNotificacion() {
		// Notification 1's custom contentView is inflated into a throwaway FrameLayout to read the
		// text the user sees.
		Notification notificacion = shadowOf(notificaciones).getNotification(1);
		TextView texto = (TextView) notificacion.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.texto_notificacion);
		return texto.getText().toString();
	}

	/**
	 * Stored rows that match seleccion (all rows when null), ordered by IDNOTICIA. Each row is its
	 * id plus n for unread or l for read, so four unread rows give "1n 2n 3n 4n".
	 */
	private String ids(String seleccion) {
		Cursor c = app.getContentResolver().query(LocalProviderNoticia.CONTENT_URI, null, seleccion, null, "IDNOTICIA");
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext())
			ids.append(c.getInt(c.getColumnIndex("IDNOTICIA"))).append(c.getInt(c.getColumnIndex("NOTICIA_LEIDA")) == 0 ? "n " : "l ");
		c.close();
		return ids.toString().trim();
	}

	@Test
	public void alarmaDeNovedadesGuardaLasNuevasYAvisa() throws Exception {
		dispararAlarma(1);

		// Las de Madrid, España y generales, en estado 2 y sin leer; la de París no
		assertEquals("1n 2n 3n 4n", ids("ESTADO_NOTICIA=2"));
		// 901 is an image, 902 holds stored content and 903 is a link to the given URL.
		assertEquals(LocalProviderRecurso.RECURSO_IMAGEN, LocalProviderRecurso.getTipoRecurso(app, 901));
		assertTrue(LocalProviderRecurso.tieneContenido(app, 902));
		assertEquals("http://apps.example/", LocalProviderRecurso.getRecursoUrl(app, 903));
		// With several new items, the text is the generic message followed by the app name; the
		// extras carry the same text for EXTRA_TEXT.
		assertEquals(app.getString(R.string.mensajeNotificacionNovedades) + " " + app.getString(R.string.app_name), textoNotificacion());
		Bundle extras = shadowOf(notificaciones).getNotification(1).extras;
		assertEquals(app.getString(R.string.app_name), extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(textoNotificacion(), extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Al pulsarla se abre la app en la página de novedades
		Intent destino = shadowOf(shadowOf(notificaciones).getNotification(1).contentIntent).getSavedIntent();
		Dispositivo.abrirApp(destino);
		assertEquals(FragmentControlActivity.PANTALLA_NOVEDADES, FragmentControlActivity.tabHost.getCurrentItem());
	}

	@Test
	public void sinAvisoConElAjusteApagadoYConUnaSolaNovedadSuTitulo() throws Exception {
		// El ajuste de notificar novedades apagado: se guardan, pero no se avisa
		preferencias.edit().putBoolean("notificarNovedades", false).commit();
		// With the flag off, the news are still stored and left unread, but nothing is notified.
		dispararAlarma(1);
		assertEquals("1n 2n 3n 4n", ids(null));
		assertTrue(shadowOf(notificaciones).getAllNotifications().isEmpty());

		// Encendido y en París solo llega la 5: el aviso lleva su título
		preferencias.edit().putBoolean("notificarNovedades", true).putString("ciudad", "Paris").putString("pais", "France").commit();
		// With the flag on and the location in Paris, only news 5 is new; a single new item makes
		// its own title the notification text.
		dispararAlarma(1);
		assertEquals("1n 2n 3n 4n 5n", ids(null));
		assertEquals("Más apps favoritas en Paris", textoNotificacion());
	}

	@Test
	public void recolectorBorraCaducadasLasQuePasanDeVeinteYRecursosSinUso() throws Exception {
		// Stores news 1 to 4 and resources 901 to 903 before the extra rows are added.
		dispararAlarma(1);
		// 18 más recientes, un icono y una imagen sin noticia, y una semilla (899 o menos)
		for (int i = 100; i < 118; i++) {
			// Ids 100 to 117 with FECHA_ALTA growing with the id, all newer than news 1; with the
			// four from the alarm, 22 rows are stored.
			ContentValues noticia = new ContentValues();
			noticia.put("IDNOTICIA", i);
			noticia.put("ESTADO_NOTICIA", 2);
			noticia.put("FECHA_ALTA", String.valueOf(1750000000 + i));
			app.getContentResolver().insert(LocalProviderNoticia.CONTENT_URI, noticia);
		}
		// 950 is an icon, kept although no news uses it; 951 is an image no news uses and must go;
		// 800 lies in the seed range and must survive.
		LocalProviderRecurso.altaRecurso(app, 950, "icono", "com.whatsapp", new byte[] { 1 });
		LocalProviderRecurso.altaRecurso(app, 951, "imagen", "suelta.png", new byte[] { 1 });
		LocalProviderRecurso.altaRecurso(app, 800, "imagen", "semilla.png", new byte[] { 1 });

		// Action 2 runs the collector.
		dispararAlarma(2);

		// La 4 caducó; de las 21 restantes sobra la más antigua, la 1, y con ella su imagen 901
		Cursor c = app.getContentResolver().query(LocalProviderNoticia.CONTENT_URI, null, null, null, "IDNOTICIA");
		// Trace: 22 rows minus expired news 4 leaves 21. That is over the limit of 20, so the
		// oldest, news 1, goes, leaving 2, 3 and 100 to 117 in id order.
		assertEquals(20, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getInt(c.getColumnIndex("IDNOTICIA")));
		c.moveToNext();
		assertEquals(3, c.getInt(c.getColumnIndex("IDNOTICIA")));
		c.close();
		// Dropping news 1 removes its image 901, while 902 and 903 still belong to news 2 and 3.
		assertNull(LocalProviderRecurso.existeRecurso(app, 901));
		assertNull(LocalProviderRecurso.existeRecurso(app, 951));
		for (int recurso : new int[] { 902, 903, 950, 800 })
			assertNotNull(LocalProviderRecurso.existeRecurso(app, recurso));
	}

	@Test
	public void alArrancarElTelefonoSeProgramanLasDosAlarmas() throws Exception {
		AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// An implicit boot broadcast; the app's receiver for it must schedule exactly two alarms.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowAlarmManager.ScheduledAlarm> programadas = shadowOf(alarmas).getScheduledAlarms();
		assertEquals(2, programadas.size());
		long recolector = 0;
		// Each alarm's PendingIntent targets ServicioReceiver. Action 1 repeats every 900000 ms
		// and action 2 once a day, and the collector's first trigger is kept for the later
		// comparison.
		for (ShadowAlarmManager.ScheduledAlarm alarma : programadas) {
			Intent aviso = shadowOf(alarma.operation).getSavedIntent();
			assertEquals(ServicioReceiver.class.getName(), aviso.getComponent().getClassName());
			if (aviso.getIntExtra("accion", 0) == 1) {
				assertEquals(900000L, alarma.getIntervalMs());
			} else {
				assertEquals(2, aviso.getIntExtra("accion", 0));
				assertEquals(Dispositivo.DIA, alarma.getIntervalMs());
				recolector = alarma.getTriggerAtMs();
			}
			// Al sonar llega a ServicioReceiver, que arranca Servicio con su acción
			alarma.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(aviso.getIntExtra("accion", 0), shadowOf(app).getNextStartedService().getIntExtra("accion", 0));
		}
		// The collector's first run lies in the future, not at the moment of booting.
		assertTrue(recolector > System.currentTimeMillis());

		// Otro arranque más tarde no retrasa el recolector, que ya existe
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		programadas = shadowOf(alarmas).getScheduledAlarms();
		assertEquals(2, programadas.size());
		for (ShadowAlarmManager.ScheduledAlarm alarma : programadas)
			if (shadowOf(alarma.operation).getSavedIntent().getIntExtra("accion", 0) == 2)
				assertEquals(recolector, alarma.getTriggerAtMs());
	}

	/** Abre la app y, desde el menú lateral, la página de novedades. */
	private ListView abrirNovedades() throws Exception {
		principal = Dispositivo.abrirApp(new Intent());
		FragmentControlActivity.mDrawer.findViewById(R.id.bloque_novedades).performClick();
		Dispositivo.asentar();
		assertEquals(FragmentControlActivity.PANTALLA_NOVEDADES, FragmentControlActivity.tabHost.getCurrentItem());
		// The list of the news fragment, reached through the activity's novedadFragment field.
		return principal.novedadFragment.getListView();
	}

	/**
	 * Searches only rows attached to the list, so a row outside the visible area gives null; rows
	 * without an idnovedad view, such as the footer, are skipped.
	 */
	private View fila(ListView lista, int id) {
		for (int i = 0; i < lista.getChildCount(); i++) {
			TextView idNovedad = (TextView) lista.getChildAt(i).findViewById(R.id.idnovedad);
			if (idNovedad != null && idNovedad.getText().toString().equals(String.valueOf(id)))
				return lista.getChildAt(i);
		}
		return null;
	}

	/**
	 * The ids of the visible rows in display order, separated by spaces, such as "4 3 2 1"; the
	 * footer adds nothing.
	 */
	private String filas(ListView lista) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < lista.getChildCount(); i++) {
			TextView idNovedad = (TextView) lista.getChildAt(i).findViewById(R.id.idnovedad);
			if (idNovedad != null)
				ids.append(idNovedad.getText()).append(' ');
		}
		return ids.toString().trim();
	}

	private String textoToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void paginaDeNovedadesMuestraLasNuevasYAlSalirQuedanLeidas() throws Exception {
		dispararAlarma(1);
		ListView lista = abrirNovedades();

		// Newest first; all four are unread, which shows as a bold title.
		assertEquals("4 3 2 1", filas(lista));
		assertEquals("Nueva app favorita en Madrid", ((TextView) fila(lista, 3).findViewById(R.id.titulo_novedad)).getText().toString());
		assertEquals(Typeface.BOLD, ((TextView) fila(lista, 3).findViewById(R.id.titulo_novedad)).getTypeface().getStyle());
		// La imagen 901 por ImageLoader, el icono de PDF para el 902; sin imagen si solo hay enlace o nada
		ImageView imagen = (ImageView) fila(lista, 1).findViewById(R.id.imagen_novedad);
		// Image 901 arrives asynchronously, so the test waits for a bitmap. The PDF row gets the
		// pdf_grande resource, and rows 3 and 4 hide the image view.
		assertTrue(Dispositivo.esperar(() -> imagen.getDrawable() instanceof BitmapDrawable));
		assertEquals(R.drawable.pdf_grande, shadowOf(((ImageView) fila(lista, 2).findViewById(R.id.imagen_novedad)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, fila(lista, 3).findViewById(R.id.imagen_novedad).getVisibility());
		assertEquals(View.GONE, fila(lista, 4).findViewById(R.id.imagen_novedad).getVisibility());

		// Salir de la app (pasa a segundo plano) las marca leídas
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(principal);
		assertEquals("1l 2l 3l 4l", ids(null));
	}

	@Test
	public void paginaVaciaYPieQueCargaAntiguasSinConexionOSinMas() throws Exception {
		// The list lives in a ViewFlipper, which shows the empty view while nothing is stored.
		ViewFlipper flipper = (ViewFlipper) abrirNovedades().getParent();
		assertEquals(R.id.sinNovedades, flipper.getCurrentView().getId());

		// Con la 3 y la 4 guardadas, el pie pide al servidor las anteriores a la 3
		dispararAlarma(1);
		// Keeps only 3 and 4 of the four stored items, so the footer has older news to ask for.
		app.getContentResolver().delete(LocalProviderNoticia.CONTENT_URI, "IDNOTICIA<?", new String[] { "3" });
		ListView lista = abrirNovedades();
		assertEquals("4 3", filas(lista));
		ConnectivityManager conectividad = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = conectividad.getActiveNetworkInfo();
		// With a null active network, the footer shows a toast instead of asking the server.
		shadowOf(conectividad).setActiveNetworkInfo(null);
		lista.findViewById(R.id.fondo_cargar_mas_items).performClick();
		assertEquals(app.getString(R.string.mensajeSinConexionCargarNovedades), textoToast());

		// With the network back, the footer fetches news 2 and shows no toast. A further click
		// brings nothing more and shows the no-more-news toast.
		shadowOf(conectividad).setActiveNetworkInfo(red);
		ShadowToast.reset();
		lista.findViewById(R.id.fondo_cargar_mas_items).performClick();
		// Loading is asynchronous, so the test waits for news 2 to appear at the end of the list.
		assertTrue(Dispositivo.esperar(() -> filas(lista).equals("4 3 2")));
		Dispositivo.asentar();
		assertNull(ShadowToast.getLatestToast());
		lista.findViewById(R.id.fondo_cargar_mas_items).performClick();
		assertTrue(Dispositivo.esperar(() -> ShadowToast.getLatestToast() != null));
		assertEquals(app.getString(R.string.mensajeSinMasNovedades), textoToast());
	}

	private String texto(Activity actividad, int id) {
		return ((TextView) actividad.findViewById(id)).getText().toString();
	}

	@Test
	public void tocarUnaFilaAbreSuDetalleConEnlaceAppYVolver() throws Exception {
		dispararAlarma(1);
		ListView lista = abrirNovedades();
		View fila = fila(lista, 3);
		// Clicks row 3 at its list position; the detail activity is then built by hand from the
		// recorded intent.
		lista.performItemClick(fila, lista.getPositionForView(fila), 0);
		Intent intent = shadowOf(principal).getNextStartedActivity();
		assertEquals(NovedadDetalleActivity.class.getName(), intent.getComponent().getClassName());
		NovedadDetalleActivity detalle = Robolectric.buildActivity(NovedadDetalleActivity.class, intent).setup().get();

		// The expected date comes from FragmentControlActivity.getFecha, so both sides use the
		// same formatting.
		assertEquals(FragmentControlActivity.getFecha(1740823200L), texto(detalle, R.id.fechaAltaNovedad));
		assertEquals("Nueva app favorita en Madrid", texto(detalle, R.id.titulo_novedad));
		assertEquals("Mapas ha entrado entre las apps favoritas de la gente de Madrid.", texto(detalle, R.id.texto1_novedad));
		assertEquals("Toca aquí para ver Mapas en la tienda.", texto(detalle, R.id.texto2_novedad));
		// News 3 has neither a third text block nor an image.
		assertEquals(View.GONE, detalle.findViewById(R.id.novedad3).getVisibility());
		assertEquals(View.GONE, detalle.findViewById(R.id.imagen1).getVisibility());

		// El enlace abre el navegador y el panel de la app su ficha en la tienda
		assertEquals("http://apps.example/", texto(detalle, R.id.url_novedad));
		// The link opens as a VIEW intent on its URL, and the app panel opens the store page of
		// the app's package.
		detalle.findViewById(R.id.url_novedad).performClick();
		Intent web = shadowOf(detalle).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://apps.example/", web.getDataString());
		assertEquals("Mapas", texto(detalle, R.id.nombre_app));
		detalle.findViewById(R.id.panelAccesoApp).performClick();
		assertEquals("market://details?id=com.ejemplo.mapas", shadowOf(detalle).getNextStartedActivity().getDataString());

		// Each back button finishes the detail; a fresh activity is built for the second button
		// because the first one is already finishing.
		detalle.findViewById(R.id.botonVolverFlecha).performClick();
		assertTrue(detalle.isFinishing());
		detalle = Robolectric.buildActivity(NovedadDetalleActivity.class, intent).setup().get();
		detalle.findViewById(R.id.botonVolverIcono).performClick();
		assertTrue(detalle.isFinishing());

		// Una novedad que ya no está guardada cierra el detalle sin mostrar nada
		detalle = Robolectric.buildActivity(NovedadDetalleActivity.class, intent.putExtra("idNovedad", 999)).setup().get();
		assertTrue(detalle.isFinishing());
	}

	@Test
	public void detalleConImagenOConPdfQueSeAbreGuardadoODescargado() throws Exception {
		dispararAlarma(1);
		NovedadDetalleActivity detalle = Robolectric.buildActivity(NovedadDetalleActivity.class,
				new Intent(app, NovedadDetalleActivity.class).putExtra("idNovedad", 1)).setup().get();
		// News 1 shows the second text block and an image, but no first text and no app panel.
		assertEquals("Bienvenido", texto(detalle, R.id.titulo_novedad));
		assertEquals(View.GONE, detalle.findViewById(R.id.texto1_novedad).getVisibility());
		assertEquals(View.VISIBLE, detalle.findViewById(R.id.texto2_novedad).getVisibility());
		assertEquals(View.GONE, detalle.findViewById(R.id.panelAccesoApp).getVisibility());
		ImageView imagen = (ImageView) detalle.findViewById(R.id.imagen1);
		assertTrue(Dispositivo.esperar(() -> imagen.getDrawable() instanceof BitmapDrawable));

		// El PDF: sin visor solo un aviso; con visor se abre el guardado
		detalle = Robolectric.buildActivity(NovedadDetalleActivity.class,
				new Intent(app, NovedadDetalleActivity.class).putExtra("idNovedad", 2)).setup().get();
		ImageView pdf = (ImageView) detalle.findViewById(R.id.imagen1);
		assertEquals(R.drawable.pdf_grande, shadowOf(pdf.getDrawable()).getCreatedFromResId());
		pdf.performClick();
		// No activity handles PDFs yet, so the click only shows a toast and starts nothing.
		assertEquals(app.getString(R.string.mensajeSinAplicacionPDF), textoToast());
		assertNull(shadowOf(detalle).getNextStartedActivity());

		// A viewer for application/pdf makes the same click start an activity.
		ComponentName visor = new ComponentName("com.ejemplo.visor", "com.ejemplo.visor.Ver");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(visor);
		IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
		filtro.addCategory(Intent.CATEGORY_DEFAULT);
		filtro.addDataType("application/pdf");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(visor, filtro);
		pdf.performClick();
		Intent abrir = shadowOf(detalle).getNextStartedActivity();
		assertEquals("application/pdf", abrir.getType());
		byte[] guardado = LocalProviderRecurso.getRecursoPdf(app, 902);
		// The started intent points at a file whose bytes equal stored resource 902.
		assertArrayEquals(guardado, Files.readAllBytes(new File(abrir.getData().getPath()).toPath()));

		// Sin contenido guardado se descarga antes del servidor
		ContentValues vacio = new ContentValues();
		// An empty RECURSO counts as no stored content, so the next click downloads the file
		// before opening it.
		vacio.put("RECURSO", "");
		app.getContentResolver().update(LocalProviderRecurso.CONTENT_URI, vacio, "IDRECURSO=?", new String[] { "902" });
		pdf.performClick();
		// Copied into an effectively final local for the lambda below.
		NovedadDetalleActivity abierta = detalle;
		// peekNextStartedActivity leaves the intent in place so it can still be taken at the end;
		// the downloaded bytes must equal the earlier ones.
		assertTrue(Dispositivo.esperar(() -> shadowOf(abierta).peekNextStartedActivity() != null));
		assertArrayEquals(guardado, LocalProviderRecurso.getRecursoPdf(app, 902));
		assertEquals("application/pdf", shadowOf(detalle).getNextStartedActivity().getType());
	}
}
