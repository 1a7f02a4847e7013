package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.navdrawer.SimpleSideDrawer;

import java.io.File;

/**
 * Lists news rows with ESTADO_NOTICIA 2, newest first. A flipper switches between the list and an
 * "empty" label, and a list footer loads older news in the background.
 */
public class NovedadFragment extends ListFragment {

	/**
	 * LISTA and TEXTO are child indexes of flipperNovedades, so they must follow the order of its
	 * children in the layout.
	 */
	private static final int LISTA=0;
	private static final int TEXTO=1;

	private FragmentActivity fa;
	private SimpleSideDrawer mDrawer;       
	private ImageView cabeceraView;
	private ImageView drawerView;
	private TextView tituloView;
	private ListView listaNovedades=null;
	private ViewFlipper flipperNovedades;
	private int orientacionPantalla=0;
	private NovedadAdapter adapter;
	private Cursor cursor;    
	private Cursor cursorGrupos;

	private Dialog dialogoLoginGrupos = null;
	private boolean cargandoDatos=false;
	
	private boolean aplicacion_acceso_web;
	private String aplicacion_user_id;

	Context contexto;

	// Control de si ha sido inicializada la pantalla
	private boolean inicializada=false;
	
	private int primerItemVisible=0;
	private File documentoPDF=null;
	private LinearLayout ll;
	
	// Aspecto de la pantalla
	private int apartado_color_fondo;
	private int apartado_fondo_titulo;
	private int apartado_fuente_titulo;
	private Typeface apartado_fuente;
	private int apartado_color_fuente;
	private int apartado_fondo_boton;
	private int apartado_fuente_boton;

	private int apartado_fondo_principal;
	private int apartado_fuente_novedad;
	
	private DialogoEspera dialogoEspera;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		fa = getActivity(); 
		ll = (LinearLayout) inflater.inflate(R.layout.pantalla_novedad, container, false);

		contexto = fa;
		orientacionPantalla= fa.getWindowManager().getDefaultDisplay().getOrientation();
		// The host activity must be a FragmentControlActivity; any other activity makes this cast
		// throw.
		aplicacion_user_id=((FragmentControlActivity)fa).get_aplicacion_user_id();

		// Inicializamos el aspecto de la pantalla
		AspectoPantalla aspectoPantalla = new AspectoPantalla();
		apartado_color_fondo=aspectoPantalla.apartado_color_fondo;
		apartado_fondo_titulo=aspectoPantalla.apartado_fondo_titulo;
		apartado_fuente_titulo=aspectoPantalla.apartado_fuente_titulo;
		apartado_fuente=aspectoPantalla.apartado_fuente;
		apartado_color_fuente=aspectoPantalla.apartado_color_fuente;
		apartado_fondo_boton=aspectoPantalla.apartado_fondo_boton;
		apartado_fuente_boton=aspectoPantalla.apartado_fuente_boton;
		apartado_fondo_principal=aspectoPantalla.apartado_fondo_principal;
		apartado_fuente_novedad=aspectoPantalla.apartado_fuente_novedad;

		// Establecemos el color de fondo
		LinearLayout fondo = (LinearLayout) ll.findViewById(R.id.fondoNovedad);
		fondo.setBackgroundColor(apartado_color_fondo);
		
		return ll;

	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Activamos el Drawer
		// The drawer comes from a static field of the activity, so it must be set before this view
		// is created.
		mDrawer=FragmentControlActivity.mDrawer;

		// Icono del Drawer
		drawerView = (ImageView) ll.findViewById(R.id.drawer);
		drawerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDrawer.toggleLeftDrawer();
			}
		});

		// Imagen cabecera
		cabeceraView= (ImageView) ll.findViewById(R.id.imagenCabecera);
		cabeceraView.setImageResource(R.drawable.cabecera1);
		cabeceraView.setAdjustViewBounds(true);
		cabeceraView.setBackgroundColor(apartado_color_fondo);

		// Establecemos el título del apartado
		tituloView = (TextView) ll.findViewById(R.id.titulo);
		tituloView.setTypeface(apartado_fuente, Typeface.NORMAL);
		tituloView.setTextColor(apartado_fuente_titulo);
		tituloView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*FragmentControlActivity.factorEscaladoFuente);
		tituloView.setText(R.string.titulo_apartado_novedades);
		tituloView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDrawer.toggleLeftDrawer();
			}
		});	

		// Flipper que contiene el ListView y el texto de lista vacía.
		flipperNovedades= (ViewFlipper) ll.findViewById(R.id.flipperNovedades);

		// Obtenemos las novedades con estado 2
		ContentResolver cr = contexto.getContentResolver();
		// The cursor stays open in a field, and onPostExecute requeries it, so this filter and
		// order also apply to the older rows loaded later.
		cursor = cr.query(LocalProviderNoticia.CONTENT_URI,
				LocalProviderNoticia.PROJECTION_NOTICIA, 
				"ESTADO_NOTICIA=?",
				new String[]{String.valueOf(LocalProviderNoticia.NOTICIA_PUBLICADA)},
				"IDNOTICIA DESC");

		listaNovedades = getListView ();

		// Indicador de lista vacía
		if (cursor!=null && cursor.getCount()==0){
			TextView etiquetaSinNovedades=(TextView)ll.findViewById(R.id.sinNovedades);
			etiquetaSinNovedades.setTypeface(apartado_fuente, Typeface.ITALIC);
			etiquetaSinNovedades.setTextColor(apartado_fuente_novedad);
			etiquetaSinNovedades.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*FragmentControlActivity.factorEscaladoFuente);
			flipperNovedades.setDisplayedChild(TEXTO);

		}else{
			// Mostrar ListView con datos
			flipperNovedades.setDisplayedChild(LISTA);

			// Boton de cargar más novedades
			// Cargar la vista del pie de lista a partir de un XML
			View pieListaNovedades = fa.getLayoutInflater().inflate(R.layout.cargar_mas_items, null);

			// Fondo del botón de cargar más novedades
			LinearLayout fondoCargarMasItems = (LinearLayout)pieListaNovedades.findViewById(R.id.fondo_cargar_mas_items);
			// Aplicar fondo
			if (fondoCargarMasItems!=null){
				fondoCargarMasItems.setBackgroundDrawable(AspectoPantalla.getShape(apartado_fondo_boton));
				// Aplicar padding
				fondoCargarMasItems.setPadding(5,5,5,5);
			}
			TextView textoCargarMasNovedades = (TextView) pieListaNovedades.findViewById(R.id.texto_cargar_mas_items);
			textoCargarMasNovedades.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18*FragmentControlActivity.factorEscaladoFuente);
			textoCargarMasNovedades.setTextColor(apartado_fuente_boton);
			textoCargarMasNovedades.setText(getText(R.string.etiquetaCargarMasNovedades).toString());
			textoCargarMasNovedades.setTypeface(apartado_fuente, Typeface.BOLD_ITALIC);
			// Añadir al pie de lista
			listaNovedades.addFooterView(pieListaNovedades);
			pieListaNovedades.setOnClickListener(
					new View.OnClickListener(){
						public void onClick(View v){
							Animation magnificar = AnimationUtils.loadAnimation(v.getContext(), R.anim.magnify);
							v.startAnimation(magnificar);
							aplicacion_acceso_web=FragmentControlActivity.isOnline(contexto);
							if (!aplicacion_acceso_web){
								MiToast myToast=new MiToast(contexto,getText(R.string.mensajeSinConexionCargarNovedades));
								myToast.show();
							}else{
								// cargandoDatos is set before execute and cleared at the end of
								// onPostExecute, so repeated taps start only one load at a time.
								if (!cargandoDatos && aplicacion_acceso_web){
									ActualizarNovedades actualizarNovedades=new ActualizarNovedades();
									cargandoDatos=true;
									actualizarNovedades.execute();
								}
							}
						}
					});		
		}
		// Adaptamos los resultados obtenidos a una vista mediante un adaptador.
		adapter = new NovedadAdapter(
				contexto, 
				R.layout.novedad_entry, 
				cursor, 
				new String[] { "DESCRIPCION1_NOTICIA" }, 
				new int[] { R.id.texto1_novedad},
				apartado_fuente,
				apartado_color_fuente,
				apartado_color_fondo,
				apartado_fondo_titulo,
				apartado_fuente_titulo,
				apartado_fuente_boton,
				orientacionPantalla,
				documentoPDF,
				fa);


		// Enlazamos el adaptador con la lista.
		setListAdapter(adapter);

		listaNovedades.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long l) { 
				// Rows without id text, such as the footer, are ignored. The id text is parsed as
				// an int, so it must hold digits only.
				TextView idNovedadView = (TextView) v.findViewById(R.id.idnovedad);
				if (idNovedadView!=null && idNovedadView.getText().length()>0)
					iniciaNovedadDetalleActivity(Integer.valueOf(idNovedadView.getText().toString()));
			}   
		});

		// Set only after every view field is found, so setUserVisibleHint never reaches
		// inicializarPantalla with a null flipper.
		inicializada=true;
		inicializarPantalla();
	}	

	/**
	 * Only switches to the list when rows exist. It never switches back to the empty label.
	 */
	private void inicializarPantalla(){
		if (cursor!=null && cursor.getCount()>0){
			flipperNovedades.setDisplayedChild(LISTA);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)   {
		super.setUserVisibleHint(isVisibleToUser); 
		// The pager may call this before onViewCreated, which is why inicializada is checked.
		if (isVisibleToUser && inicializada) {
			inicializarPantalla();
		} 
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Borrar archivo .PDF temporal
		if (documentoPDF!= null)  {
			documentoPDF.delete();
		}
		// Cerrar el cursor de la lista
		if (cursor!=null){
			cursor.close();
		}
	}
	
	/**
	 * Every time the screen is left, the news are marked as read and the activity's static flag is
	 * raised.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		LocalProviderNoticia.marcaComoLeidas(contexto);
		
		FragmentControlActivity.inicializarNovedades=true;
		
	}
	
	private void iniciaNovedadDetalleActivity(int idNovedad){
		Intent i = new Intent(fa, NovedadDetalleActivity.class);
		// The extra key "idNovedad" must match the key NovedadDetalleActivity reads.
		i.putExtra("idNovedad", idNovedad);
		fa.startActivity(i);
	}
	
	/**
	 * Runs on the background thread. It finds the lowest non-negative IDNOTICIA over all states
	 * and asks for state-2 news older than it, returning how many were read, with 0 meaning
	 * nothing older. For example, ids -3, 5, 8 give 5. No rows gives -1, and only negative ids
	 * give the largest of them.
	 */
	private int anadirAntiguasNovedades(){
		int novedadesLeidas=0;
		// Obtenemos todas las novedades ordenadas por id
		ContentResolver cr = contexto.getContentResolver();
		int primeraNovedadId=-1;
		Cursor cursorNoticia = cr.query(LocalProviderNoticia.CONTENT_URI,
				LocalProviderNoticia.PROJECTION_NOTICIA, 
				null,
				null,
				"IDNOTICIA");
		
		if (cursorNoticia != null) {
			if (cursorNoticia.moveToFirst()) {
				do{
					//Obtenemos el primer ID
					primeraNovedadId = cursorNoticia.getInt(cursorNoticia.getColumnIndex("IDNOTICIA"));						
				} while(cursorNoticia.moveToNext() && primeraNovedadId < 0);
			}
		}
		
		if (cursorNoticia!=null){
			cursorNoticia.close();
		}
		
		// State 2 matches the state the list query filters on.
		novedadesLeidas +=GlobalProviderNovedad.leeAntiguasNovedadesSinRecursos(contexto,primeraNovedadId,LocalProviderNoticia.NOTICIA_PUBLICADA);
		
		return novedadesLeidas;
	}
	
	/* Tarea en segundo plano que carga novedades antiguas. 
	 * 
	 * Entrada:
	 * -	El primer parametro AsyncTask<TIPO1, TIPO2, TIPO3>, es el tipo de mensaje que recibira doInBackground(...).
	 * -	El segundo parametro AsyncTask<TIPO1, TIPO2, TIPO3>, es el tipo de datos que se mandaran por progressUpdate.
	 * -    El tercer parametro AsyncTask<TIPO1, TIPO2, TIPO3>, es el tipo de dato que devuelve doInBackground(...), 
	 * y que recibe onPostExecute() como parametro
	 */
	private class ActualizarNovedades extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... sUrl) {
			return anadirAntiguasNovedades();
		}
		// Muestra el cuadro de diálogo de espera.
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogoEspera= new DialogoEspera(fa);
			dialogoEspera.show();	
		}     

		// Elimina el cuadro de diálogo de espera y actualiza la lista
		@Override
		protected void onPostExecute(Integer resultado) {
			// The dialog shown in onPreExecute is dismissed even when nothing was added.
			dialogoEspera.dismiss();
			// Indicar al usuario el resultado de la operación
			if (resultado == 0){
				MiToast myToast = new MiToast(contexto,getText(R.string.mensajeSinMasNovedades));
				myToast.show();
			}
			// Re-runs the original state-2 query so the adapter sees the rows just stored.
			cursor.requery();
			// The flipper moves to the list only when the reload actually brought rows.
			if (flipperNovedades.getDisplayedChild()==TEXTO && cursor.getCount()>0){
				flipperNovedades.setDisplayedChild(LISTA);
			}
			adapter.notifyDataSetChanged();
			cargandoDatos=false;
		}
	}
}
