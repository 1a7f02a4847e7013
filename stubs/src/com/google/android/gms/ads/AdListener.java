/*
 * Sustituto (stand-in) de com.google.android.gms.ads.AdListener (Google Play services), que
 * ningún repositorio sirve. Escrito a partir de las llamadas de la app: avisos de un banner,
 * todos vacíos por defecto.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int codigoError) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
