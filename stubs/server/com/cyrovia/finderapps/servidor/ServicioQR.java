/*
 * Sustituto del servicio de gráficos que genera códigos QR
 * (http://chart.apis.google.com/chart?chs=200x200&cht=qr&choe=ISO-8859-1&chl=<texto>), que no está
 * disponible aquí. Lo sirve Servidor en la ruta /chart: responde la imagen PNG del código QR de chl,
 * del tamaño chs, generada con com.google.zxing:core.
 */
package com.cyrovia.finderapps.servidor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServicioQR implements HttpHandler {

	public void handle(HttpExchange intercambio) throws IOException {
		Map<String, String> parametros = Servidor.leerParametros(intercambio);
		String texto = parametros.get("chl");
		String tamano = parametros.get("chs");
		// The chld parameter (error-correction level and margin), which the Chart API honours, is
		// never read here, so zxing's own defaults set both.
		if (!"qr".equals(parametros.get("cht")) || texto == null || tamano == null || !tamano.matches("\\d+x\\d+")) {
			Servidor.enviar(intercambio, 400, "text/plain", new byte[0]);
			return;
		}
		int ancho = Integer.parseInt(tamano.substring(0, tamano.indexOf('x')));
		int alto = Integer.parseInt(tamano.substring(tamano.indexOf('x') + 1));

		Map<EncodeHintType, Object> opciones = new HashMap<EncodeHintType, Object>();
		if (parametros.get("choe") != null) opciones.put(EncodeHintType.CHARACTER_SET, parametros.get("choe"));
		BitMatrix matriz;
		try {
			matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, ancho, alto, opciones);
		} catch (WriterException e) {
			Servidor.enviar(intercambio, 400, "text/plain", new byte[0]);
			return;
		}

		BufferedImage imagen = new BufferedImage(matriz.getWidth(), matriz.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matriz.getWidth(); x++) {
			for (int y = 0; y < matriz.getHeight(); y++) {
				imagen.setRGB(x, y, matriz.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(imagen, "png", png);
		Servidor.enviar(intercambio, 200, "image/png", png.toByteArray());
	}
}
