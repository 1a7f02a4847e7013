package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Binds the user's app list. The first 15 positions form one group with a blue header and the rest
 * another with a red header. In edit mode the arrow moves an app between the groups.
 */
public class MisAppsAdapter extends SimpleCursorAdapter {
	Dialog dialogoImagen;
	private Context contexto;
	private Typeface fuente;
	private int colorFuente;
	private int colorFondo;
	private int fuenteTitulo;
	private int fuenteBoton;
	private int orientacionPantalla;
	private FragmentControlActivity fa;
	private boolean enEdicion;
	private File documentoPDF;
	private MisAppsAdapter adapter;
	private int fondoTitulo;

	public MisAppsAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, Typeface fuente, int colorFuente, int colorFondo, int fondoTitulo,
			int fuenteTitulo, int fuenteBoton, int orientacionPantalla, FragmentControlActivity fa, boolean enEdicion) {
		super(context, layout, c, from, to);
		contexto = context;
		this.fuente = fuente;
		this.colorFuente = colorFuente;
		this.orientacionPantalla = orientacionPantalla;
		this.colorFondo = colorFondo;
		this.fuenteTitulo = fuenteTitulo;
		this.fondoTitulo = fondoTitulo;
		this.fuenteBoton = fuenteBoton;
		this.fa = fa;
		this.enEdicion = enEdicion;
		adapter = this;
	}

	@Override
	public void bindView(final View view, Context context, final Cursor cursor) {
		// Búsqueda de todos los elementos que hay en la línea
		view.setTag(false);
		TextView nombreView = (TextView) view.findViewById(R.id.nombre_app);
		ImageView iconoView = (ImageView) view.findViewById(R.id.icono_app);
		TextView idAppView = (TextView) view.findViewById(R.id.idapp);
		TextView paqueteAppView = (TextView) view.findViewById(R.id.paqueteApp);
		LinearLayout panelMiApp = (LinearLayout) view.findViewById(R.id.panelMiApp);
		LinearLayout cabeceraMiApp = (LinearLayout) view.findViewById(R.id.cabeceraMiApp);
		final ImageView updownView = (ImageView) view.findViewById(R.id.updown);
		final ImageView actionUpDownView = (ImageView) view.findViewById(R.id.click_down_up);

		final ImageView shareView = (ImageView) view.findViewById(R.id.share);
		final ImageView infoView = (ImageView) view.findViewById(R.id.info);

		// Inicialización relacionada con el panel de fondo de la app
		panelMiApp.setBackgroundColor(contexto.getResources().getColor(R.color.transparent));

		// Cálculo del color de fondo de la línea
		if (cursor.getPosition() < 15) {
			cabeceraMiApp.setBackgroundDrawable(AspectoPantalla.getShape(Color.parseColor("#487FB2"), Color.parseColor("#5596D2"), 2, 1, Color.parseColor("#3D6992")));
		} else {
			cabeceraMiApp.setBackgroundDrawable(AspectoPantalla.getShape(Color.parseColor("#B34858"), Color.parseColor("#D2545E"), 2, 1, Color.parseColor("#923D48")));
		}

		// Recogida del identificador de la aplicación, de su orden de visualización, 
		// de la posición que ocupa en la lista y del número de ítems de la lista
		final int idApp = cursor.getInt(cursor.getColumnIndex("IDAPP"));
		final int orden = cursor.getInt(cursor.getColumnIndex("ORDEN"));
		final int posicion = cursor.getPosition();
		final int nApps = cursor.getCount();
		idAppView.setText(String.valueOf(idApp));

		// Tratamiento del campo PAQUETE_APP
		final String paqueteApp = cursor.getString(cursor.getColumnIndex("PAQUETE_APP"));
		paqueteAppView.setText(paqueteApp);

		// Tratamiento del campo NOMBRE_APP
		String nombreApp = cursor.getString(cursor.getColumnIndex("NOMBRE_APP"));
		if (nombreApp==null || nombreApp.equalsIgnoreCase("")) { 
			nombreView.setVisibility(View.GONE);
		} else {
			nombreView.setVisibility(View.VISIBLE);
			nombreView.setTypeface(fuente, Typeface.NORMAL);
			nombreView.setTextColor(fuenteTitulo);
			nombreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 * FragmentControlActivity.factorEscaladoFuente);
			// Numbering is 1-based from the cursor position. For example, position 0 shows
			// "1.Name".
			nombreApp = (cursor.getPosition()+1) + "." + nombreApp;
			nombreView.setText(nombreApp);
		} 
		if (enEdicion) {
			updownView.setVisibility(View.VISIBLE);
			updownView.setBackgroundDrawable(AspectoPantalla.getShape(Color.BLACK, Color.BLACK, 50, 1, Color.WHITE));

			// Determinación de la orientación de la flecha up o down
			actionUpDownView.setVisibility(View.VISIBLE);
			// Rows in the top group get a down arrow, which sends them to the end. The others get
			// an up arrow, which puts them in the top group.
			if (cursor.getPosition() < 15) {
				actionUpDownView.setImageResource(R.drawable.ic_action_down);
			} else {
				actionUpDownView.setImageResource(R.drawable.ic_action_up);
			}
			
			// Tratamiento del movimiento de cambio de posición de apps (down - up)
			actionUpDownView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A top-group app takes the last row's order. Any other app takes row 14's
					// order, the last slot of the top group. Reaching the else branch means
					// posicion is at least 15, so row 14 always exists. The rows in between are
					// shifted before this app's order is written.
					if (posicion < 15) {
						Cursor cursorTo = (Cursor) getItem(nApps-1);
						int ordenTo = cursorTo.getInt(cursor.getColumnIndex("ORDEN"));
						LocalProviderMiApp.desplazarApps(contexto, ordenTo, -1, orden);
						LocalProviderMiApp.actualizarOrden(contexto, idApp, ordenTo);
					} else {
						Cursor cursorFrom = (Cursor) getItem(14);
						int ordenFrom = cursorFrom.getInt(cursor.getColumnIndex("ORDEN"));
						LocalProviderMiApp.desplazarApps(contexto, ordenFrom, 1, orden);
						LocalProviderMiApp.actualizarOrden(contexto, idApp, ordenFrom);
					}
				}
			});
			
			// Quitamos los dos botones de acciones si estamos en modo edición
			shareView.setVisibility(View.GONE);
			infoView.setVisibility(View.GONE);
		}
		else {
			// Quitamos el botón de cambio de orden de aplicaciones si estamos en modo visualización
			updownView.setVisibility(View.GONE);
			actionUpDownView.setVisibility(View.GONE);

			// Determinación de la necesidad de activar los botones de acciones o no en la aplicación
			final boolean accion = (boolean) view.getTag();
	        
			if (accion == true)
	        	activarAccion(shareView, infoView, paqueteApp);
	        else
	        	desactivarAccion(shareView, infoView);
	    		
			// Programación del botón de apps seleccionada
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean accion = (boolean) v.getTag();
					if (accion == false)
						accion = true;
					else accion = false;
					
					if (accion == true)
						activarAccion(shareView, infoView, paqueteApp);
					else 
						desactivarAccion(shareView, infoView);
					
					v.setTag(accion);
				}
			});
		}		

		// Dibujado del icono correspondiente a la aplicación
		obtenerIcono(paqueteApp, iconoView);
	}

	private void activarAccion(ImageView shareView, ImageView infoView, final String paqueteApp) {

		// Activación del botón de compartir y acción
		shareView.setVisibility(View.VISIBLE);
		shareView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A text saved under "textoCompartirApp" takes precedence over the default
				// recommendation label. Confirming the editor replaces it.
				final SharedPreferences preferencias =  contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
				String recomiendoObtenido = preferencias.getString("textoCompartirApp", null);
				String recomiendo;
				if (recomiendoObtenido == null) {
					recomiendo = contexto.getText(R.string.etiquetaRecomiendoApp).toString();
				} else {
					recomiendo = recomiendoObtenido;
				}

				final DialogoEditorTexto dialogoEditorTexto = new DialogoEditorTexto(contexto, contexto.getText(R.string.etiquetaTextoCompartir).toString(), recomiendo);
				dialogoEditorTexto.setDialogResult(new DialogoEditorTexto.OnMyDialogResult() {
					public void confirmar(String texto) {
						// Almacenamos en las preferencias el texto confirmado para compartir
						final SharedPreferences.Editor editor = preferencias.edit();
						editor.putString("textoCompartirApp", texto);
						editor.commit();

						// Componemos el texto para compartir, concatenando también la etiqueta de url en Google Play
						final String textoCompleto = texto + "\n \n" + contexto.getText(R.string.url_compartir2).toString() + paqueteApp;

						final DialogoSeleccionActivity dialogoActivity = new DialogoSeleccionActivity(contexto, fa, Typeface.DEFAULT, textoCompleto);
						dialogoActivity.setDialogResult(new DialogoSeleccionActivity.OnMyDialogResult() {
							public void compartir(String packageName) {
								Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
								targetedShareIntent.setType("text/plain");
								targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textoCompleto);
								// Limits the share to the app picked in the selection dialog.
								targetedShareIntent.setPackage(packageName);
								fa.startActivity(targetedShareIntent);
							}
						});
						dialogoActivity.show();
					}
				});
				dialogoEditorTexto.show();
			}
		});
		
		// Activación del botón de información y acción
		infoView.setVisibility(View.VISIBLE);
		infoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Package names that are empty or only spaces do nothing.
				if (!paqueteApp.replace(" ", "").equalsIgnoreCase("")) {
					try {
						// Tries the store app's market scheme first and falls back to the web URL
						// when no activity handles it.
						contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paqueteApp)));						
					} catch (ActivityNotFoundException anfe) {
						contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + paqueteApp)));
					}
				}
			}
		});
	}
	
	private void desactivarAccion(ImageView shareView, ImageView infoView) {
		// Desactivación del botón de compartir
		shareView.setVisibility(View.GONE);
		
		// Desactivación del botón de información
		infoView.setVisibility(View.GONE);

	}
	
	private void obtenerIcono(String paqueteApp, ImageView imagenView) {
		imagenView.setVisibility(View.VISIBLE);
		imagenView.setAdjustViewBounds(true);
		Drawable icono = App.getIcono(contexto, paqueteApp);
		if (icono != null)
			imagenView.setImageDrawable(icono);
	}
}
