/*
 * Sustituto (stand-in) de com.google.android.gms.ads.doubleclick.PublisherAdView (Google Play
 * services), que ningún repositorio sirve. Escrito a partir de las llamadas de la app: la vista
 * del banner, vacía porque no hay red de anuncios.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

/**
 * A plain View with nothing to load or show, unlike the Play services class, which is a ViewGroup.
 */
public class PublisherAdView extends View {

	public PublisherAdView(Context contexto) {
		super(contexto);
	}
}
