/*
 * Subclasses inherit these JUnit class hooks, so Servidor is started before a subclass's first
 * test and stopped after its last one.
 */
package com.cyrovia.finderapps;

import com.cyrovia.finderapps.servidor.Servidor;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Las clases de prueba que hablan con el servidor lo levantan antes de sus pruebas y lo paran
 * después (Robolectric da a cada clase su propia copia del servidor).
 */
public abstract class ConServidor {

	@BeforeClass
	public static void arrancarServidor() throws Exception {
		Servidor.arrancar();
	}

	@AfterClass
	public static void pararServidor() {
		Servidor.parar();
	}
}
