/*
 * Sustituto (stand-in) de com.tappx.TAPPXAdBanner (SDK de anuncios Tappx), que ningún
 * repositorio sirve. Escrito a partir de las llamadas de la app: pone un PublisherAdView vacío
 * al final del LinearLayout indicado y, como no hay red de anuncios, avisa
 * onAdFailedToLoad en el hilo principal.
 */
package com.tappx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class TAPPXAdBanner {

	// código de error que se avisa: no hay anuncio que mostrar
	public static final int SIN_ANUNCIO = 3;

	private TAPPXAdBanner() {
	}

	// clave, formato y pruebas se aceptan como los pasa la app y no se usan
	public static PublisherAdView ConfigureAndShowInLinearLayout(Activity actividad, int idLayout,
			PublisherAdView banner, String clave, int formato, boolean pruebas, final AdListener listener) {
		if (banner == null)
			banner = new PublisherAdView(actividad);
		if (banner.getParent() != null)
			((ViewGroup) banner.getParent()).removeView(banner);
		LinearLayout contenedor = (LinearLayout) actividad.findViewById(idLayout);
		contenedor.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAdFailedToLoad(SIN_ANUNCIO);
				}
			});
		}
		return banner;
	}

	public static void Pause(PublisherAdView banner) {
	}

	public static void Resume(PublisherAdView banner) {
	}

	public static void Destroy(PublisherAdView banner) {
		if (banner.getParent() != null)
			((ViewGroup) banner.getParent()).removeView(banner);
	}
}
