/*
 * Robolectric tests that run the app's provider classes against the in-process Servidor, then
 * check both the local content providers and what the server stored. Each test starts from an
 * emptied server and a prepared device. It seeds submissions from other devices with
 * Servidor.guardarEnvio, then opens the app or calls a Global* provider directly. The results are
 * read back through columna, or through consultar for the server side. The server is driven
 * through static calls, so a test that stops it must restart it in a finally block, or every later
 * test would run without a server.
 */
package com.cyrovia.finderapps;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.widget.TextView;

import com.cyrovia.finderapps.servidor.Servidor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServidorTest extends ConServidor {

	/**
	 * Application context of the prepared device, set in preparar and used for every provider
	 * query and preference read.
	 */
	private Context contexto;
	/**
	 * Id under which the app sends this phone's list, so a submission seeded with it is treated as
	 * this phone's own last submission.
	 */
	private String deviceId;
	/**
	 * Base64 PNG of a blank 48x48 bitmap, passed as the third (icon) column of seeded submissions.
	 */
	private String icono;

	@Before
	public void preparar() throws Exception {
		// The server is emptied before the device is prepared, so submissions, categories and news
		// from earlier tests cannot change the counts asserted here.
		Servidor.reiniciar();
		Dispositivo.preparar();
		contexto = Dispositivo.app();
		deviceId = FragmentControlActivity.getDeviceId(contexto);
		Bitmap imagen = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect; the encoded icon keeps the
		// 48-pixel size.
		imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
		icono = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
	}

	/** Valores de una columna de las filas que cumplen la selección, en el orden dado. */
	private List<String> columna(Uri uri, String columna, String seleccion, String orden, String... args) {
		// Comes back as strings even for numeric columns, which is why callers compare against
		// String.valueOf of constants.
		List<String> valores = new ArrayList<String>();
		// An empty vararg becomes null selection arguments rather than an empty array; a null
		// projection returns all columns so any column name can be read.
		Cursor cursor = contexto.getContentResolver().query(uri, null, seleccion, args.length == 0 ? null : args, orden);
		while (cursor.moveToNext())
			valores.add(cursor.getString(cursor.getColumnIndex(columna)));
		cursor.close();
		return valores;
	}

	@Test
	public void primerArranqueRecuperaElUltimoEnvioYLasCategorias() throws Exception {
		// Each app row is {package, name, icon}; a null icon is allowed. Seeding this phone's id
		// makes the first launch restore these two apps.
		Servidor.guardarEnvio(deviceId, "Madrid", "Spain", new String[][] {
			{ "com.whatsapp", "WhatsApp", null }, { "com.ejemplo.mapas", "Mapas", null } });
		// A second device adds only its app's category. Madrid's apps give Communication and
		// Travel & Local, this one gives Games, so the category table later holds exactly three
		// rows.
		Servidor.guardarEnvio("OTRO", "Paris", "France", new String[][] { { "com.ejemplo.juego", "Juego", null } });

		// With no preferences yet, this launch is a first start: it stores the server URL,
		// restores the last submission and writes the QR image.
		FragmentControlActivity actividad = Dispositivo.abrirApp(new Intent());

		SharedPreferences prefs = contexto.getSharedPreferences(FragmentControlActivity.PREFERENCIAS, 0);
		assertEquals("http://apps.example/php/", prefs.getString("URL_SERVER", null));
		// EstadoApp 4 is the value left after a restored submission; the stopped-server test
		// expects ESTADO_SIN_CALCULO instead, and calcularMisApps waits for 2.
		assertEquals(4, prefs.getInt("EstadoApp", -1));
		assertEquals(Collections.singletonList("Madrid"), columna(LocalProviderMisApps.CONTENT_URI, "CIUDAD", null, null));
		assertEquals(String.valueOf(LocalProviderMisApps.ESTADO_ENVIADO), columna(LocalProviderMisApps.CONTENT_URI, "ESTADO", null, null).get(0));
		// Ordering by ORDEN checks that the restored apps keep the order in which they were sent.
		assertEquals(Arrays.asList("com.whatsapp", "com.ejemplo.mapas"), columna(LocalProviderMiApp.CONTENT_URI, "PAQUETE_APP", null, "ORDEN"));
		assertEquals(Arrays.asList("Communication", "Travel & Local"), columna(LocalProviderMiApp.CONTENT_URI, "CATEGORIA", null, "ORDEN"));

		File qr = new File(actividad.getExternalCacheDir(), "QRDeviceID.jpg");
		assertTrue(qr.exists());
		Bitmap imagen = BitmapFactory.decodeFile(qr.getPath());
		// The QR image of the device id is written at 200 pixels wide regardless of the 48-pixel
		// icons.
		assertEquals(200, imagen.getWidth());

		// Categories arrive in the background after the activity opens, so the test waits for
		// three rows before comparing the alphabetical order.
		assertTrue(Dispositivo.esperar(() -> columna(LocalProviderCategoria.CONTENT_URI, "CATEGORIA", null, "CATEGORIA").size() == 3));
		assertEquals(Arrays.asList("Communication", "Games", "Travel & Local"), columna(LocalProviderCategoria.CONTENT_URI, "CATEGORIA", null, "CATEGORIA"));
	}

	/** Respuesta del servidor a un script, como JSON. */
	private static JSONObject consultar(String script, String... claveValor) throws Exception {
		// Arguments are read as key, value pairs, so ("deviceid", id) becomes {deviceid=id}; an
		// odd count throws on the missing value.
		Map<String, String> parametros = new HashMap<String, String>();
		for (int i = 0; i < claveValor.length; i += 2)
			parametros.put(claveValor[i], claveValor[i + 1]);
		// Calls the server's script handler directly, bypassing the app, to see what the server
		// actually holds.
		return new JSONObject(Servidor.responder(script, parametros));
	}

	/** Calcula la lista como el botón de calcular y devuelve su id. */
	private int calcularMisApps(FragmentControlActivity actividad) throws Exception {
		// Runs the same task the calculate button starts; it completes asynchronously.
		new CalcularMisApps(actividad, actividad, null, new Handler()).execute();
		// EstadoApp reaching 2 is taken as the sign that the computed list has been stored
		// locally.
		assertTrue(Dispositivo.esperar(() -> contexto.getSharedPreferences(FragmentControlActivity.PREFERENCIAS, 0).getInt("EstadoApp", -1) == 2));
		// Reads the id of the first MisApps row, the list the task has just stored.
		return Integer.parseInt(columna(LocalProviderMisApps.CONTENT_URI, "IDMISAPPS", null, null).get(0));
	}

	/** Envía la lista como el botón de compartir y devuelve el texto del aviso que muestra. */
	private String enviarConAviso(FragmentControlActivity actividad, int idMisApps) throws Exception {
		// Toasts from earlier steps are cleared so the wait below only ends on the toast from this
		// send.
		ShadowToast.reset();
		new EnviarMisApps(actividad, actividad, null, idMisApps, null).execute();
		assertTrue(Dispositivo.esperar(() -> ShadowToast.getLatestToast() != null));
		// The toast text is read from the R.id.text view inside the toast's own view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void enviarMisAppsMandaLaListaYSusIconosSeDescargan() throws Exception {
		FragmentControlActivity actividad = Dispositivo.abrirApp(new Intent());
		// Calculates the list from the apps on the test device; it must not be empty for the send
		// and icon checks to mean anything.
		int idMisApps = calcularMisApps(actividad);
		List<String> paquetes = columna(LocalProviderMiApp.CONTENT_URI, "PAQUETE_APP", null, "ORDEN");
		assertFalse(paquetes.isEmpty());

		// The provider is called directly instead of through EnviarMisApps, so its return code can
		// be checked.
		assertEquals(GlobalProviderMisApps.OPERACION_CORRECTA, GlobalProviderMisApps.enviarMisApps(contexto, idMisApps));

		assertEquals(String.valueOf(LocalProviderMisApps.ESTADO_ENVIADO), columna(LocalProviderMisApps.CONTENT_URI, "ESTADO", null, null).get(0));
		// A successful send marks the row ESTADO_ENVIADO and fills FECHA_ENVIO.
		assertFalse(columna(LocalProviderMisApps.CONTENT_URI, "FECHA_ENVIO", null, null).get(0).isEmpty());
		JSONObject envio = consultar("leer_ultimo_envio.php", "deviceid", deviceId);
		assertEquals("Madrid", envio.getJSONObject("MISAPPS").getString("CIUDAD"));
		JSONArray apps = envio.getJSONArray("MIAPP");
		List<String> enviadas = new ArrayList<String>();
		for (int i = 0; i < apps.length(); i++)
			enviadas.add(apps.getJSONObject(i).getString("PAQUETE"));
		// The server keeps the apps in the same ORDEN sequence as the local list.
		assertEquals(paquetes, enviadas);
		// Su top global trae el icono de cada app como recurso vacío, que se descarga como lo hace ImageLoader
		assertTrue(GlobalProviderTopApps.leerTopApps(contexto, 3, null, null) > 0);
		int idIcono = LocalProviderRecurso.getIdRecurso(contexto, paquetes.get(0));
		// The icon resource row exists after the top-apps read but has no content until it is
		// downloaded.
		assertFalse(LocalProviderRecurso.tieneContenido(contexto, idIcono));
		// A successful download returns the id it was asked for; an id the server does not know,
		// such as 999, gives ERROR_DESCARGA instead.
		assertEquals(idIcono, GlobalProviderRecurso.descargaRecurso(contexto, idIcono));
		assertEquals(LocalProviderRecurso.ICONO, LocalProviderRecurso.getTipoRecurso(contexto, idIcono));
		// Decoding at scale 1f returns the icon at its stored 48-pixel width.
		assertEquals(48, LocalProviderRecurso.getRecursoImagen(false, 0, contexto, idIcono, 1f, 0).getWidth());
		assertEquals(GlobalProviderRecurso.ERROR_DESCARGA, GlobalProviderRecurso.descargaRecurso(contexto, 999));
	}

	/** Paquetes de la lista de top apps indicada, en el orden en que llegaron. */
	private List<String> topApps(int idTopApps) {
		// Ordering by IDAPP gives the rows in insertion order, which is the order the server
		// returned them.
		return columna(LocalProviderTopApp.CONTENT_URI, "PAQUETE_APP", "IDTOPAPPS=?", "IDAPP", String.valueOf(idTopApps));
	}

	@Test
	public void leerTopAppsPorAmbitoCategoriaYBloqueSiguiente() throws Exception {
		// Madrid has two submissions. WhatsApp and Telegram appear in both and Gmail in one, which
		// gives the city ranking asserted below and a submission count of 2.
		Servidor.guardarEnvio("M1", "Madrid", "Spain", new String[][] { { "com.whatsapp", "WhatsApp", icono }, { "org.telegram.messenger", "Telegram", icono } });
		Servidor.guardarEnvio("M2", "Madrid", "Spain", new String[][] { { "org.telegram.messenger", "Telegram", icono }, { "com.whatsapp", "WhatsApp", icono }, { "com.google.android.gm", "Gmail", icono } });
		// Barcelona adds only Twitter, so Spain's ranking has Telegram and WhatsApp with 2 each
		// and Twitter and Gmail with 1 each.
		Servidor.guardarEnvio("B1", "Barcelona", "Spain", new String[][] { { "com.twitter.android", "Twitter", icono } });
		String[] otras = { "mensajes", "red", "mapas", "fotos", "musica", "juego", "notas", "noticias", "tiempo", "linterna" };
		// Paris sends WhatsApp plus ten other apps, bringing the global total to 14 distinct
		// packages. That is more than the first block of 10 holds.
		String[][] paris = new String[otras.length + 1][];
		paris[0] = new String[] { "com.whatsapp", "WhatsApp", icono };
		for (int i = 0; i < otras.length; i++)
			paris[i + 1] = new String[] { "com.ejemplo." + otras[i], otras[i], icono };
		Servidor.guardarEnvio("P1", "Paris", "France", paris);
		Dispositivo.abrirApp(new Intent());

		// Scope 1 is read with a city name, 2 with a country name and 3 with neither; the return
		// value is the local id of the list stored for that query.
		int ciudad = GlobalProviderTopApps.leerTopApps(contexto, 1, "Madrid", null);
		assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger", "com.google.android.gm"), topApps(ciudad));
		assertEquals(2, LocalProviderTopApps.getNumeroEnvios(contexto, ciudad));
		int pais = GlobalProviderTopApps.leerTopApps(contexto, 2, "Spain", null);
		assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger", "com.twitter.android", "com.google.android.gm"), topApps(pais));
		// The category filter applies to the global scope. WhatsApp (3 submissions) leads, then
		// Telegram (2), then the single-submission Communication apps.
		int comunicacion = GlobalProviderTopApps.leerTopApps(contexto, 3, null, "Communication");
		assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger", "com.ejemplo.mensajes", "com.google.android.gm"), topApps(comunicacion));
		assertEquals(Collections.nCopies(4, "Communication"), columna(LocalProviderTopApp.CONTENT_URI, "CATEGORIA", "IDTOPAPPS=?", null, String.valueOf(comunicacion)));

		// Un bloque de 10 y, pidiendo como la lista al llegar al final, los 4 que siguen
		int global = GlobalProviderTopApps.leerTopApps(contexto, 3, null, null);
		assertEquals(10, topApps(global).size());
		// The first row under this ordering gives the NUMERO and PAQUETE_APP passed as the
		// position to continue from, as the list does when scrolled to its end.
		Cursor ultima = contexto.getContentResolver().query(LocalProviderTopApp.CONTENT_URI, null, "IDTOPAPPS=?",
				new String[] { String.valueOf(global) }, "NUMERO ASC, COEFICIENTE DESC, PAQUETE_APP DESC");
		ultima.moveToFirst();
		// The same id is returned because the next block is appended to the existing list rather
		// than stored as a new one.
		assertEquals(global, GlobalProviderTopApps.leerTopApps(contexto, 3, null, null,
				ultima.getInt(ultima.getColumnIndex("NUMERO")), ultima.getString(ultima.getColumnIndex("PAQUETE_APP"))));
		ultima.close();
		List<String> todas = topApps(global);
		// 10 from the first block plus the remaining 4, with no package repeated and the top two
		// unchanged.
		assertEquals(14, todas.size());
		assertEquals(14, new HashSet<String>(todas).size());
		assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger"), todas.subList(0, 2));
	}

	@Test
	public void novedadesNuevasYAntiguasConSusRecursos() throws Exception {
		Dispositivo.abrirApp(new Intent());
		// Local news is deleted so the last saved update date reflects no news, and every news
		// item on the server counts as new.
		contexto.getContentResolver().delete(LocalProviderNoticia.CONTENT_URI, null, null);

		// Como Servicio: las posteriores a la última fecha guardada (ninguna aún), de Madrid, Spain y generales
		assertEquals(4, GlobalProviderNovedad.leeNuevasNovedadesSinRecursos(contexto, LocalProviderNoticia.getUltimaFechaActualizacion(contexto), 2));
		assertEquals(Arrays.asList("1", "2", "3", "4"), columna(LocalProviderNoticia.CONTENT_URI, "IDNOTICIA", null, "IDNOTICIA"));
		assertEquals(Arrays.asList("Bienvenido", "Más apps favoritas en GLOBAL", "Nueva app favorita en Madrid", "Mensajes supera los 100 usuarios"),
				columna(LocalProviderNoticia.CONTENT_URI, "TITULO_NOTICIA", null, "IDNOTICIA"));
		assertEquals("Toca aquí para ver Mapas en la tienda.", columna(LocalProviderNoticia.CONTENT_URI, "DESCRIPCION2_NOTICIA", "IDNOTICIA=3", null).get(0));
		// Resources 901 to 903 come with the news: a 160-pixel image, a PDF whose bytes start with
		// the PDF signature, and a URL.
		assertEquals(160, LocalProviderRecurso.getRecursoImagen(false, 0, contexto, 901, 1f, 0).getWidth());
		assertEquals("%PDF", new String(LocalProviderRecurso.getRecursoPdf(contexto, 902), 0, 4, "ISO-8859-1"));
		assertEquals("http://apps.example/", LocalProviderRecurso.getRecursoUrl(contexto, 903));
		// Read again from the newly saved date, nothing is newer, so the count is 0.
		assertEquals(0, GlobalProviderNovedad.leeNuevasNovedadesSinRecursos(contexto, LocalProviderNoticia.getUltimaFechaActualizacion(contexto), 2));

		// Como NovedadFragment con la lista vacía: las de título traducible, sin repetir recursos
		contexto.getContentResolver().delete(LocalProviderNoticia.CONTENT_URI, null, null);
		// Starting from -1 reads older news for an empty list; only the three with translatable
		// titles come back.
		assertEquals(3, GlobalProviderNovedad.leeAntiguasNovedadesSinRecursos(contexto, -1, 2));
		assertEquals(Arrays.asList("2", "3", "4"), columna(LocalProviderNoticia.CONTENT_URI, "IDNOTICIA", null, "IDNOTICIA"));
		// The id range keeps icons and other resources out of the check; each news resource is
		// stored once even though it was fetched twice.
		assertEquals(Arrays.asList("901", "902", "903"), columna(LocalProviderRecurso.CONTENT_URI, "IDRECURSO", "IDRECURSO>900 AND IDRECURSO<1000", "IDRECURSO"));
	}

	@Test
	public void servidorCaidoDaLosErroresDeLaApp() throws Exception {
		// The server is stopped before the app first opens, so nothing in this test can have
		// reached it.
		Servidor.parar();
		try {
			// Caído desde el primer arranque: sin dominio, sin restaurar, sin QR; compartir avisa de mantenimiento
			FragmentControlActivity actividad = Dispositivo.abrirApp(new Intent());
			SharedPreferences prefs = contexto.getSharedPreferences(FragmentControlActivity.PREFERENCIAS, 0);
			assertNull(prefs.getString("URL_SERVER", null));
			// With no server, nothing is restored, and EstadoApp stays at the no-calculation value
			// instead of 4.
			assertEquals(FragmentControlActivity.ESTADO_SIN_CALCULO, prefs.getInt("EstadoApp", -1));
			assertFalse(new File(actividad.getExternalCacheDir(), "QRDeviceID.jpg").exists());
			// Calculating the list needs only the device, so it still succeeds.
			int idMisApps = calcularMisApps(actividad);
			// Without a stored domain, sharing shows the maintenance message and leaves the list
			// ESTADO_CREADO.
			assertEquals(contexto.getString(R.string.mensaje_tareas_mantenimiento), enviarConAviso(actividad, idMisApps));
			assertEquals(String.valueOf(LocalProviderMisApps.ESTADO_CREADO), columna(LocalProviderMisApps.CONTENT_URI, "ESTADO", null, null).get(0));
			assertTrue(GlobalProviderTopApps.leerTopApps(contexto, 1, "Madrid", null) < 0);

			// Caído tras guardar el dominio: error al compartir y en cada lectura
			Servidor.arrancar();
			GlobalProvider.getDominioDesdeWeb(contexto);
			Servidor.parar();
			// With a domain stored, the same send shows the generic error instead of the
			// maintenance notice.
			assertEquals(contexto.getString(R.string.mensajeError), enviarConAviso(actividad, idMisApps));
			assertEquals(String.valueOf(LocalProviderMisApps.ESTADO_CREADO), columna(LocalProviderMisApps.CONTENT_URI, "ESTADO", null, null).get(0));
			// Reads report failure through a negative id, ERROR_DESCARGA or a count of 0 instead
			// of throwing.
			assertTrue(GlobalProviderTopApps.leerTopApps(contexto, 1, "Madrid", null) < 0);
			assertEquals(GlobalProviderRecurso.ERROR_DESCARGA, GlobalProviderRecurso.descargaRecurso(contexto, 901));
			assertEquals(0, GlobalProviderNovedad.leeNuevasNovedadesSinRecursos(contexto, "", 2));
			assertEquals(0, GlobalProviderNovedad.leeAntiguasNovedadesSinRecursos(contexto, -1, 2));
			// Las categorías guardadas siguen ahí si no llegan otras
			LocalProviderCategoria.altaCategoria(contexto, "Games");
			// An update that gets no answer leaves the stored category in place instead of
			// clearing the table.
			GlobalProviderCategoria.actualizarCategorias(contexto);
			assertEquals(Arrays.asList("Games"), columna(LocalProviderCategoria.CONTENT_URI, "CATEGORIA", null, null));
		} finally {
			// Restarting here runs even after a failed assertion, so the next test finds the
			// server running.
			Servidor.arrancar();
		}
	}
}
