package com.cyrovia.finderapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts Servicio with the broadcast's "accion", defaulting to 1 (news check) when it is absent.
 */
public class ServicioReceiver extends BroadcastReceiver {

	/**
	 * Este metodo es el que es
	 * llamado al recibir un broadcast
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Se dispara el servicio
		Intent inService = new Intent(context, Servicio.class);

		inService.putExtra("accion",intent.getIntExtra("accion", 1));
		
		//Iniciamos el servicio.
		context.startService(inService);
		
	}

}
