/*
 * Binds each row of a news cursor to a list item: a header with the date and title, and a
 * thumbnail taken from the row's first usable resource. bindView styles the header and date from
 * the read flag, then delegates the picture to obtenerImagenNoticia. That method checks the
 * RECURSO1 to RECURSO4 columns in order and stops at the first one it can show. The colours, font
 * and scale factor given to the constructor are shared by every row. The single ImageLoader is
 * shared by every row.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cyrovia.finderapps.imageloader.ImageLoader;

import java.io.File;

import net.syvivia.Html;

public class NovedadAdapter extends SimpleCursorAdapter {
	
	private Context contexto;
	private int colorFondo;
	private int fondoTitulo;
	private int fuenteTitulo;
	private int orientacionPantalla;
	private File documentoPDF;
	private FragmentActivity fa;
	private Typeface fuente;
	private int colorFuente;
	private int fuenteBoton;
	Dialog dialogoImagen;
	public ImageLoader imageLoader;
		
	/**
	 * Only the font, the colours passed in and the loader are read while binding rows; the
	 * remaining arguments are stored as given.
	 */
	public NovedadAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, Typeface fuente, int colorFuente, int colorFondo, int fondoTitulo, int fuenteTitulo, int fuenteBoton, int orientacionPantalla, File documentoPDF, FragmentActivity fa) {
		super(context, layout, c, from, to);
		this.contexto = context;
		this.fuente = fuente;
		this.colorFuente = colorFuente;
		this.orientacionPantalla = orientacionPantalla;
		this.colorFondo = colorFondo;
		this.fuenteTitulo = fuenteTitulo;
		this.fondoTitulo = fondoTitulo;
		this.fuenteBoton = fuenteBoton;
		this.documentoPDF = documentoPDF;
		this.fa = fa;
		// clearCache runs once per adapter instance, before any row is bound, not on each bind.
		this.imageLoader = new ImageLoader(contexto,1.0F);
		this.imageLoader.clearCache();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textoFecha = (TextView) view.findViewById(R.id.fechaAltaNovedad);
		TextView titulo = (TextView) view.findViewById(R.id.titulo_novedad);
		ImageView imagen = (ImageView) view.findViewById(R.id.imagen_novedad);
		TextView textoId = (TextView) view.findViewById(R.id.idnovedad);
		
		LinearLayout panelNovedad = (LinearLayout) view.findViewById(R.id.panelNovedad);
		LinearLayout panelCabecera = (LinearLayout) view.findViewById(R.id.cabeceraNovedad);
		
		// Only the exact NOTICIA_NO_LEIDA value marks a row as unread; any other value is styled
		// as read.
		int leidoNoLeido = cursor.getInt(cursor.getColumnIndex("NOTICIA_LEIDA"));
		int estiloFuente = Typeface.NORMAL;
		int tamFechaCabecera = 16;
		int tamTituloCabecera = 20;
		// Unread rows get bold text and sizes two sp larger, so date and title go from 16 and 20
		// sp to 18 and 22 sp.
		if (leidoNoLeido == LocalProviderNoticia.NOTICIA_NO_LEIDA) {
			estiloFuente = Typeface.BOLD;
			tamFechaCabecera = 18;
			tamTituloCabecera = 22;
		}
		
		//Establecemos el color de fondo
		panelNovedad.setBackgroundColor(contexto.getResources().getColor(R.color.transparent));
		panelCabecera.setBackgroundDrawable(AspectoPantalla.getShape(this.fondoTitulo,colorFondo,7.0F,1,Color.parseColor("#0063BA")));
		
		textoFecha.setTextColor(fuenteTitulo);
		// The size is scaled by a global factor. For example, a factor of 1.5 on an unread row
		// gives 18 × 1.5 = 27 sp.
		textoFecha.setTextSize(TypedValue.COMPLEX_UNIT_SP,tamFechaCabecera*FragmentControlActivity.factorEscaladoFuente);
		
	    //Obtener la fecha de la noticia
		String fechaAlta = FragmentControlActivity.getFecha(Long.valueOf(cursor.getString(cursor.getColumnIndex("FECHA_ALTA"))));
	    
		//Establecer la fecha de la novedad
	    textoFecha.setTypeface(fuente, estiloFuente);
	    textoFecha.setText(fechaAlta);
		
		ImageView estadoNovedadView = (ImageView) view.findViewById(R.id.estadoNovedad);
		// The status icon is hidden on every row this adapter binds.
		estadoNovedadView.setVisibility(View.GONE);

		//Obtener el identificador de la novedad
		textoId.setText(cursor.getString(cursor.getColumnIndex("IDNOTICIA")));
		
		//Obtener el titulo de la novedad
		String codigoTitulo = cursor.getString(cursor.getColumnIndex("TITULO_NOTICIA"));
		// Both branches set visibility because list rows are recycled. A row reused after showing
		// a title would otherwise keep it when the new title is null or empty.
		if ((codigoTitulo!=null)&&!codigoTitulo.equalsIgnoreCase("")){
			titulo.setVisibility(View.VISIBLE);
			titulo.setTypeface(fuente,estiloFuente);
			titulo.setTextColor(fuenteTitulo);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP,tamTituloCabecera*FragmentControlActivity.factorEscaladoFuente);
			titulo.setText(Html.fromHtml(codigoTitulo));
		}else{
			titulo.setVisibility(View.GONE);
		}
		
		//Obtener la imagen de la novedad
		obtenerImagenNoticia(cursor, imagen);
	}
	
	
	/**
	 * Checks the slots in the order RECURSO1, RECURSO2, RECURSO3, RECURSO4, skipping ids of zero
	 * or less. An image or icon is loaded through the shared loader, and a document shows the PDF
	 * drawable. Any other type falls through to the next slot. For example, RECURSO1=0 with
	 * RECURSO2 a document shows the PDF icon and never reads RECURSO3.
	 */
	private void obtenerImagenNoticia(Cursor cursor, ImageView imagen){
    	//Obtener la imagen: el primer recurso que sea imagen o PDF
		imagen.setVisibility(View.VISIBLE);
		imagen.setAdjustViewBounds(true);
		int tipoRecurso;
		int recurso1 = cursor.getInt(cursor.getColumnIndex("RECURSO1"));
    	if (recurso1>0){
    		tipoRecurso = LocalProviderRecurso.getTipoRecurso(contexto, recurso1);
    		String tipoRecursoString = LocalProviderRecurso.getTipoRecursoString(contexto, recurso1);
    		if (tipoRecurso==LocalProviderRecurso.RECURSO_IMAGEN || tipoRecurso==LocalProviderRecurso.ICONO){
    			// The loader key is built as "recurso.", then the type string, then ".", then the
    			// id. The other three slots build the same pattern, so changing the format here
    			// means changing all four.
    			this.imageLoader.DisplayImage("recurso."+tipoRecursoString+"."+recurso1,imagen);
    			return;
    		}else if (tipoRecurso==LocalProviderRecurso.DOCUMENTO){
				// Each branch returns as soon as something is shown, so later slots are never
				// queried once a match is found.
				imagen.setImageResource(R.drawable.pdf_grande);
				return;
			}
    	}
		int recurso2 = cursor.getInt(cursor.getColumnIndex("RECURSO2"));
    	if (recurso2>0){
    		tipoRecurso = LocalProviderRecurso.getTipoRecurso(contexto, recurso2);
    		String tipoRecursoString = LocalProviderRecurso.getTipoRecursoString(contexto, recurso2);
			if (tipoRecurso==LocalProviderRecurso.RECURSO_IMAGEN 
					|| tipoRecurso==LocalProviderRecurso.ICONO){
    			this.imageLoader.DisplayImage("recurso."+tipoRecursoString+"."+recurso2,imagen);
    			return;
    		}else if (tipoRecurso==LocalProviderRecurso.DOCUMENTO){
				imagen.setImageResource(R.drawable.pdf_grande);
				return;
			}
    	}
		int recurso3 = cursor.getInt(cursor.getColumnIndex("RECURSO3"));
    	if (recurso3>0){
    		tipoRecurso = LocalProviderRecurso.getTipoRecurso(contexto, recurso3);
    		String tipoRecursoString = LocalProviderRecurso.getTipoRecursoString(contexto, recurso3);
    		if (tipoRecurso==LocalProviderRecurso.RECURSO_IMAGEN  
    				|| tipoRecurso==LocalProviderRecurso.ICONO){
    			this.imageLoader.DisplayImage("recurso."+tipoRecursoString+"."+recurso3,imagen);
    			return;
    		}else if (tipoRecurso==LocalProviderRecurso.DOCUMENTO){
				imagen.setImageResource(R.drawable.pdf_grande);
				return;
			}
    	}
		// This is the last slot. If it also yields nothing displayable, control reaches the end
		// and the image view is removed from the layout with GONE.
		int recurso4 = cursor.getInt(cursor.getColumnIndex("RECURSO4"));
    	if (recurso4>0){
    		tipoRecurso = LocalProviderRecurso.getTipoRecurso(contexto, recurso4);
    		String tipoRecursoString = LocalProviderRecurso.getTipoRecursoString(contexto, recurso4);
    		if (tipoRecurso==LocalProviderRecurso.RECURSO_IMAGEN  
    				|| tipoRecurso==LocalProviderRecurso.ICONO){
    			this.imageLoader.DisplayImage("recurso."+tipoRecursoString+"."+recurso4,imagen);
    			return;
    		}else if (tipoRecurso==LocalProviderRecurso.DOCUMENTO){
				imagen.setImageResource(R.drawable.pdf_grande);
				return;
			}
    	}
		//Quitar la imagen si no hubiese
		imagen.setVisibility(View.GONE);
	}
}
