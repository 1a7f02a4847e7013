package com.cyrovia.finderapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyrovia.finderapps.imageloader.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Actividad que muestra los detalles de una novedad concreta.
 * 
 */
public class NovedadDetalleActivity extends Activity {

	/** Identificador de la novedad. */
	private int idNovedad;
	
	/** Contexto de la aplicación */
	private Context contexto;
	
	/** Cursor para recorrer las novedades */
	private Cursor cursor = null; 

	/** Orientacion de la pantalla */
	private int orientacionPantalla;

	/** Loader de imágenes */
	public ImageLoader imageLoader;
	
	/** Fuente tipográfica a usar */
	private Typeface fuente;
	
	/** Color de fondo seleccionado */
	private int colorFondo;

	/** Color del fondo del título seleccionado */
	private int fondoTitulo;
	
	/** Color de la fuente de los títulos seleccionado */
	private int fuenteTitulo;
	
	/** Color de la fuente del texto seleccionado */
	private int colorFuente;
	
	/** Color del botón seleccionado */
	private int fondoBoton;

	/** Componente para pintar las vistas de la ficha */
	private LayoutInflater layoutInflater;
	
	/** Fuente de los botones seleccionado */
	private int fuenteBoton;

	/** Dialogo para mostrar imagenes de cabecera */
	Dialog dialogoImagen;

	/** Estados para la gestión del zoom en las imagenes con mapas de bits por coordenadas. */
	static final int NONE = 0;
	
	/** Estados para la gestión del zoom en las imagenes con mapas de bits por coordenadas. */
	static final int DRAG = 1;
	
	/** Estados para la gestión del zoom en las imagenes con mapas de bits por coordenadas. */
	static final int ZOOM = 2;

	/** Documento PDF */
	private File documentoPDF;

	/** Matriz para dibujar la imagen de cabecera de la ficha en el dialogo */  
	Matrix matrix = new Matrix();
	
	/** Matriz para dibujar la imagen de cabecera de la ficha en el dialogo */
	Matrix savedMatrix = new Matrix();
	
	/** Estados para la gestión del zoom en las imagenes con mapas de bits por coordenadas. */
    int mode = NONE;
    
	/** Estados para la gestión del zoom en las imagenes con mapas de bits por coordenadas. */
    PointF start = new PointF();
    
	/** Estados para la gestión del zoom en las imagenes con mapas de bits por coordenadas. */
    PointF mid = new PointF();
    
	/** Estados para la gestión del zoom en las imagenes con mapas de bits por coordenadas. */
    float oldDist = 1f;   

    /** Nombre del ítem seleccionado */
	String savedItemClicked;

 
 	@Override
	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		
 		contexto = this;

		// Obtiene la orientacion por defecto del dispositivo
		orientacionPantalla=getWindowManager().getDefaultDisplay().getOrientation();
		
		// Obtengo los datos de aspectos personalizados del usuario
		AspectoPantalla aspectoPantalla=new AspectoPantalla();
		colorFondo=aspectoPantalla.apartado_color_fondo;
		fondoTitulo=aspectoPantalla.apartado_fondo_titulo;
		fuenteTitulo=aspectoPantalla.apartado_fuente_titulo;
		fuente=aspectoPantalla.apartado_fuente;
		colorFuente=aspectoPantalla.apartado_fuente_novedad;
        fondoBoton=aspectoPantalla.apartado_fondo_boton;
		
        // Recupero los datos que hemos pasado como extra a través del intent
		Bundle extras = getIntent().getExtras();
		idNovedad=extras.getInt("idNovedad");

		// Quito el titulo de la pantalla
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		// Pongo el modo pantalla completa
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		// The no-title and fullscreen requests above must stay before this call; requesting a
		// window feature once the content is set throws.
		setContentView(R.layout.novedad_detalle);	

		// The mixed colour fills the first two gradient stops and the plain background the last,
		// so the panel fades into colorFondo.
		int colorMezcla=AspectoPantalla.getColor(colorFondo, fondoTitulo, colorFondo, 0.2f);
  		int[] coloresGradienteMezcla=new int[]{colorMezcla,colorMezcla,colorFondo};

		LinearLayout l=(LinearLayout)findViewById(R.id.panelNovedad);	
		Gradiente gradientePanel=new Gradiente(coloresGradienteMezcla, 8, 2, contexto.getResources().getColor(R.color.gris));			
		l.setBackgroundDrawable(gradientePanel);

		ContentResolver cr = contexto.getContentResolver();
		// At most the novelty whose IDNOTICIA equals the id from the extras is expected. A null
		// or empty cursor closes the screen before anything is drawn or any listener is set.
		cursor = cr.query(LocalProviderNoticia.CONTENT_URI, LocalProviderNoticia.PROJECTION_NOTICIA, "IDNOTICIA=?", new String[]{String.valueOf(idNovedad)}, "IDNOTICIA");       				

		// Tengo que moverme al primer elemento para poder usarlo
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
		}
		else {
			finish();
			return;
		}

		imageLoader=new ImageLoader(contexto, 1.0f);		

		imageLoader.clearCache(); 

		TextView fechaAlta=(TextView)l.findViewById(R.id.fechaAltaNovedad);
		TextView tituloNovedad=(TextView)l.findViewById(R.id.titulo_novedad);
		TextView texto1Novedad=(TextView)l.findViewById(R.id.texto1_novedad);
		TextView texto2Novedad=(TextView)l.findViewById(R.id.texto2_novedad);
		TextView texto3Novedad=(TextView)l.findViewById(R.id.texto3_novedad);
		TextView texto4Novedad=(TextView)l.findViewById(R.id.texto4_novedad);

		ImageView imagen1=(ImageView)l.findViewById(R.id.imagen1);
		ImageView imagen2=(ImageView)l.findViewById(R.id.imagen2);
		ImageView imagen3=(ImageView)l.findViewById(R.id.imagen3);
		ImageView imagen4=(ImageView)l.findViewById(R.id.imagen4);

		TextView urlNovedad=(TextView)l.findViewById(R.id.url_novedad);
	
		TextView idNovedadView=(TextView)l.findViewById(R.id.idnovedad);
			
		LinearLayout panelNovedad=(LinearLayout)l.findViewById(R.id.panelNovedad);
		LinearLayout panelCabecera=(LinearLayout)l.findViewById(R.id.panel_cabecera);
		LinearLayout novedad2=(LinearLayout)l.findViewById(R.id.novedad2);
		LinearLayout novedad3=(LinearLayout)l.findViewById(R.id.novedad3);		
		LinearLayout novedad4=(LinearLayout)l.findViewById(R.id.novedad4);	

		panelCabecera.setBackgroundDrawable(AspectoPantalla.getShape(Color.parseColor("#0072D6"), colorFondo, 2f, 1, Color.parseColor("#0063BA")));
		fechaAlta.setTextColor(fuenteTitulo);	
		// Sizes are scaled by the shared font factor, e.g. 18 with a factor of 1.5 gives 27dp.
		fechaAlta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * FragmentControlActivity.factorEscaladoFuente); // 18dp por el factor de escalado de la fuente

		// Las fechas se envían en milisegundos pero hay que formatearlas antes de mostrarlas	
		long fecha=Long.valueOf(cursor.getString(cursor.getColumnIndex("FECHA_ALTA")));

		// FECHA_ALTA is stored as text holding seconds and must parse as a long, or
		// Long.valueOf throws.
		String strFecha= FragmentControlActivity.getFecha(fecha);

		fechaAlta.setTypeface(fuente, Typeface.NORMAL);	
		fechaAlta.setText(strFecha);	
		
		// Pongo el fondo del panel del color seleccionado sin transparencia
		panelNovedad.setBackgroundColor(colorFondo);
		
		idNovedadView.setText(cursor.getString(cursor.getColumnIndex("IDNOTICIA")));

		// Obtengo la URL de las imagenes
		// Imagen 1
		// Si el recurso no es un recurso web, pongo su icono en formato grande
		final int recurso1 =cursor.getInt(cursor.getColumnIndex("RECURSO1"));
		
		// Only a positive id counts as a resource; 0, which is also what getInt gives for a null
		// column, hides the image.
		if (recurso1> 0)
		{
			imagen1.setVisibility(View.VISIBLE);	
			imagen1.setAdjustViewBounds(true);
			
			// Both type lookups are made once here and captured by the click listener, so later
			// changes to the resource do not affect this screen.
			final int tipoRecurso1=LocalProviderRecurso.getTipoRecurso(contexto, recurso1);
			final String tipoRecursoString=LocalProviderRecurso.getTipoRecursoString(contexto, recurso1);

			// Si el recurso no es un recurso web (debe ser un pdf), pongo su icono en formato grande
			switch (tipoRecurso1) 
			{
				// Types 0 and 3 are loaded through the image loader with the key "recurso.<type
				// string>.<id>", e.g. "recurso.T.12" for id 12 with type string T. Any type other
				// than 0, 1 or 3 leaves the image visible with nothing set.
				case LocalProviderRecurso.RECURSO_IMAGEN:	
				case LocalProviderRecurso.ICONO:	// Las imagenes se recuperan de la cache o del servidor de recursos si no estan en la cache
					imageLoader.DisplayImage("recurso."+tipoRecursoString+"."+recurso1, imagen1);
					break;
					
				case LocalProviderRecurso.DOCUMENTO:
					imagen1.setImageResource(R.drawable.pdf_grande);	
					break;

			}

			imagen1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Solo los documentos PDF se abren al pulsar
					if (tipoRecurso1==LocalProviderRecurso.DOCUMENTO) {
							mostrarRecursoDocumento (recurso1);
					}
					
				}
			});
			
		}
		else
		{
			imagen1.setVisibility(View.GONE);						
		}

		// Las imágenes 2 a 4 no se muestran

		imagen2.setVisibility(View.GONE);	
		imagen3.setVisibility(View.GONE);	
		imagen4.setVisibility(View.GONE);	

		
		// Url
		final int recurso5 =cursor.getInt(cursor.getColumnIndex("RECURSO5"));
		
		if (recurso5> 0)
		{
			// Abro la url seleccionada en el navegador
			final String urldoc = LocalProviderRecurso.getRecursoUrl(contexto, recurso5);

			urlNovedad.setVisibility(View.VISIBLE);

			urlNovedad.setTypeface(fuente, Typeface.BOLD);
			
			urlNovedad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente); // 20dp por el factor de escalado de la fuente
			
			// Pongo la ruta adecuada
			AspectoPantalla.setLinkTexto(contexto, urlNovedad, urldoc, true);

			urlNovedad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String url = urldoc;

					if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
						url = "http://" + url;	
					}

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));	

					try {
						contexto.startActivity(browserIntent);
					}
					catch (ActivityNotFoundException e) {
						// No hay ninguna aplicación que pueda atender a esta inteción
						// Mostramos un mensaje indicándolo
						Toast toast = new MiToast(contexto, contexto.getText(R.string.mensajeSinAplicacionWeb)); 
						toast.show(); 

					}

				}
			});
		}
		else
		{
			urlNovedad.setVisibility(View.GONE);		
		}

		// Titulo
		String titulo=cursor.getString(cursor.getColumnIndex("TITULO_NOTICIA"));

		// Obtengo la descripcion
		String texto1=cursor.getString(cursor.getColumnIndex("DESCRIPCION1_NOTICIA"));
		String texto2=cursor.getString(cursor.getColumnIndex("DESCRIPCION2_NOTICIA"));
		String texto3=cursor.getString(cursor.getColumnIndex("DESCRIPCION3_NOTICIA"));
		String texto4=cursor.getString(cursor.getColumnIndex("DESCRIPCION4_NOTICIA"));

		// Anotamos el evento de ver la ficha en el analytics
		Tracker trackerAnalytics=((MiAplicacion)this.getApplication()).getTracker();
		// No event is sent when there is no tracker or the title is null.
		if (trackerAnalytics!=null) {
			// le quito el codigo HTML al titulo para enviarlo en una variable
			if (titulo !=null) {
				String tituloSinHtml=Html.fromHtml(titulo).toString();
				
				// Recorto el título si supera los 40 caracteres
				if (tituloSinHtml.length()>40) {
					tituloSinHtml=tituloSinHtml.substring(0,40);
				}
				trackerAnalytics.send(new HitBuilders.EventBuilder()
				.setCategory("topApps")
				.setAction("Novedad")
				.setLabel(tituloSinHtml)
				.build());
				
			}
		}

		
		// Los títulos vienen en html, luego hay que usar el código que los interpreta.
		// Para mostrar el contenido HTML se puede usar TextView y formatear el string antes.		
		
		if (titulo==null || titulo.equalsIgnoreCase("")) {
			tituloNovedad.setVisibility(View.GONE);	
		}
		else {
			tituloNovedad.setVisibility(View.VISIBLE);	
			tituloNovedad.setTypeface(fuente, Typeface.NORMAL);		
			tituloNovedad.setTextColor(fuenteTitulo);	
			tituloNovedad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 * FragmentControlActivity.factorEscaladoFuente); // 22dp por el factor de escalado de la fuente
			tituloNovedad.setText(net.syvivia.Html.fromHtml(titulo));
		}	

		
		// El texto1 está en html
		if (texto1==null || texto1.equalsIgnoreCase("")) {
			texto1Novedad.setVisibility(View.GONE);	
		}
		else {
			texto1Novedad.setVisibility(View.VISIBLE);	
			texto1Novedad.setTypeface(fuente);		
			texto1Novedad.setTextColor(colorFuente);	
			texto1Novedad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente); // 20dp por el factor de escalado de la fuente
			texto1Novedad.setText(net.syvivia.Html.fromHtml(texto1));	
		}
		
		// El texto2 está en html
		if (texto2==null || texto2.equalsIgnoreCase("")) {
			texto2Novedad.setVisibility(View.GONE);	
		}
		else {
			texto2Novedad.setVisibility(View.VISIBLE);	
			texto2Novedad.setTypeface(fuente);		
			texto2Novedad.setTextColor(colorFuente);	
			texto2Novedad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente); // 20dp por el factor de escalado de la fuente
			texto2Novedad.setText(net.syvivia.Html.fromHtml(texto2));	
		}
		
		// El texto3 está en html
		if (texto3==null || texto3.equalsIgnoreCase("")) {
			texto3Novedad.setVisibility(View.GONE);	
		}
		else {
			texto3Novedad.setVisibility(View.VISIBLE);	
			texto3Novedad.setTypeface(fuente);		
			texto3Novedad.setTextColor(colorFuente);	
			texto3Novedad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente); // 20dp por el factor de escalado de la fuente
			texto3Novedad.setText(net.syvivia.Html.fromHtml(texto3));	
		}
	
		// El texto4 está en html
		if (texto4==null || texto4.equalsIgnoreCase("")) {
			texto4Novedad.setVisibility(View.GONE);	
		}
		else {
			texto4Novedad.setVisibility(View.VISIBLE);	
			texto4Novedad.setTypeface(fuente);		
			texto4Novedad.setTextColor(colorFuente);	
			texto4Novedad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente); // 20dp por el factor de escalado de la fuente
			texto4Novedad.setText(net.syvivia.Html.fromHtml(texto4));	
		}
		
		// Cambio la visibilidad de los paneles para que se adapten al tamaño
		String sinespacios=texto2==null ? "" : texto2.replace(" ", "");

		if (sinespacios.equalsIgnoreCase("")) {
			novedad2.setVisibility(View.GONE);
		}	
		else {
			novedad2.setVisibility(View.VISIBLE);
		}
	
		sinespacios=texto3==null ? "" : texto3.replace(" ", "");

		if (sinespacios.equalsIgnoreCase("")) {
			novedad3.setVisibility(View.GONE);
		}	
		else {
			novedad3.setVisibility(View.VISIBLE);
		}
	
		sinespacios=texto4==null ? "" : texto4.replace(" ", "");

		if (sinespacios.equalsIgnoreCase("")) {
			novedad4.setVisibility(View.GONE);
		}	
		else {
			novedad4.setVisibility(View.VISIBLE);
		}

		// Both back controls just close this activity; nothing is saved or returned to the caller.
		final ImageView l_volver = (ImageView) findViewById(R.id.botonVolverFlecha);
		l_volver.setOnClickListener(new ImageView.OnClickListener() {  
			@Override  
			public void onClick(View v) {     
				finish();
			}    
		});
		
		ImageView l_volver2 = (ImageView) findViewById(R.id.botonVolverIcono);
		l_volver2.setOnClickListener(new ImageView.OnClickListener() {  
			@Override  
			public void onClick(View v) {     
				finish();
			}    
		});

		// Acceso a app. El acceso sólo debe aparecer si se indicó la app a la que se enlaza (llamo a Google Play Store o al navegador).

		final String paquete=cursor.getString(cursor.getColumnIndex("PAQUETE"));
		
		LinearLayout panelAccesoApp=(LinearLayout)l.findViewById(R.id.panelAccesoApp);

		// The app panel appears only when the package name still has characters after its spaces
		// are removed.
		if (paquete!=null && !paquete.replace(" ", "").equalsIgnoreCase("")) {
			panelAccesoApp.setVisibility(View.VISIBLE);

			LinearLayout cabeceraAccesoApp=(LinearLayout)l.findViewById(R.id.cabeceraAccesoApp);
			
			// El fondo del panel acceso app se pone transparente
			panelAccesoApp.setBackgroundColor(contexto.getResources().getColor(R.color.transparent));
			
			cabeceraAccesoApp.setBackgroundDrawable(AspectoPantalla.getShape(fondoTitulo, colorFondo, 7f, 1,	Color.parseColor("#0063BA")));
	
			// Pongo el icono
			final int recurso2=cursor.getInt(cursor.getColumnIndex("RECURSO2"));
			
			// Without a positive icon id the icon view keeps whatever the layout gives it.
			if (recurso2> 0)
			{
				ImageView iconoApp=(ImageView)l.findViewById(R.id.icono_app);
			
				String tipoRecursoString=LocalProviderRecurso.getTipoRecursoString(contexto, recurso2);
									
				imageLoader.DisplayImage("recurso."+tipoRecursoString+"."+recurso2, iconoApp); 
			}
									
			TextView nombreApp=(TextView)l.findViewById(R.id.nombre_app);

			String titulo_app=cursor.getString(cursor.getColumnIndex("NOMBRE_APP"));

			// Unlike the package, the app name is shown even when it is only spaces.
			if (titulo_app==null || titulo_app.equalsIgnoreCase("")) {
				nombreApp.setVisibility(View.GONE);	
			}
			else {
				nombreApp.setVisibility(View.VISIBLE);	
				nombreApp.setTypeface(fuente, Typeface.NORMAL);	
				nombreApp.setTextColor(fuenteTitulo);	
				nombreApp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 * FragmentControlActivity.factorEscaladoFuente); // 22dp por el factor de escalado de la fuente
				nombreApp.setText(net.syvivia.Html.fromHtml(titulo_app));					
			}		
			
			panelAccesoApp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Intento abrir la ficha en la app de Play Store. Si no está, la abro en el navegador
					try {
					    // The store app is tried first; the https page in the browser is only the
					    // fallback when no app handles market: links.
					    contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+paquete)));			
					} catch (android.content.ActivityNotFoundException anfe) {
						// No hay aplicación para llamar a esta inteción.
						// Me voy a la ficha de Google Play de la aplicación
						contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+paquete)));		        
					}
	
				}
			});
			
		}
		else {
			// Hay que ocultar el panel con la app
			panelAccesoApp.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onDestroy() {
		if (cursor!=null) cursor.close();
		super.onDestroy();
	} 

	//Asynctask para ejecutar en background
	private class DescargarContenido
	extends AsyncTask<String, Integer, Integer> {
		
		private DialogoEspera dialogoEspera;
		private int idRecurso;
	
	//Constructor. Guarda el identificador del recurso	
	 public DescargarContenido(int idRecurso) {
		 this.idRecurso=idRecurso;
	    }
	    
		// La tarea de descarga usa el contentProvider global
		@Override
		protected Integer doInBackground(String... sUrl) {
			// Descargo el contenido
			idRecurso=GlobalProviderRecurso.descargaRecurso(contexto, idRecurso);	
		return idRecurso;
		}
	
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();   
	        // Created on the UI thread before the download starts and dismissed in onPostExecute
	        // before the document is opened.
	        dialogoEspera=new DialogoEspera(contexto);
	        dialogoEspera.show();	// Muestro el diálogo de espera
	                  
	    }
		
	    @Override
	    protected void onPostExecute(
	        Integer idRecursoDescargado) {
	    	dialogoEspera.dismiss();
	    	
    		// Ya se ha descargado el documento
    		mostrarDocumento(idRecursoDescargado);
	    	
	    	}    
	
	}
	
/**
 * Order of checks: a resource already stored locally opens at once; otherwise it is downloaded
 * only when online; offline, only a message is shown.
 */
private void mostrarRecursoDocumento (int idRecurso) {
		
		// Descargo el recurso si no estuviera descargado
		if (LocalProviderRecurso.tieneContenido(contexto, idRecurso)) {
			mostrarDocumento(idRecurso);

		}		
		else {
			// El contenido no esta en local.
			if (FragmentControlActivity.isOnline(contexto)) {
				// Primero descargo el recurso del servidor
				DescargarContenido descargar=new DescargarContenido(idRecurso);
				descargar.execute(); 
			}
			else  {
				Toast toast = new MiToast(contexto, contexto.getText(R.string.mensajeSinConexion)); 
				toast.show();  
			}
		}
	}

	/**
	 * Every document is written to the same documento.pdf at the root of external storage, so each
	 * call overwrites the one opened before.
	 */
	private void mostrarDocumento(int idRecurso) {
					
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		
	    documentoPDF = new File(extStorageDirectory, "documento.pdf");
				
		// Write errors are only logged, and then no viewer is opened on an old or partial file.
		try {			
			FileOutputStream outStream = new FileOutputStream(documentoPDF);
			try {
			outStream.write(LocalProviderRecurso.getRecursoPdf(contexto, idRecurso));
			outStream.flush();
			} finally {
			outStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
				
		Uri path = Uri.fromFile(documentoPDF);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(path, "application/pdf");
	    // Asking the package manager first means startActivity is only called when some app
	    // accepts a PDF, so no ActivityNotFoundException can reach here.
	    List<ResolveInfo> list = contexto.getPackageManager().queryIntentActivities(intent, 0); 

	    if(list.size() > 0) {
			contexto.startActivity(intent);
		} else{
			// No hay aplicación para abrir el PDF
			Toast toast = new MiToast(contexto, contexto.getText(R.string.mensajeSinAplicacionPDF)); 

			toast.show();
		}
}
	
}
