/*
 * Binds each cursor row of top apps into a list item with a rank-prefixed name, a usage count and
 * an icon, and for apps not installed on the device it adds a tappable panel that opens the store
 * listing. bindView reads the IDAPP, PAQUETE_APP, NOMBRE_APP and NUMERO columns, styles the row
 * and then calls obtenerIconoYNombre. That method takes the icon and label from the PackageManager
 * for installed packages, or asks the adapter's ImageLoader for a resource image otherwise. Both
 * methods consult App.instalada for the same package, so they pick matching branches.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cyrovia.finderapps.imageloader.ImageLoader;

import java.io.File;

public class TopAppsAdapter extends SimpleCursorAdapter {

	private int colorFuente;
	private int colorFondo;
	private Typeface fuente;
	private int tipoAmbito;
	private int orientacionPantalla;
	private int fuenteTitulo;
	private int fuenteBoton;
	public ImageLoader imageLoader;
	private Handler handler;
	private Context contexto;
	private int fondoTitulo;
	private FragmentActivity fa;
	Dialog dialogoImagen;
	private File documentoPDF;
	private String ambito;

	public TopAppsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Typeface fuente, int colorFuente, int colorFondo, int fondoTitulo, int fuenteTitulo, int fuenteBoton, int orientacionPantalla, FragmentActivity fa, int tipoAmbito, String ambito) {
		
		super(context, layout, c, from, to);
		contexto = context;
		
		//Asignamos la fuente del mensaje
		this.fuente = fuente;
		
		//Asignamos el color de la fuente del mensaje
		this.colorFuente = colorFuente;
		
		
		this.orientacionPantalla = orientacionPantalla;
		
		//Asignamos el color de fondo de los mensajes
		this.colorFondo = colorFondo;
		
		//Asignamos la fuente de los titulos del mensaje
		this.fuenteTitulo = fuenteTitulo;
		
		//Asignamos el color de fondo de los titulos del mensaje
		this.fondoTitulo = fondoTitulo;
		
		//Asignamos el color de la fuente del boton
		this.fuenteBoton = fuenteBoton;
		
		this.fa = fa;
		
		this.tipoAmbito = tipoAmbito;
		this.ambito = ambito;
		
		// clearCache is called right after creation so this adapter starts from an empty memory
		// cache.
		imageLoader = new ImageLoader(contexto, 1);
		imageLoader.clearCache();
		
	}
	
	/**
	 * Rows are recycled, so each visibility and clickable flag is set on both sides of its
	 * condition; dropping one side would leave a previous row's state on the reused view.
	 */
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
	    
		TextView tNombre = (TextView) view.findViewById(R.id.nombre_app);
		final ImageView tIcono = (ImageView)view.findViewById(R.id.icono_app);
		TextView tIdApp = (TextView)view.findViewById(R.id.idapp);
		TextView tPaquete = (TextView)view.findViewById(R.id.paqueteApp);
		final TextView tNumero = (TextView)view.findViewById(R.id.mensaje);
		TextView tNoInstalada = (TextView)view.findViewById(R.id.no_instalada);	
		LinearLayout lTopApp = (LinearLayout)view.findViewById(R.id.panelTopApp);
		LinearLayout lCabecera = (LinearLayout)view.findViewById(R.id.cabeceraTopApp);
		ImageView iInfo = (ImageView)view.findViewById(R.id.info);
		
		lTopApp.setBackgroundColor(contexto.getResources().getColor(R.color.transparent));
		String color_cabecera = "#0072D6";
		String color_borde = "#0063BA";

		// The header drawable is rebuilt for every bound row by AspectoPantalla.getShape from the
		// fixed header colour, the adapter's colorFondo and a fixed border colour.
		lCabecera.setBackgroundDrawable(AspectoPantalla.getShape(Color.parseColor(color_cabecera), colorFondo, 2, 1, Color.parseColor(color_borde)));
		
		tIdApp.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("IDAPP"))));
		
		String paquete = cursor.getString(cursor.getColumnIndex("PAQUETE_APP"));
		tPaquete.setText(paquete);
		
		
		
		//Obtenemos el nombre de la app
		String nombreApp = cursor.getString(cursor.getColumnIndex("NOMBRE_APP"));
		
		
		
		// A null or empty name hides the title; for an installed app obtenerIconoYNombre still
		// writes the package label into it, but it stays hidden.
		if (nombreApp != null && !nombreApp.equalsIgnoreCase(""))
		{
			tNombre.setVisibility(View.VISIBLE);
			tNombre.setTypeface(fuente, Typeface.NORMAL);
			tNombre.setTextColor(fuenteTitulo);
			// Size scales with the activity-wide factor: with factorEscaladoFuente 1.5, 22 sp
			// becomes 33 sp.
			tNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP  , 22 * FragmentControlActivity.factorEscaladoFuente);
		}
		else{
			tNombre.setVisibility(View.GONE);
		}
		
		
		String num = cursor.getString(cursor.getColumnIndex("NUMERO"));

		tNumero.setVisibility(View.VISIBLE);
		tNumero.setTypeface(fuente, Typeface.ITALIC);
		tNumero.setTextColor(colorFuente);
		tNumero.setTextSize(TypedValue.COMPLEX_UNIT_SP  , 16 * FragmentControlActivity.factorEscaladoFuente);
		// In global scope a count of 120 shows as "120 " followed by the instalaciones string; any
		// other scope appends usuarioEn and the scope name given to the constructor.
		if (tipoAmbito == LocalProviderTopApps.TIPO_AMBITO_GLOBAL){
			 tNumero.setText(num + " " + contexto.getText(R.string.instalaciones));
		}
		else{
			tNumero.setText(num + " " + contexto.getText(R.string.usuarioEn) + " " + ambito );
		}
		 
		
			// An installed app needs no action, so the info icon and warning are hidden and the
			// panel is marked not clickable.
			if(App.instalada(contexto, paquete))
			{
				iInfo.setVisibility(View.GONE);
				tNoInstalada.setVisibility(View.GONE);
				lTopApp.setClickable(false);
			}
			else
			{
				tNoInstalada.setVisibility(View.VISIBLE);
				tNoInstalada.setTypeface(fuente, Typeface.ITALIC);
				tNoInstalada.setTextColor(contexto.getResources().getColor(R.color.rojo_oscuro));
				tNoInstalada.setTextSize(TypedValue.COMPLEX_UNIT_SP  , 18 * FragmentControlActivity.factorEscaladoFuente);
				tNoInstalada.setText(R.string.topapp_no_instalada);
				iInfo.setVisibility(View.VISIBLE);
				lTopApp.setClickable(true);
				lTopApp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Package names that are empty or only spaces open nothing. The market URI
						// is tried first; if no activity handles it, ActivityNotFoundException
						// falls back to the web listing for the same package id.
						if(!paquete.replace(" ", "").equalsIgnoreCase(""))
						{
							try {
								contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paquete)));
						    } catch (ActivityNotFoundException anfe) {
						    	contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + paquete)));
						    }
						}
					}
					
				});
			}
		
		
		//Obtenemos el icono y el nombre de la app
		obtenerIconoYNombre(paquete, tIcono, tNombre, nombreApp, cursor);
		
		
	}
	
	/**
	 * Writes the icon and the rank-prefixed name; the rank is the cursor position plus one, so the
	 * row at position 0 reads "1." followed by the name.
	 */
	private void obtenerIconoYNombre(String pPaquete, ImageView pImagen, TextView pNombre, String pNombreApp, Cursor pCursor)
	{
		pImagen.setVisibility(View.VISIBLE);
		pImagen.setAdjustViewBounds(true);
		
		
			if(App.instalada(contexto, pPaquete))
			{
				PackageManager packageManager = null;
				PackageInfo paqueteInfo = null;
				try {
				    packageManager = contexto.getPackageManager();
				    paqueteInfo = packageManager.getPackageInfo(pPaquete, 0);
	
				    // The icon and label come from the installed package itself, overriding
				    // NOMBRE_APP. If the package is not found, NameNotFoundException is only
				    // logged and the views keep their previous content.
				    Drawable icon = paqueteInfo.applicationInfo.loadIcon(packageManager);
				    pImagen.setImageDrawable(icon);
				    String nombre = paqueteInfo.applicationInfo.loadLabel(packageManager).toString();
				    nombre = (pCursor.getPosition() + 1) + "." + nombre;
				    pNombre.setText(nombre);
				    
				} catch (PackageManager.NameNotFoundException e) {
				    Log.e("ERROR","Error al obtener los datos de la app: " + pPaquete, e);
				}
			}
			else
			{
				//Obtenemos el id del recurso
				int idRecurso = LocalProviderRecurso.getIdRecurso(contexto, pPaquete);
				
				// Builds the key "recurso.<first tipo_recurso entry>.<id>" that ImageLoader splits
				// on dots; for resource id 42 the third part is "42", which getBitmap parses back
				// to an int.
				String tipoRecursoString = contexto.getResources().getStringArray(R.array.tipo_recurso)[0];
				imageLoader.DisplayImage("recurso." + tipoRecursoString + "." + idRecurso, pImagen);
			
				// Without a stored name the text is left untouched; bindView has already hidden
				// the title in that case.
				if(pNombreApp != null && !pNombreApp.equalsIgnoreCase(""))
				{
					//Establecemos el nombre de la app
					pNombre.setText((pCursor.getPosition() + 1) + "." + pNombreApp);
				}
			}
		
		 
		  
	}
}
