/*
 * Sustituto (stand-in) de com.google.android.gms.common.ConnectionResult (Google Play
 * services), que ningún repositorio sirve. La app solo lo recibe en onConnectionFailed, que
 * este sustituto nunca llama.
 */
package com.google.android.gms.common;

/**
 * Empty here; the real class carries an error code.
 */
public class ConnectionResult {
}
