/*
 * Sustituto del servidor PHP de la aplicación (los scripts de http://apps.example/php/) y, a
 * través de ServicioQR, del servicio de gráficos que genera los códigos QR
 * (http://chart.apis.google.com/chart). Ninguno de los dos está disponible aquí.
 *
 * Corre dentro del mismo proceso con com.sun.net.httpserver en 127.0.0.1 (puerto 80 por defecto,
 * pues las URL de la aplicación no llevan puerto); el fichero stubs/hosts lleva apps.example y
 * chart.apis.google.com a 127.0.0.1 con -Djdk.net.hosts.file. Los envíos y los iconos se guardan en
 * memoria mientras corre; las noticias y el catálogo de la tienda se leen de noticias.json y
 * catalogo.json, junto a este fichero, con la ruta relativa al directorio del proyecto.
 *
 * Todos los scripts reciben parámetros de formulario (POST) y responden texto. Un error responde
 * MYSQLERROR y "nada" responde null donde la aplicación lo comprueba.
 */
package com.cyrovia.finderapps.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Servidor {

	public static final int PUERTO = 80;
	public static final String ERROR = "MYSQLERROR";

	// Carpeta de noticias.json y catalogo.json, relativa al directorio del proyecto
	public static final String CARPETA_DATOS = "stubs/server/com/cyrovia/finderapps/servidor";

	// Nombre del tipo icono de R.array.tipo_recurso (posición 3)
	public static final String TIPO_ICONO = "icono";

	// Apps por bloque de leer_top_apps.php y noticias por bloque de leer_antiguas_noticias.php
	public static final int BLOQUE_TOP_APPS = 10;
	public static final int BLOQUE_NOTICIAS = 10;

	// Los iconos recibidos toman ids desde aquí; los recursos de noticias.json van por debajo
	private static final int PRIMER_ID_ICONO = 1000;

	private static HttpServer servidor;
	private static int puerto;

	// paquete -> categoría inglesa de la tienda
	private static Map<String, String> catalogo;
	// noticias de noticias.json, en su orden
	private static List<JSONObject> noticias;
	// id -> recurso (los de noticias.json y los iconos recibidos)
	private static Map<Integer, Recurso> recursos;
	// deviceId -> último envío de ese dispositivo
	private static Map<String, Envio> envios;
	private static int siguienteIdIcono;

	private static class Recurso {
		String tipo;
		String nombre;
		String contenido; // Base64
		String fecha;
	}

	private static class Envio {
		String ciudad;
		String pais;
		long fecha; // segundos
		List<AppEnviada> apps = new ArrayList<AppEnviada>();
	}

	private static class AppEnviada {
		String paquete;
		String nombre;
		int orden;
	}

	/**
	 * Arranca el servidor en 127.0.0.1:80 con el estado vacío.
	 */
	public static void arrancar() throws IOException {
		arrancar(PUERTO);
	}

	public static synchronized void arrancar(int puertoEscucha) throws IOException {
		reiniciar();
		// Escucha en la dirección local a la que el fichero de hosts lleva apps.example (127.0.0.1)
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("apps.example"), puertoEscucha), 0);
		puerto = servidor.getAddress().getPort();
		servidor.createContext("/php/", new HttpHandler() {
			public void handle(HttpExchange intercambio) throws IOException {
				String ruta = intercambio.getRequestURI().getPath();
				String script = ruta.substring(ruta.lastIndexOf('/') + 1);
				String respuesta;
				try {
					respuesta = responder(script, leerParametros(intercambio));
				} catch (RuntimeException e) {
					respuesta = ERROR;
				}
				if (respuesta == null) {
					enviar(intercambio, 404, "text/plain", new byte[0]);
				} else {
					enviar(intercambio, 200, "text/html; charset=UTF-8", respuesta.getBytes("UTF-8"));
				}
			}
		});
		servidor.createContext("/chart", new ServicioQR());
		servidor.start();
	}

	public static synchronized void parar() {
		if (servidor != null) {
			servidor.stop(0);
			servidor = null;
		}
	}

	/**
	 * Puerto en que escucha (útil si se arrancó con el puerto 0).
	 */
	public static int getPuerto() {
		return puerto;
	}

	/**
	 * Borra los envíos y los iconos y vuelve a leer noticias.json y catalogo.json.
	 */
	public static synchronized void reiniciar() throws IOException {
		try {
			catalogo = new HashMap<String, String>();
			JSONObject datosCatalogo = new JSONObject(leerFichero("catalogo.json"));
			Iterator<String> paquetes = datosCatalogo.keys();
			while (paquetes.hasNext()) {
				String paquete = paquetes.next();
				catalogo.put(paquete, datosCatalogo.getString(paquete));
			}

			JSONObject datosNoticias = new JSONObject(leerFichero("noticias.json"));
			recursos = new HashMap<Integer, Recurso>();
			JSONArray listaRecursos = datosNoticias.getJSONArray("recursos");
			for (int i = 0; i < listaRecursos.length(); i++) {
				JSONObject datoRecurso = listaRecursos.getJSONObject(i);
				Recurso recurso = new Recurso();
				recurso.tipo = datoRecurso.getString("TIPO");
				recurso.nombre = datoRecurso.getString("NOMBRE");
				recurso.contenido = datoRecurso.getString("CONTENIDO");
				recurso.fecha = datoRecurso.getString("FECHA_ACTUALIZACION");
				recursos.put(datoRecurso.getInt("IDRECURSO"), recurso);
			}
			noticias = new ArrayList<JSONObject>();
			JSONArray listaNoticias = datosNoticias.getJSONArray("noticias");
			for (int i = 0; i < listaNoticias.length(); i++) {
				noticias.add(listaNoticias.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
		envios = new LinkedHashMap<String, Envio>();
		siguienteIdIcono = PRIMER_ID_ICONO;
	}

	/**
	 * Guarda la lista de un dispositivo como lo hace enviar_mis_apps.php. Cada app es
	 * {paquete, nombre, icono en Base64 o null}, en el orden de la lista.
	 */
	public static synchronized void guardarEnvio(String deviceId, String ciudad, String pais, String[][] apps) {
		Envio envio = new Envio();
		envio.ciudad = ciudad;
		envio.pais = pais;
		envio.fecha = System.currentTimeMillis() / 1000;
		for (int i = 0; i < apps.length; i++) {
			AppEnviada app = new AppEnviada();
			app.paquete = apps[i][0];
			app.nombre = apps[i][1];
			app.orden = i + 1;
			envio.apps.add(app);
			if (apps[i].length > 2 && apps[i][2] != null) {
				guardarIcono(app.paquete, apps[i][2]);
			}
		}
		envios.put(deviceId, envio);
	}

	/**
	 * Respuesta del script indicado a los parámetros dados, o null si no existe el script.
	 */
	public static synchronized String responder(String script, Map<String, String> parametros) {
		try {
			if (script.equals("dominio_mis_apps.php")) return dominio();
			if (script.equals("enviar_mis_apps.php")) return enviarMisApps(parametros);
			if (script.equals("leer_ultimo_envio.php")) return leerUltimoEnvio(parametros);
			if (script.equals("leer_categorias.php")) return leerCategorias();
			if (script.equals("leer_top_apps.php")) return leerTopApps(parametros);
			if (script.equals("buscar_recurso_id.php")) return buscarRecursoId(parametros);
			if (script.equals("leer_nuevas_noticias.php")) return leerNuevasNoticias(parametros);
			if (script.equals("leer_antiguas_noticias.php")) return leerAntiguasNoticias(parametros);
		} catch (JSONException e) {
			return ERROR;
		} catch (NumberFormatException e) {
			return ERROR;
		}
		return null;
	}

	// URL base a la que la aplicación añade el nombre de cada script
	private static String dominio() {
		return "http://apps.example" + (puerto == PUERTO ? "" : ":" + puerto) + "/php/";
	}

	// deviceid, ciudad, pais y app[i][paquete|nombre|orden|icono]; sustituye el envío anterior
	private static String enviarMisApps(Map<String, String> parametros) {
		String deviceId = parametros.get("deviceid");
		if (deviceId == null || parametros.get("app[0][paquete]") == null) return ERROR;
		Envio envio = new Envio();
		envio.ciudad = valor(parametros, "ciudad");
		envio.pais = valor(parametros, "pais");
		envio.fecha = System.currentTimeMillis() / 1000;
		for (int i = 0; parametros.get("app[" + i + "][paquete]") != null; i++) {
			AppEnviada app = new AppEnviada();
			app.paquete = parametros.get("app[" + i + "][paquete]");
			app.nombre = valor(parametros, "app[" + i + "][nombre]");
			app.orden = Integer.parseInt(parametros.get("app[" + i + "][orden]"));
			envio.apps.add(app);
			String icono = parametros.get("app[" + i + "][icono]");
			if (icono != null) guardarIcono(app.paquete, icono);
		}
		envios.put(deviceId, envio);
		return "OK";
	}

	// {"MISAPPS":{"CIUDAD","PAIS","FECHA"},"MIAPP":[{"PAQUETE","NOMBRE","CATEG","ORDEN"}]} o null
	private static String leerUltimoEnvio(Map<String, String> parametros) throws JSONException {
		Envio envio = envios.get(valor(parametros, "deviceid"));
		if (envio == null) return "null";
		JSONObject misApps = new JSONObject();
		misApps.put("CIUDAD", envio.ciudad);
		misApps.put("PAIS", envio.pais);
		misApps.put("FECHA", String.valueOf(envio.fecha));
		JSONArray miApp = new JSONArray();
		for (AppEnviada app : envio.apps) {
			JSONObject registro = new JSONObject();
			registro.put("PAQUETE", app.paquete);
			registro.put("NOMBRE", app.nombre);
			registro.put("CATEG", categoria(app.paquete));
			registro.put("ORDEN", app.orden);
			miApp.put(registro);
		}
		JSONObject respuesta = new JSONObject();
		respuesta.put("MISAPPS", misApps);
		respuesta.put("MIAPP", miApp);
		return respuesta.toString();
	}

	// [{"C":"<categoría>"},...] de las apps de las listas guardadas, o null si no hay ninguna
	private static String leerCategorias() throws JSONException {
		TreeSet<String> categorias = new TreeSet<String>();
		for (Envio envio : envios.values()) {
			for (AppEnviada app : envio.apps) {
				if (categoria(app.paquete).length() > 0) categorias.add(categoria(app.paquete));
			}
		}
		if (categorias.isEmpty()) return "null";
		JSONArray respuesta = new JSONArray();
		for (String categoria : categorias) {
			respuesta.put(new JSONObject().put("C", categoria));
		}
		return respuesta.toString();
	}

	/*
	 * tipo_ambito (1 ciudad, 2 país, 3 global), ambito, categoria ("" todas) y, para el bloque
	 * siguiente, numero y paquete. {"NUMERO":{"N"},"APPS":[{"P","NB","CA","CO","R","N"}]}, o null si
	 * no hay apps que dar.
	 */
	private static String leerTopApps(Map<String, String> parametros) throws JSONException {
		int tipoAmbito = Integer.parseInt(parametros.get("tipo_ambito"));
		String ambito = valor(parametros, "ambito");
		String categoria = valor(parametros, "categoria");

		int dispositivos = 0;
		final Map<String, double[]> cuentas = new LinkedHashMap<String, double[]>(); // paquete -> {N, suma de órdenes}
		Map<String, String> nombres = new HashMap<String, String>();
		for (Envio envio : envios.values()) {
			if ((tipoAmbito == 1 && !envio.ciudad.equalsIgnoreCase(ambito))
					|| (tipoAmbito == 2 && !envio.pais.equalsIgnoreCase(ambito))) continue;
			dispositivos++;
			for (AppEnviada app : envio.apps) {
				if (categoria.length() > 0 && !categoria(app.paquete).equalsIgnoreCase(categoria)) continue;
				double[] cuenta = cuentas.get(app.paquete);
				if (cuenta == null) {
					cuenta = new double[2];
					cuentas.put(app.paquete, cuenta);
					nombres.put(app.paquete, app.nombre);
				}
				cuenta[0]++;
				cuenta[1] += app.orden;
			}
		}

		// Más dispositivos primero, luego mejor posición media y luego paquete
		List<String> ranking = new ArrayList<String>(cuentas.keySet());
		Collections.sort(ranking, new Comparator<String>() {
			public int compare(String a, String b) {
				double[] ca = cuentas.get(a);
				double[] cb = cuentas.get(b);
				if (ca[0] != cb[0]) return ca[0] > cb[0] ? -1 : 1;
				int coeficiente = Double.compare(ca[1] / ca[0], cb[1] / cb[0]);
				return coeficiente != 0 ? coeficiente : a.compareTo(b);
			}
		});

		int desde = 0;
		if (parametros.get("paquete") != null && parametros.get("numero") != null) {
			desde = ranking.indexOf(parametros.get("paquete")) + 1;
			if (desde == 0) return "null";
		}
		if (desde >= ranking.size()) return "null";

		JSONArray apps = new JSONArray();
		for (String paquete : ranking.subList(desde, Math.min(desde + BLOQUE_TOP_APPS, ranking.size()))) {
			double[] cuenta = cuentas.get(paquete);
			JSONObject app = new JSONObject();
			app.put("P", paquete);
			app.put("NB", nombres.get(paquete));
			app.put("CA", categoria(paquete));
			app.put("CO", cuenta[1] / cuenta[0]);
			app.put("R", idIcono(paquete));
			app.put("N", (int) cuenta[0]);
			apps.put(app);
		}
		JSONObject respuesta = new JSONObject();
		respuesta.put("NUMERO", new JSONObject().put("N", dispositivos));
		respuesta.put("APPS", apps);
		return respuesta.toString();
	}

	// [{"TIPO_RECURSO","NOMBRE_RECURSO","RECURSO","FECHA_ACTUALIZACION"}] o []
	private static String buscarRecursoId(Map<String, String> parametros) throws JSONException {
		JSONArray respuesta = new JSONArray();
		Recurso recurso = recursos.get(Integer.parseInt(parametros.get("idrecurso")));
		if (recurso != null) {
			JSONObject registro = new JSONObject();
			registro.put("TIPO_RECURSO", recurso.tipo);
			registro.put("NOMBRE_RECURSO", recurso.nombre);
			registro.put("RECURSO", recurso.contenido);
			registro.put("FECHA_ACTUALIZACION", recurso.fecha);
			respuesta.put(registro);
		}
		return respuesta.toString();
	}

	// Noticias actualizadas después de fecha_ultima_noticia (todas si viene en blanco)
	private static String leerNuevasNoticias(Map<String, String> parametros) throws JSONException {
		String fechaUltima = valor(parametros, "fecha_ultima_noticia").trim();
		List<JSONObject> seleccion = new ArrayList<JSONObject>();
		for (JSONObject noticia : noticias) {
			if (paraAmbito(noticia, parametros)
					&& (fechaUltima.length() == 0 || noticia.getString("FECHA_ACT").compareTo(fechaUltima) > 0)) {
				seleccion.add(noticia);
			}
		}
		return respuestaNoticias(seleccion);
	}

	// Un bloque de las noticias de id menor que id_ultima_noticia (todas si es -1) y estado dado
	private static String leerAntiguasNoticias(Map<String, String> parametros) throws JSONException {
		int idUltima = Integer.parseInt(parametros.get("id_ultima_noticia"));
		int estado = Integer.parseInt(parametros.get("estado_noticia"));
		List<JSONObject> seleccion = new ArrayList<JSONObject>();
		for (JSONObject noticia : noticias) {
			if (paraAmbito(noticia, parametros) && noticia.getInt("ESTADO") == estado
					&& (idUltima < 0 || noticia.getInt("IDNOTICIA") < idUltima)) {
				seleccion.add(noticia);
			}
		}
		// Las más recientes (id mayor) primero
		Collections.sort(seleccion, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("IDNOTICIA") - a.optInt("IDNOTICIA");
			}
		});
		return respuestaNoticias(seleccion.subList(0, Math.min(BLOQUE_NOTICIAS, seleccion.size())));
	}

	// Generales (0) y globales (3), y las de ciudad (1) o país (2) que coinciden
	private static boolean paraAmbito(JSONObject noticia, Map<String, String> parametros) throws JSONException {
		int tipoAmbito = noticia.getInt("TIPO_AMBITO");
		String ambito = noticia.getString("AMBITO");
		return tipoAmbito == 0 || tipoAmbito == 3
				|| (tipoAmbito == 1 && ambito.equalsIgnoreCase(valor(parametros, "ciudad")))
				|| (tipoAmbito == 2 && ambito.equalsIgnoreCase(valor(parametros, "pais")));
	}

	// Objeto con las noticias por id, cada una con sus recursos {IDRECURSO,TIPO,NOMBRE,URL}, o null
	private static String respuestaNoticias(List<JSONObject> seleccion) throws JSONException {
		if (seleccion.isEmpty()) return "null";
		JSONObject respuesta = new JSONObject();
		for (JSONObject noticia : seleccion) {
			JSONObject dato = new JSONObject(noticia.toString());
			JSONArray listaRecursos = new JSONArray();
			for (int i = 1; i <= 5; i++) {
				int idRecurso = noticia.getInt("RECURSO" + i);
				Recurso recurso = recursos.get(idRecurso);
				if (recurso != null) {
					JSONObject datoRecurso = new JSONObject();
					datoRecurso.put("IDRECURSO", idRecurso);
					datoRecurso.put("TIPO", recurso.tipo);
					datoRecurso.put("NOMBRE", recurso.nombre);
					datoRecurso.put("URL", recurso.contenido);
					listaRecursos.put(datoRecurso);
				}
			}
			dato.put("recursos", listaRecursos);
			respuesta.put(String.valueOf(noticia.getInt("IDNOTICIA")), dato);
		}
		return respuesta.toString();
	}

	// El icono de un paquete es un recurso de tipo icono con el nombre del paquete
	private static void guardarIcono(String paquete, String iconoBase64) {
		int idRecurso = idIcono(paquete);
		if (idRecurso == 0) idRecurso = siguienteIdIcono++;
		Recurso recurso = new Recurso();
		recurso.tipo = TIPO_ICONO;
		recurso.nombre = paquete;
		recurso.contenido = iconoBase64;
		recurso.fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		recursos.put(idRecurso, recurso);
	}

	// Id del recurso icono del paquete, o 0 si no lo hay
	private static int idIcono(String paquete) {
		for (Map.Entry<Integer, Recurso> entrada : recursos.entrySet()) {
			if (entrada.getValue().tipo.equals(TIPO_ICONO) && entrada.getValue().nombre.equals(paquete)) {
				return entrada.getKey();
			}
		}
		return 0;
	}

	private static String categoria(String paquete) {
		String categoria = catalogo.get(paquete);
		return categoria == null ? "" : categoria;
	}

	private static String valor(Map<String, String> parametros, String nombre) {
		String valor = parametros.get(nombre);
		return valor == null ? "" : valor;
	}

	/*
	 * Parámetros de la consulta y del cuerpo. La aplicación codifica el formulario en ISO-8859-1,
	 * el juego por defecto de UrlEncodedFormEntity.
	 */
	static Map<String, String> leerParametros(HttpExchange intercambio) throws IOException {
		Map<String, String> parametros = new HashMap<String, String>();
		String[] textos = { intercambio.getRequestURI().getRawQuery(),
				new String(leerTodo(intercambio.getRequestBody()), "ISO-8859-1") };
		for (String texto : textos) {
			if (texto == null || texto.length() == 0) continue;
			for (String par : texto.split("&")) {
				int igual = par.indexOf('=');
				if (igual < 0) continue;
				parametros.put(URLDecoder.decode(par.substring(0, igual), "ISO-8859-1"),
						URLDecoder.decode(par.substring(igual + 1), "ISO-8859-1"));
			}
		}
		return parametros;
	}

	static void enviar(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		OutputStream salida = intercambio.getResponseBody();
		salida.write(cuerpo);
		salida.close();
	}

	private static String leerFichero(String nombre) throws IOException {
		InputStream entrada = new FileInputStream(new File(CARPETA_DATOS, nombre));
		try {
			return new String(leerTodo(entrada), "UTF-8");
		} finally {
			entrada.close();
		}
	}

	private static byte[] leerTodo(InputStream entrada) throws IOException {
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int leidos;
		while ((leidos = entrada.read(buffer)) != -1) {
			salida.write(buffer, 0, leidos);
		}
		return salida.toByteArray();
	}
}
