package com.cyrovia.finderapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.Tracker;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.navdrawer.SimpleSideDrawer;

import net.syvivia.Html;

// Pantalla de sistema tipo lista con posibilidad de drag-drop y swype para eliminar
public class MisAppsFragment extends ListFragment {

	private static final int LISTA = 0; // indice del hijo que muestra la lista con las apps
	private static final int TEXTO = 1; // indice del hijo que muestra el texto indicando que no hay apps
	private int idMisApps;
	private ViewFlipper flipperMisApps;
	private ImageView cabeceraView, drawerView, overflowView;
	private TextView tituloView;
	private FragmentControlActivity fa;
	private boolean cargandoDatos = false;
	private Cursor cursor;
	private DialogoEspera dialogoEspera;

	// Variables que almacenan el estilo de la aplicación
	private int apartado_fuente_titulo;
	private Typeface apartado_fuente;
	private int apartado_color_fuente;
	private int apartado_color_fondo;
	private int apartado_fuente_boton;
	private int apartado_fondo_boton;
	private int apartado_fondo_titulo;
	private String aplicacion_user_id;
	private boolean aplicacion_acceso_web;
	private int apartado_fondo_principal;
	private int apartado_fuente_novedad;
	private DragSortListView listaMisApps;
	private View panelCompartirMisApps;
	private MisAppsAdapter adapter;
	private MyDSController mController;
	private int orientacionPantalla = 0;
	private LinearLayout ll;
	// Contexto de la actividad contenedora
	Context contexto;
	private Tracker trackerAnalytics;
	private SimpleSideDrawer mDrawer;
	private Handler handler;
	
	// Listener que se encarga de actualizar el orden de las apps en la lista
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping a row on its own place changes nothing, so no provider write happens.
			if (from != to) {
				Cursor cursorFrom = (Cursor) adapter.getItem(from);
				int idMiAppFrom = cursorFrom.getInt(cursorFrom.getColumnIndex("IDAPP"));
				int ordenFrom = cursorFrom.getInt(cursorFrom.getColumnIndex("ORDEN"));
				// Rows whose IDAPP or ORDEN is not positive are left untouched, whether they are
				// the source or the target of the move.
				if(idMiAppFrom>0 && ordenFrom>0) {
					Cursor cursorTo = (Cursor) adapter.getItem(to);
					int idMiAppTo = cursorTo.getInt(cursorTo.getColumnIndex("IDAPP"));
					int ordenTo = cursorTo.getInt(cursorFrom.getColumnIndex("ORDEN"));
					if(idMiAppTo>0 && ordenTo>0) {
						// ordenTo and ordenFrom bound the apps that make room. Moving up (for
						// example from order 5 to 2) shifts them by +1, and moving down shifts
						// them by -1. The shift runs first, and the dragged app then takes
						// ordenTo.
						if(ordenFrom > ordenTo) {
							LocalProviderMiApp.desplazarApps(contexto, ordenTo,1,ordenFrom);
							LocalProviderMiApp.actualizarOrden(contexto,idMiAppFrom,ordenTo);
						}
						else {
							LocalProviderMiApp.desplazarApps(contexto, ordenTo,-1,ordenFrom);
							LocalProviderMiApp.actualizarOrden(contexto,idMiAppFrom,ordenTo);
						}
					}
				}
			}
		}
	};

	// Listener que se encarga de eliminar la app en la lista
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int posicion) {
			// The row is deleted from the provider by its IDAPP. The orders of the remaining apps
			// are not renumbered here.
			Cursor cursorFrom = (Cursor) adapter.getItem(posicion);
			int idApp = cursorFrom.getInt(cursorFrom.getColumnIndex("IDAPP"));
			LocalProviderMiApp.eliminar(contexto, idApp);
		}
	};

	/**
	 * This value is handed to the adapter when the adapter is built. A change only shows after
	 * actualizarLista creates a new adapter.
	 */
	private boolean enEdicion = false; // Variable que indica si estamos o no en modo edición (se permite la eliminación y el cambio de orden de las apps)
	
	// //////////////
	// ON CREATE //
	// //////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Llamada del onCreate
		super.onCreateView(inflater, container, savedInstanceState);

		// Recuperamos la actividad contenedora
		fa = (FragmentControlActivity) getActivity();
		// Inflamos la vista desde el layout
		ll = (LinearLayout) inflater.inflate(R.layout.pantalla_mis_apps,
				container, false);
		// Almacenamos memoria un contexto para facilitar la programación
		contexto = fa;
		// This is read once per view creation and passed to every adapter. Display.getOrientation
		// reports the rotation of the default display.
		orientacionPantalla = fa.getWindowManager().getDefaultDisplay().getOrientation();
		aplicacion_user_id = fa.get_aplicacion_user_id();
		// Llamamos al métodos para obtener el aspecto desde la clase común
		// AspectoPantalla
		AspectoPantalla aspectoPantalla = new AspectoPantalla();
		apartado_color_fondo = aspectoPantalla.apartado_color_fondo;
		apartado_fondo_titulo = aspectoPantalla.apartado_fondo_titulo;
		apartado_fuente_titulo = aspectoPantalla.apartado_fuente_titulo;
		apartado_fuente = aspectoPantalla.apartado_fuente;
		apartado_color_fuente = aspectoPantalla.apartado_color_fuente;
		apartado_fondo_boton = aspectoPantalla.apartado_fondo_boton;
		apartado_fuente_boton = aspectoPantalla.apartado_fuente_boton;
		apartado_fondo_principal = aspectoPantalla.apartado_fondo_principal;
		apartado_fuente_novedad = aspectoPantalla.apartado_fuente_novedad;
		// Guardamos el tracker de Analytics de la aplicación
		trackerAnalytics = ((MiAplicacion) fa.getApplication()).getTracker();
		// Asignamos el color del fondo del apartado
		LinearLayout fondo = (LinearLayout) ll.findViewById(R.id.fondoMisApps);
		fondo.setBackgroundColor(apartado_color_fondo);
		return ll;
	}

	// ////////////////////
	// ON view CREATED //
	// ////////////////////
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Llamamos al slider
		// The drawer is the activity's static instance, shared by the menu icon and the title.
		mDrawer = FragmentControlActivity.mDrawer;
		
		//Botón con el icono del menú
		drawerView = (ImageView) ll.findViewById(R.id.drawer);
		drawerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawer.toggleLeftDrawer();
			}
		});

		// Imagen de cabecera del apartado
		cabeceraView = (ImageView) ll
				.findViewById(R.id.imagenCabecera);
		cabeceraView.setAdjustViewBounds(true);
		cabeceraView.setBackgroundColor(apartado_color_fondo);

		// Título del apartado
		tituloView = (TextView) ll.findViewById(R.id.titulo);
		tituloView.setTypeface(apartado_fuente, Typeface.NORMAL);
		tituloView.setTextColor(apartado_fuente_titulo);
		tituloView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FragmentControlActivity.factorEscaladoFuente*22); // Tamaño de texto calculado para qua ocupen todos los textos lo mismo
		tituloView.setText(R.string.titulo_apartado_mis_apps);
		tituloView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawer.toggleLeftDrawer();
			}
		});

		//Botón de overflow para editar la lista de apps
		overflowView = (ImageView) ll
		.findViewById(R.id.overflow);
		
		// Botón de ayuda
		ImageView helpView = (ImageView) ll.findViewById(R.id.help);
		FragmentControlActivity.mostrarAyuda(fa, helpView, R.string.ayudaMisApps,true,false);
		
		// Configuramos la lista de apps
		listaMisApps = (DragSortListView) getListView();
		mController = buildController(listaMisApps);
		listaMisApps.setFloatViewManager(mController);
		listaMisApps.setOnTouchListener(mController);
		// Sorting and removal stay off until the overflow button turns on edit mode. The drop and
		// remove listeners are attached only then.
		listaMisApps.setDragEnabled(false); //Por defecto a false, al pulsar el botón de la herramienta de overflow se activará si procede.
		listaMisApps.setDropListener(null);
		
		// Preparamos el elemento ViewFlipper para gestionar el estado del apartado
		flipperMisApps = (ViewFlipper) ll.findViewById(R.id.flipperMisApps);
		// Llenamos los datos
		actualizarLista();
		// Marcamos que la lista debe actualizarse cuando la pantalla se haga visible
		SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
		// The flag is set after the first fill, so the next actualizarPantalla reloads the list
		// once more and then clears it.
		SharedPreferences.Editor editor = preferencias.edit();
		editor.putBoolean("actualizarListaMisApps", true);
		editor.commit();
	}

	// ////////
	// LISTA //
	// ////////

	/*
	 * Método que muestra el texto indicando que no hay apps todavía
	 */
	private void actualizarTexto() {
		// Mensaje indicando que no hay apps
		TextView etiquetaSinAppsFavoritas = (TextView) ll.findViewById(R.id.sinAppsFavoritas);
		etiquetaSinAppsFavoritas.setTypeface(apartado_fuente, Typeface.NORMAL);
		etiquetaSinAppsFavoritas.setTextColor(apartado_fuente_novedad);
		etiquetaSinAppsFavoritas.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FragmentControlActivity.factorEscaladoFuente*22); // Tamaño de texto calculado para qua ocupen todos los textos lo mismo
		etiquetaSinAppsFavoritas.setText(Html.fromHtml(getText(R.string.sin_apps_favoritas).toString()));
		
		// Botón para lanzar análisis de apps
		TextView calcular = (TextView) ll.findViewById(R.id.calcularMisApps);
		calcular.setTextColor(apartado_fuente_boton);
		calcular.setTypeface(apartado_fuente, Typeface.NORMAL);
		calcular.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FragmentControlActivity.factorEscaladoFuente*20); // Tamaño de texto calculado para qua ocupen todos los textos lo mismo
		calcular.setText(contexto.getText(R.string.calcular_apps_favoritas));
		LinearLayout panelCalcular = (LinearLayout) ll.findViewById(R.id.panelCalcularMisApps);
		panelCalcular.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
		panelCalcular.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pedimos confirmación antes de calcular las apps favoritas
				DialogoAviso dialogoAviso = new DialogoAviso(contexto, getText(R.string.descripcion_calcular_apps_favoritas).toString());
				dialogoAviso.setDialogResult(new DialogoAviso.OnMyDialogResult() {
					@Override
					public void confirmar() {
						// Definimos el método que se desencadenará al terminar la ejecución de calcular apps
						handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								actualizarPantalla();
							}
						};

						// CalcularMisApps reports completion through this handler. Any message
						// refreshes the screen and its content is ignored. Handler() binds to the
						// looper of the thread that creates it.
						CalcularMisApps calcularMisApps = new CalcularMisApps(contexto, fa, trackerAnalytics,handler);
						calcularMisApps.execute();
					}
				});
				dialogoAviso.show();
				
			}
		});
		// This child stays shown until a list is loaded.
		flipperMisApps.setDisplayedChild(TEXTO);
	}

	/*
	 * Método para actualizar la lista con los datos almacenados en el contentProvider
	 */
	private void actualizarLista() {
		ContentResolver cr = contexto.getContentResolver();
		// Obtenemos el id de la lista de datos de las apps favoritas
		Cursor cursorMisApps = cr.query(LocalProviderMisApps.CONTENT_URI,	LocalProviderMisApps.PROJECTION_MIS_APPS, null, null,	// where
				"IDMISAPPS DESC"); // order
		// Si no hay datos es posible que no tengamos almacenados ids o que no se hayan rellenado todavía
		if (cursorMisApps == null || !cursorMisApps.moveToFirst()) {
			// An empty cursor must still be closed; only a null one is skipped.
			if (cursorMisApps != null) {
				cursorMisApps.close();
			}
			// Mostramos el mensaje
			actualizarTexto();
		} else {
			// Recuperamos el id MAS RECIENTE (aunque debería haber solo una entrada por usuario)
			idMisApps = cursorMisApps.getInt(cursorMisApps
					.getColumnIndex("IDMISAPPS"));
			// Only the first row, the highest IDMISAPPS, is used and the rest are ignored.
			cursorMisApps.close();

			// Busco los datos de las apps favoritas
			cursor = cr.query(LocalProviderMiApp.CONTENT_URI,
					LocalProviderMiApp.PROJECTION_MI_APP,
					"IDMISAPPS=?", // where
					new String[] { String.valueOf(idMisApps) }, // Argumento del
																// where
					"ORDEN ASC, FECHA_INSTALACION ASC"); // order

			// Mostrar lista de mis apps favoritas
			flipperMisApps.setDisplayedChild(LISTA);
			
			// Si tenemos datos pero no está añadido el panel del footer para la sincronizar las apps con el servidor añadimos el contenedor
			if (listaMisApps.getFooterViewsCount() == 0) {
				// The footer is added at most once, only while a list is pending to be sent, and
				// before setListAdapter. Older ListView versions reject addFooterView once an
				// adapter is set.
				if(LocalProviderMisApps.hayPendienteEnvio(contexto)>0) {
					presentarPanelCompartirMisApps();
				}
			}
			
			// El adaptador anterior se sustituye; changeCursor cierra el cursor que mostraba
			if (adapter != null) {
				adapter.changeCursor(null);
			}
			// Método para rellenar la lista con los datos recuperados
			adapter = new MisAppsAdapter(contexto, R.layout.mi_app_entry,
					cursor, new String[] { "NOMBRE_APP"},
					new int[] {R.id.nombre_app}, apartado_fuente,
					apartado_color_fuente, apartado_color_fondo, apartado_fondo_titulo,
					apartado_fuente_titulo, apartado_fuente_boton,
					orientacionPantalla, fa,enEdicion);
			// A new adapter is built on every call so it picks up the new cursor and the current
			// enEdicion.
			setListAdapter(adapter);
		}
	}
	
	// //////////////////////////////
	// ACTUALIZACIÓN DE LA CLASE //
	// //////////////////////////////
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The refresh runs every time the page becomes visible, not only when it is created.
		if (isVisibleToUser) {
			actualizarPantalla();
		}
	}
	
	/*
	 * Método que refresca la pantalla con los datos almacenados y el estado de envío de la lista
	 */
	private void actualizarPantalla() {
		// Recuperamos la lista de apps cuando se solicite si no está hecho ya
		final SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
		// A missing key reads as true, so the first visit always loads the list.
		if (preferencias.getBoolean("actualizarListaMisApps", true)) {
			// Actualizamos la lista
			if (LocalProviderMisApps.hay(contexto)) {
				actualizarLista();
				flipperMisApps.setDisplayedChild(LISTA);
			} else { // Si no hay datos mostraremos un mensaje
				actualizarTexto();
				flipperMisApps.setDisplayedChild(TEXTO);
			}
			// Actualizamos el valor
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putBoolean("actualizarListaMisApps",false);
			editor.commit();
		}
		
		// Si hay pendiente de enviar a lista de las Mis_Apps mostramos el botón de overflow para permitir la edición de la lista
		if(LocalProviderMisApps.hayPendienteEnvio(contexto)==idMisApps) {
			// Editing is offered only while the pending list is the one on screen (idMisApps).
			overflowView.setVisibility(View.VISIBLE); //Mostrar botón de "overflow" o botones del aspecto
			// Each refresh replaces the previous listener. The toggle state lives in enEdicion,
			// not in the listener.
			overflowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enEdicion = !enEdicion;
					// La primera vez que se entra en modo edición mostramos la ayuda
					if(enEdicion && preferencias.getBoolean("mostrarAyudaEdicion", true)) {
						SharedPreferences.Editor editor = preferencias.edit();
						editor.putBoolean("mostrarAyudaEdicion",false);
						editor.commit();
						FragmentControlActivity.mostrarAyuda(fa, overflowView, R.string.ayudaEdicion,false,true);
					}
					// Drag is enabled together with the drop and remove listeners. Outside edit
					// mode, no gesture can reorder or delete rows.
					if(enEdicion) {
						listaMisApps.setDropListener(onDrop);
					    listaMisApps.setRemoveListener(onRemove);
					    listaMisApps.setDragEnabled(true);
					}
					else {
						listaMisApps.setDropListener(null);
					    listaMisApps.setRemoveListener(null);
					    listaMisApps.setDragEnabled(false);	
					}
					// The list is rebuilt so the rows are drawn for the new edit state.
					actualizarLista();
				}
			});
			FragmentControlActivity.mostrarAyuda(fa, overflowView, R.string.mensajeAyudaEdicionMisApps,false,false);
		}
		else {
			// With nothing pending, the list is locked and the send footer is taken off.
			overflowView.setVisibility(View.GONE); //Ocultar botón de "overflow" o botones del aspecto
			listaMisApps.setDropListener(null);
			listaMisApps.setDragEnabled(false);
			// Eliminaremos el apartado para compartir con el servidor el inventario de apps del móvil porque no hay pendiente nada
			if(panelCompartirMisApps!=null && listaMisApps.getFooterViewsCount() > 0) {
				listaMisApps.removeFooterView(panelCompartirMisApps);
			}
			//Mensaje de "recomendar mis apps"
			View appView = listaMisApps.getChildAt(0);
			if(appView!=null)
				FragmentControlActivity.mostrarAyuda(fa, appView, R.string.mensajeAyudaRecomendarMisApps,false,false);
		}
		
	}

	// ///////////
	// ON DESTROY //
	// ///////////

	@Override
	public void onDestroy() {
		super.onDestroy();
		// La vista ya no existe: se cierra el cursor de la lista
		if (cursor != null) {
			cursor.close();
		}
	}

	// ///////////
	// ON PAUSE //
	// ///////////

	@Override
	public void onPause() {
		super.onPause();
	}

	// ///////////////////////////
	// CONTROL DE LA LISTA //
	// ///////////////////////////

	public MyDSController buildController(DragSortListView dslv) {
		MyDSController controller = new MyDSController(dslv);
		// This handle replaces the R.id.text set in the MyDSController constructor, because it is
		// applied afterwards.
		controller.setDragHandleId(R.id.icono_app);
		controller.setClickRemoveId(R.id.click_down_up);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		// A drag starts on touch down, and removal is done by flinging a row. Both still need drag
		// enabled and the listeners set in edit mode.
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		return controller;
	}
	
	/*
	 * Método que muestra el botón para enviar el inventario de apps instaladas al servicio
	 */
	private void presentarPanelCompartirMisApps() {
		// The panel is inflated without a parent, so the root's layout_ attributes are dropped and
		// ListView applies its default footer parameters.
		panelCompartirMisApps = fa.getLayoutInflater().inflate(R.layout.panel_compartir_mis_apps, null);
		panelCompartirMisApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
		final TextView compartirMisApps = (TextView) panelCompartirMisApps.findViewById(R.id.compartirMisApps);
		panelCompartirMisApps.setVisibility(View.VISIBLE);
		//Definimos el método que se desencadenará al pulsar sobre el panel
		panelCompartirMisApps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Comprobar que hay conexión antes de realizar el envío.
				if (FragmentControlActivity.isOnline(contexto)) {
					// The pending list is re-read at click time instead of using idMisApps. A
					// value of 0 or less means nothing is pending.
					final int idMisAppsEnviar = LocalProviderMisApps.hayPendienteEnvio(contexto);
					if (idMisAppsEnviar>0) {
						DialogoConfirmacion dialogoconfirmacion = new 	DialogoConfirmacion(contexto, 	getText(R.string.descripcion_compartir_apps_favoritas).toString());
						dialogoconfirmacion
								.setDialogResult(new DialogoConfirmacion.OnMyDialogResult() {
									@Override
									public void confirmar() {
										// Sending needs a stored location for that list. Without
										// one, localizacionPendiente is set and only a notice is
										// shown.
										if(LocalProviderMisApps.tieneLocalizacion(contexto,idMisAppsEnviar)) {
											// Connectivity is checked again because it may have
											// changed while the confirmation dialog was open.
											if(FragmentControlActivity.isOnline(contexto)) {
												// Definimos el método que se desencadenará al terminar el envío de las apps
												handler = new Handler() {
													@Override
													public void handleMessage(Message msg) {
														// Edit mode is reset first so the refresh and the
														// rebuilt adapter show the locked list.
														// removeFooterView just returns false if
														// actualizarPantalla already removed the footer.
														enEdicion = false;
														actualizarPantalla();
														listaMisApps.removeFooterView(panelCompartirMisApps);
														actualizarLista();
													}
												};
												EnviarMisApps enviarMisApps = new EnviarMisApps(contexto,fa,trackerAnalytics,idMisAppsEnviar,handler);
												enviarMisApps.execute();	
											}
											else {
												new MiToast(contexto, getText(R.string.mensajeSinConexion)).show();
											}
										}
										else {
											SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
										    SharedPreferences.Editor editor = preferencias.edit();
										    editor.putBoolean("localizacionPendiente",true);
											editor.commit();
											DialogoAviso dialogoAviso = new DialogoAviso(contexto, getText(R.string.compartir_apps_favoritas_sin_gps).toString());
											dialogoAviso.setDialogResult(new DialogoAviso.OnMyDialogResult() {
												@Override
												public void confirmar() {
												}
											});
											dialogoAviso.show();
										}
									}
								});
						dialogoconfirmacion.show();
					}
					else {
						String texto = contexto.getText(R.string.compartir_apps_favoritas_desactivado_2).toString();
						SharedPreferences preferencias = fa.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
						// EstadoApp 1 picks the alternative message. A missing key reads as -1 and
						// keeps the default text.
						if(preferencias.getInt("EstadoApp",-1)==FragmentControlActivity.ESTADO_SIN_CALCULO) {
							texto = contexto.getText(R.string.compartir_apps_favoritas_desactivado_1).toString();
						}
						new MiToast(contexto,texto).show();
					}
				} else {
					new MiToast(contexto,
							contexto.getText(R.string.mensajeSinConexion))
							.show();
				}
			}
		});
		//Definimos el texto y le asignamos formato
		compartirMisApps.setText(contexto.getText(R.string.compartir_apps_favoritas));
		compartirMisApps.setTextColor(apartado_fuente_boton);
		compartirMisApps.setTypeface(apartado_fuente, Typeface.NORMAL);
		compartirMisApps.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FragmentControlActivity.factorEscaladoFuente*20); // Tamaño de texto calculado para qua ocupen todos los textos lo mismo
		//Lo añadimos al footer de la vista
		listaMisApps.addFooterView(panelCompartirMisApps);
	}


	private class MyDSController extends DragSortController {

		DragSortListView mDslv;

		public MyDSController(DragSortListView dslv) {
			super(dslv);
			setDragHandleId(R.id.text);			
			mDslv = dslv;
		}

		@Override
		public View onCreateFloatView(int position) {
			// A null convertView forces a new row view, so the floating copy never shares a view
			// with the list.
			View v = adapter.getView(position, null, mDslv);
			// 10000 is the highest Drawable level, so a level-dependent background is drawn at its
			// full state on the dragged copy.
			v.getBackground().setLevel(10000);
			return v;
		}

		@Override
		public void onDestroyFloatView(View floatView) {
		}

		// Solo se inicia el arrastre si se toca en el primer tercio de la fila
		@Override
		public int startDragPosition(MotionEvent ev) {
			// dragHandleHitPosition gives the row position only when the touch lands on the drag
			// handle, otherwise MISS.
			int res = super.dragHandleHitPosition(ev);
			int width = mDslv.getWidth();
			// width / 3 uses integer division. For a 900 px list, only touches with x below 300
			// start a drag; anything at or to the right of that is a MISS.
			if ((int) ev.getX() >= (width / 3)) {
				res = DragSortController.MISS;
			}
			return res;
		}
	}
}
