/*
 * Sustituto (stand-in) de com.google.android.gms.common.api.Api (Google Play services), que
 * ningún repositorio sirve. Solo identifica la API que se pasa a GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike the real Api<O>.
 */
public final class Api {
}
