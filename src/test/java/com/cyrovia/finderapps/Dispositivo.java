/*
 * Static helpers that stand in for the phone. preparar grants permissions, installs the APPS list
 * through the package manager shadow and sets a last known location; abrirApp then opens
 * FragmentControlActivity and waits for its pager. esperar and asentar are the waiting primitives
 * used throughout: both pump the main looper and let real background threads run for wall-clock
 * time. State lives in the shared Robolectric application and in SombraGeocoder.direcciones, which
 * situarEn only ever appends to.
 */
package com.cyrovia.finderapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * La parte del teléfono en las pruebas y en el arranque: permisos concedidos al instalar, apps de
 * usuario instaladas con su actividad de inicio, icono, fecha e instalador, y la última
 * localización conocida con su dirección. Y la espera a que el hilo principal y las tareas en
 * segundo plano terminen.
 */
public class Dispositivo {

	/**
	 * Milliseconds in one day. Being long, it keeps dias * DIA in long arithmetic.
	 */
	public static final long DIA = 24L * 60 * 60 * 1000;
	public static final String TIENDA = "com.android.vending";

	/** Apps de usuario del teléfono de prueba: paquete, nombre, días desde su instalación. */
	public static final Object[][] APPS = {
		{ "com.whatsapp", "WhatsApp", 400 },
		{ "com.spotify.music", "Spotify", 200 },
		{ "org.telegram.messenger", "Telegram", 100 },
		{ "com.google.android.gm", "Gmail", 40 },
		{ "com.twitter.android", "Twitter", 20 },
		{ "com.ejemplo.nueva", "Recién instalada", 2 } };

	public static final String[] PERMISOS = {
		"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
		"android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE",
		"android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.ACCESS_FINE_LOCATION", "android.permission.GET_TASKS",
		"android.permission.WRITE_EXTERNAL_STORAGE" };

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** El teléfono tal como lo encuentra la app: permisos, apps instaladas y localización. */
	public static void preparar() {
		shadowOf(app()).grantPermissions(PERMISOS);
		// One colour per entry of APPS, picked by index, so APPS cannot grow past six entries
		// unless a colour is added here.
		int[] colores = { Color.GREEN, Color.BLUE, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW };
		for (int i = 0; i < APPS.length; i++)
			instalarApp((String) APPS[i][0], (String) APPS[i][1], (Integer) APPS[i][2], TIENDA, colores[i]);
		// These are the values the tests later find stored as ciudad and pais.
		situarEn(40.4168, -3.7038, "Madrid", "Spain");
	}

	/** Instala una app de usuario con actividad de inicio, que además comparte texto plano. */
	public static void instalarApp(String paquete, String nombre, int dias, String instalador, int color) {
		PackageInfo paquetInfo = new PackageInfo();
		paquetInfo.packageName = paquete;
		// dias is widened to long by DIA: 400 days is 400 × 86 400 000 = 34 560 000 000 ms, far
		// beyond int range.
		paquetInfo.firstInstallTime = System.currentTimeMillis() - dias * DIA;
		paquetInfo.applicationInfo = new ApplicationInfo();
		paquetInfo.applicationInfo.packageName = paquete;
		paquetInfo.applicationInfo.nonLocalizedLabel = nombre;
		shadowOf(app().getPackageManager()).installPackage(paquetInfo);

		// Each app gets two activities: a launcher entry and a target for ACTION_SEND of
		// text/plain, which the share dialog in FavoritasTest looks up.
		ComponentName inicio = new ComponentName(paquete, paquete + ".Inicio");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(inicio);
		IntentFilter filtroInicio = new IntentFilter(Intent.ACTION_MAIN);
		filtroInicio.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(inicio, filtroInicio);

		ComponentName compartir = new ComponentName(paquete, paquete + ".Compartir");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(compartir);
		IntentFilter filtroCompartir = new IntentFilter(Intent.ACTION_SEND);
		filtroCompartir.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// The type is well formed, so the catch below only turns a checked exception into an
			// unchecked one.
			filtroCompartir.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(compartir, filtroCompartir);

		app().getPackageManager().setInstallerPackageName(paquete, instalador);
		Bitmap icono = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icono.eraseColor(color);
		BitmapDrawable dibujo = new BitmapDrawable(app().getResources(), icono);
		// El mismo icono por PackageManager.getApplicationIcon y por ApplicationInfo.loadIcon
		shadowOf(app().getPackageManager()).setApplicationIcon(paquete, dibujo);
		shadowOf(app().getPackageManager()).setUnbadgedApplicationIcon(paquete, dibujo);
	}

	/** Última localización conocida del teléfono y la dirección que su geocodificador da para ella. */
	public static void situarEn(double latitud, double longitud, String ciudad, String pais) {
		// Only the GPS provider gets a last known location; other providers have none.
		Location localizacion = new Location(LocationManager.GPS_PROVIDER);
		localizacion.setLatitude(latitud);
		localizacion.setLongitude(longitud);
		localizacion.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, localizacion);
		Address direccion = new Address(Locale.US);
		direccion.setLatitude(latitud);
		direccion.setLongitude(longitud);
		direccion.setLocality(ciudad);
		direccion.setCountryName(pais);
		// Each call adds one more address, and nothing in this class removes earlier ones.
		SombraGeocoder.direcciones.add(direccion);
	}

	/** Ejecuta el hilo principal y deja correr el segundo plano hasta que se cumple la condición. */
	public static boolean esperar(Callable<Boolean> condicion) throws Exception {
		// The loop runs at most 400 rounds of 25 ms, about 10 s of sleeping. The condition is
		// checked right after each looper run, so a condition that already holds returns after one
		// round without sleeping.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.call())
				return true;
			// Real sleeping, not shadow time, is what lets AsyncTask threads make progress between
			// checks.
			Thread.sleep(25);
		}
		return false;
	}

	/** Ejecuta el hilo principal y el segundo plano hasta que no queda nada pendiente. */
	public static void asentar() throws Exception {
		// A short head start lets work just handed to a background thread show up as a running
		// AsyncTask thread before the first check.
		Thread.sleep(100);
		// Settled means the main looper has nothing due and no thread whose name starts with
		// AsyncTask is RUNNABLE. Blocked or waiting threads count as settled, and the false from a
		// timeout is ignored.
		esperar(() -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(h -> h.getName().startsWith("AsyncTask") && h.getState() == Thread.State.RUNNABLE));
	}

	/**
	 * Abre la app desde el lanzador, como Android, y espera a que muestre el paginador. La ventana
	 * está en modo táctil, como en un teléfono que se toca: sin él, la barra de pestañas puede
	 * quedarse con el foco y con la primera tecla de menú.
	 */
	public static FragmentControlActivity abrirApp(Intent intent) throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// setup drives the activity through create, start and resume and makes it visible.
		ActivityController<FragmentControlActivity> controlador = Robolectric.buildActivity(FragmentControlActivity.class, intent).setup();
		final FragmentControlActivity actividad = controlador.get();
		// Both waits ignore timeouts, so the activity is returned even if the pager never appears;
		// callers find out from their own assertions.
		esperar(() -> actividad.findViewById(R.id.tabcontent) != null);
		asentar();
		return actividad;
	}
}
