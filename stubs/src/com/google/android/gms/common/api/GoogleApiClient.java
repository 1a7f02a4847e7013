/*
 * Sustituto (stand-in) de com.google.android.gms.common.api.GoogleApiClient (Google Play
 * services), que ningún repositorio sirve. Escrito a partir de las llamadas de la app: connect()
 * avisa onConnected en el hilo principal (Handler del Looper principal) si antes no se llamó a
 * disconnect(); nunca falla.
 */
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int causa);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult resultado);
	}

	private final Context contexto;
	private final List<ConnectionCallbacks> callbacks;
	private boolean conectado;

	private GoogleApiClient(Context contexto, List<ConnectionCallbacks> callbacks) {
		this.contexto = contexto;
		this.callbacks = callbacks;
	}

	// para LocationServices.FusedLocationApi, que lee el LocationManager de este contexto
	public Context getContext() {
		return contexto;
	}

	public void connect() {
		conectado = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Every callback gets a null hint here, and onConnectionSuspended is never called,
				// unlike the real client.
				for (ConnectionCallbacks c : callbacks)
					if (conectado)
						c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		conectado = false;
	}

	public static class Builder {

		private final Context contexto;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context contexto) {
			this.contexto = contexto;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks c) {
			callbacks.add(c);
			return this;
		}

		// los fallos nunca se avisan, así que el listener no se guarda
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/**
		 * The Api is ignored here; the real build() rejects a builder that had no API added.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(contexto, new ArrayList<ConnectionCallbacks>(callbacks));
		}
	}
}
