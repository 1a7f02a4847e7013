/*
 * Shows a ranked list of "top apps" for a chosen scope and category, with a right-hand search
 * drawer for changing both filters. Becoming visible calls actualizarPantalla, which either starts
 * ActualizarApps or shows an explanatory text, depending on connectivity, a preference flag and
 * the stored app state. ActualizarApps takes the block id from local storage or fetches it from
 * GlobalProviderTopApps, then publishes it in idTopAppsLectura. It also installs the adapter and
 * an EndlessScrollListener. That listener reads further blocks on a worker thread, keyed by the
 * first local row of that block, and swaps the adapter's cursor on the UI thread. The selected
 * scope, category and block id are fields shared by the dialogs, the task and the listener.
 */
package com.cyrovia.finderapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.navdrawer.SimpleSideDrawer;

import net.syvivia.Html;

public class TopAppsFragment extends ListFragment {

	/**
	 * Child indices of flipperTopApps: LISTA shows the list, TEXTO shows the explanatory label;
	 * every setDisplayedChild call uses one of these two.
	 */
	private static final int LISTA = 0, TEXTO = 1;

	Context contexto;

	private TopAppsAdapter adapter;

	/**
	 * The default display's orientation value, captured in onCreateView and passed unchanged to
	 * each new TopAppsAdapter.
	 */
	private int orientacionPantalla = 0;

	private Cursor cursor;
	private SimpleSideDrawer mDrawer;

	private FragmentControlActivity fa;
	private LinearLayout ll;
	private View panelCargando;

	/**
	 * Right-hand search drawer, static so other classes can reach it; onViewCreated replaces it
	 * with a new instance each time the view is built.
	 */
	protected static SimpleSideDrawer mDrawerSearch;

	private Animation cargando;

	private ImageView drawerView, overflowView, refreshView,
			selectorCategoria, aceptarSearchView, cabeceraView, selectorAmbito;
	private TextView categoriaView, ambitoView, tituloView;

	private ViewFlipper flipperTopApps;
	private ListView listaTopApps;

	private Typeface apartado_fuente;
	private int apartado_color_fondo, apartado_fondo_titulo,
			apartado_fuente_titulo, apartado_color_fuente, apartado_fondo_boton,
			apartado_fuente_boton, apartado_fuente_novedad;

	private boolean cargandoDatos = false;

	/**
	 * Scope filter sent to the providers; it starts as global and is changed only by
	 * presentarDialogoAmbito.
	 */
	private int tipoAmbitoSeleccionado = LocalProviderTopApps.TIPO_AMBITO_GLOBAL;
	private String ambitoSeleccionado = "GLOBAL";// Tipo de ambito
	/**
	 * Selected category filter in the form returned by the dialog; null means all categories, and
	 * every query then omits the CATEGORIA condition.
	 */
	private String categoriaSeleccionada = null;

	private boolean aplicacion_acceso_web;

	/**
	 * Written by ActualizarApps.doInBackground and read by EndlessScrollListener; while it is 0 or
	 * negative, scrolling never requests more rows.
	 */
	private int idTopAppsLectura = 0;// Identificador del ultimo top app leído

	private String aplicacion_user_id;

	public TopAppsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		fa = (FragmentControlActivity) getActivity();

		ll = (LinearLayout) inflater.inflate(R.layout.pantalla_top_apps,
				container, false);
		contexto = fa;

		// Read once per view creation, so the adapter keeps the orientation the view was inflated
		// in.
		orientacionPantalla = fa.getWindowManager().getDefaultDisplay()
				.getOrientation();

		aplicacion_user_id=fa.get_aplicacion_user_id();

		// Copies the colour and font settings into fields so the drawer, labels and adapter all
		// use the same values.
		AspectoPantalla aspectoPantalla = new AspectoPantalla();

		apartado_color_fondo = aspectoPantalla.apartado_color_fondo;
		apartado_fondo_titulo = aspectoPantalla.apartado_fondo_titulo;
		apartado_fuente_titulo = aspectoPantalla.apartado_fuente_titulo;

		apartado_fuente = aspectoPantalla.apartado_fuente;
		apartado_color_fuente = aspectoPantalla.apartado_color_fuente;
		apartado_fondo_boton = aspectoPantalla.apartado_fondo_boton;
		apartado_fuente_boton = aspectoPantalla.apartado_fuente_boton;
		apartado_fuente_novedad = aspectoPantalla.apartado_fuente_novedad;

		LinearLayout fondo = (LinearLayout) ll.findViewById(R.id.fondoTopApps);
		fondo.setBackgroundColor(apartado_color_fondo);

		flipperTopApps = (ViewFlipper) ll.findViewById(R.id.flipperTopApps);

		return ll;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Reuses the activity's left navigation drawer; both the drawer icon and the title toggle
		// it.
		mDrawer = FragmentControlActivity.mDrawer;

		drawerView = (ImageView) ll.findViewById(R.id.drawer);

		drawerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDrawer.toggleLeftDrawer();

			}

		});

		cabeceraView = (ImageView) ll.findViewById(R.id.imagenCabecera);
		cabeceraView.setAdjustViewBounds(true);

		cabeceraView.setBackgroundColor(apartado_color_fondo);

		tituloView = (TextView) ll.findViewById(R.id.titulo);
		tituloView.setTypeface(apartado_fuente, Typeface.NORMAL);
		tituloView.setTextColor(apartado_fuente_titulo);
		tituloView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22
				* FragmentControlActivity.factorEscaladoFuente);
		tituloView.setText(R.string.titulo_apartado_las_apps);

		tituloView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDrawer.toggleLeftDrawer();

			}

		});

		ImageView helpView = (ImageView) ll.findViewById(R.id.help);

		FragmentControlActivity.mostrarAyuda(fa, helpView,
				R.string.ayudaTopApps, true, false);

		// Builds the search drawer first, because the scope, category and accept views below are
		// looked up inside its content view.
		mDrawerSearch = new SimpleSideDrawer(fa);
		mDrawerSearch.setRightBehindContentView(R.layout.drawer_search);

		overflowView = (ImageView) ll.findViewById(R.id.overflow);
		refreshView = (ImageView) ll.findViewById(R.id.refresh);

		LinearLayout fondoDrawer = (LinearLayout) mDrawerSearch
				.findViewById(R.id.fondo_drawer);
		fondoDrawer.setBackgroundColor(getResources().getColor(R.color.blanco));

		ambitoView = (TextView) mDrawerSearch.findViewById(R.id.ambito);
		selectorAmbito = (ImageView) mDrawerSearch
				.findViewById(R.id.selector_ambito);

		categoriaView = (TextView) mDrawerSearch.findViewById(R.id.categoria);
		categoriaView.requestFocus();
		selectorCategoria = (ImageView) mDrawerSearch
				.findViewById(R.id.selector_categoria);
		aceptarSearchView = (ImageView) mDrawerSearch
				.findViewById(R.id.aceptar);

		TextView avisoCategoriaView = (TextView) mDrawerSearch
				.findViewById(R.id.avisoCategoria);
		avisoCategoriaView.setText(contexto.getText(R.string.avisoCategoria));
		avisoCategoriaView.setTextColor(Color.DKGRAY);
		avisoCategoriaView.setTypeface(apartado_fuente, Typeface.ITALIC);
		avisoCategoriaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19
				* FragmentControlActivity.factorEscaladoFuente);

		Display display = fa.getWindowManager().getDefaultDisplay();
		// The accept button fills the screen width minus two icon widths. For example, a 720 px
		// display with a 96 px overflow icon gives 720 - 2*96 = 528 px.
		int anchoBotonAceptar = display.getWidth()
				- overflowView.getDrawable().getMinimumWidth() * 2;

		aceptarSearchView.setMinimumWidth(anchoBotonAceptar);

		LinearLayout panelAmbito = (LinearLayout) mDrawerSearch
				.findViewById(R.id.panelAmbito);
		panelAmbito.setBackgroundDrawable(AspectoPantalla.getShape(Color.WHITE,
				Color.WHITE, 1, 1, Color.LTGRAY));

		LinearLayout panelCategoria = (LinearLayout) mDrawerSearch
				.findViewById(R.id.panelCategoria);
		panelCategoria.setBackgroundDrawable(AspectoPantalla.getShape(
				Color.WHITE, Color.WHITE, 1, 1, Color.LTGRAY));

		categoriaView.setBackgroundColor(Color.WHITE);
		categoriaView.setTextColor(Color.DKGRAY);
		categoriaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21
				* FragmentControlActivity.factorEscaladoFuente);
		categoriaView.setText(contexto
				.getText(R.string.etiquetaTodasLasCategorias));

		// The whole category panel opens the dialog, while for the scope both the arrow and the
		// text do so.
		panelCategoria.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				presentarDialogoCategoria();
			}

		});

		ambitoView.setBackgroundColor(Color.WHITE);
		ambitoView.setTextColor(Color.DKGRAY);
		ambitoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21
				* FragmentControlActivity.factorEscaladoFuente);
		ambitoView.setText(contexto.getText(R.string.global));

		selectorAmbito.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				presentarDialogoAmbito();
			}
		});

		ambitoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				presentarDialogoAmbito();
			}
		});

		// Runs a new query with the current filters and closes the search drawer; ActualizarApps
		// reads the filter fields when it starts.
		aceptarSearchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new ActualizarApps().execute();

				mDrawerSearch.toggleRightDrawer();

			}

		});

		overflowView.setVisibility(View.GONE);

		overflowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDrawerSearch.toggleRightDrawer();
			}

		});

		refreshView.setVisibility(View.GONE);

		// Refresh deletes every locally stored top-apps block before reloading, so ActualizarApps
		// finds no cached id and fetches again from the server.
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LocalProviderTopApps.eliminarTodo(contexto);

				new ActualizarApps().execute();

			}

		});

		// Setting this flag makes the next actualizarPantalla call load or explain the list once;
		// actualizarPantalla then clears it.
		SharedPreferences preferencias = contexto.getSharedPreferences(
				"Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferencias.edit();
		editor.putBoolean("actualizarListaTopApps", true);

		editor.commit();

	}

	/**
	 * Each time the fragment becomes visible to the user, the screen contents are re-evaluated.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			actualizarPantalla();
		}

	}

	/**
	 * Offline: shows the text and hides the overflow and refresh icons. Online: a pending
	 * actualizarListaTopApps flag triggers one load, or the text if the app state is neither
	 * ESTADO_CALCULO_ENVIADO nor ESTADO_CALCULO_PENDIENTE_ENVIO, and the flag is cleared. Icon
	 * visibility is then set from the same state on every call.
	 */
	private void actualizarPantalla() {

		if (!FragmentControlActivity.isOnline(contexto)) {
			actualizarTexto();

			overflowView.setVisibility(View.GONE);
			refreshView.setVisibility(View.GONE);

			flipperTopApps.setDisplayedChild(TEXTO);

		} else {
			SharedPreferences preferencias = contexto.getSharedPreferences(
					"Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);

			// A missing EstadoApp reads as -1, which matches neither accepted state, so the text
			// branch is taken.
			int estadoApp = preferencias.getInt("EstadoApp", -1);

			if (preferencias.getBoolean("actualizarListaTopApps", true)) {

				if (estadoApp == FragmentControlActivity.ESTADO_CALCULO_ENVIADO || estadoApp == FragmentControlActivity.ESTADO_CALCULO_PENDIENTE_ENVIO) {

					new ActualizarApps().execute();
					flipperTopApps.setDisplayedChild(LISTA);
				} else {
					actualizarTexto();
					flipperTopApps.setDisplayedChild(TEXTO);
				}

				// Cleared so later visibility changes don't start another download; only
				// onViewCreated sets it again.
				SharedPreferences.Editor editor = preferencias.edit();
				editor.putBoolean("actualizarListaTopApps", false);

				editor.commit();

			}

			// Search and refresh are offered only in the two states that allow a query, and the
			// help for the search button is shown with them.
			if (estadoApp == FragmentControlActivity.ESTADO_CALCULO_ENVIADO || estadoApp == FragmentControlActivity.ESTADO_CALCULO_PENDIENTE_ENVIO) {

				overflowView.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.VISIBLE);

				FragmentControlActivity.mostrarAyuda(fa, overflowView,
						R.string.mensajeAyudaConsultaTopAps, false, false);

			} else {
				overflowView.setVisibility(View.GONE);
				refreshView.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Picks the empty-list message in priority order: no connection, then a blank server URL
	 * (maintenance), then a query-specific message when the app state allows queries, and
	 * otherwise the default "no shared favourites" text. The chosen text is rendered as HTML and
	 * the flipper is switched to it.
	 */
	private void actualizarTexto() {

		TextView etiquetaSinTopApps = (TextView) ll
				.findViewById(R.id.sinTopApps);
		etiquetaSinTopApps.setTypeface(apartado_fuente, Typeface.NORMAL);
		etiquetaSinTopApps.setTextColor(apartado_fuente_novedad);
		etiquetaSinTopApps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22
				* FragmentControlActivity.factorEscaladoFuente);

		String texto = getText(R.string.sin_apps_favoritas_compartidas)
				.toString();

		if (!FragmentControlActivity.isOnline(contexto)) {
			texto = getText(R.string.mensajeSinConexionConsultaTopApps)
					.toString();

		} else {

			SharedPreferences preferencias = contexto.getSharedPreferences(
					"Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);

			String servidor_url = preferencias.getString("URL_SERVER", "");

			// Spaces are stripped before the comparison, so a URL made only of spaces also counts
			// as blank.
			if (servidor_url.replace(" ", "").equalsIgnoreCase("")) {
				texto = getText(R.string.mensaje_tareas_mantenimiento)
						.toString();
			} else {
				int estadoApp = preferencias.getInt("EstadoApp", -1);

				if (estadoApp == FragmentControlActivity.ESTADO_CALCULO_ENVIADO || estadoApp == FragmentControlActivity.ESTADO_CALCULO_PENDIENTE_ENVIO) {

					// With no category filter the message names the scope by replacing the
					// "(ambito)" placeholder, e.g. "GLOBAL".
					if (categoriaSeleccionada == null) {
						texto = getText(R.string.ambito_sin_top_apps)
								.toString().replace("(ambito)",
										ambitoSeleccionado);
					} else {
						texto = getText(R.string.consulta_sin_top_apps)
								.toString();
					}

				}
			}

		}

		etiquetaSinTopApps.setText(Html.fromHtml(texto));
		flipperTopApps.setDisplayedChild(TEXTO);

	}

	/**
	 * Opens the category picker anchored at the top right, offset by the category view's left and
	 * bottom edges. A result with a null English name leaves the filter unchanged.
	 */
	private void presentarDialogoCategoria() {

		DialogoSeleccionCategoria dialogoCategorias = new DialogoSeleccionCategoria(
				contexto);

		dialogoCategorias
				.setDialogResult(new DialogoSeleccionCategoria.OnMyDialogResult() {
					public void finish(String categoriaIngles, String categoria) {

						if (categoriaIngles != null) {

							categoriaView.setText(categoria);

							// Picking the localized "all categories" label clears the filter, and
							// any other choice stores the English category name used in queries.
							if (categoria
									.equalsIgnoreCase(contexto.getText(
											R.string.etiquetaTodasLasCategorias)
											.toString())) {
								categoriaSeleccionada = null;

							} else {
								categoriaSeleccionada = categoriaIngles;
							}

						}

					}
				});

		WindowManager.LayoutParams wmlp = dialogoCategorias.getWindow()
				.getAttributes();

		wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
		wmlp.x = categoriaView.getLeft();
		wmlp.y = categoriaView.getBottom();

		dialogoCategorias.show();

	}

	/**
	 * Opens the scope picker in the same way; choosing the localized "global" label resets both
	 * scope fields to the global values, and any other choice stores the dialog's type and name.
	 */
	private void presentarDialogoAmbito() {

		DialogoSeleccionAmbito dialogoAmbitos = new DialogoSeleccionAmbito(
				contexto);

		dialogoAmbitos.setDialogResult(new DialogoSeleccionAmbito.OnMyDialogResult() {
			public void finish(int tipoAmbito, String ambito) {

				if (ambito != null) {

					ambitoView.setText(ambito);

					if (ambito
							.equalsIgnoreCase(contexto.getText(R.string.global)
									.toString())) {
						tipoAmbitoSeleccionado = LocalProviderTopApps.TIPO_AMBITO_GLOBAL;
						ambitoSeleccionado = "GLOBAL";

					} else {
						tipoAmbitoSeleccionado = tipoAmbito;
						ambitoSeleccionado = ambito;
					}

				}

			}
		});

		WindowManager.LayoutParams wmlp = dialogoAmbitos.getWindow()
				.getAttributes();

		wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
		wmlp.x = ambitoView.getLeft();
		wmlp.y = ambitoView.getBottom();

		dialogoAmbitos.show();

	}

	/**
	 * Requests a garbage collection after the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		System.gc();

	}

	/**
	 * Closes the hosting activity.
	 */
	public void finish() {
		fa.finish();
	}

	/**
	 * Installs the adapter, first adding the loading footer once. It is added only while the list
	 * has no footer, so repeated loads don't stack footers.
	 */
	private void establecerAdapter(TopAppsAdapter adapter) {

		if (listaTopApps.getFooterViewsCount() == 0) {
			panelCargando = fa.getLayoutInflater().inflate(R.layout.panel_cargando,
					null);
			panelCargando.setBackgroundResource(android.R.color.transparent);
			panelCargando.setVisibility(View.GONE);

			ImageView cargandoView = (ImageView) panelCargando
					.findViewById(R.id.cargando);

			// The spinner animation is attached but cancelled at once; EndlessScrollListener
			// starts it only while a further block is being read.
			if (cargandoView != null) {
				cargando = AnimationUtils.loadAnimation(contexto,
						R.drawable.spin_animation);

				cargandoView.setAnimation(cargando);
				cargando.cancel();
			}

			listaTopApps.addFooterView(panelCargando);
		}

		setListAdapter(adapter);
	}

	/**
	 * Loads the next block of top apps as the user nears the end of the list. loading flips back
	 * to false only when the item count has grown and the background read has finished. The next
	 * block is keyed by the number and package of the first stored row of the current block.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
		// The minimum amount of items to have below your current scroll position
		// before loading more.
		private int visibleThreshold = 5;
		// The number of loads completed so far
		private int currentPage = 0;
		// The total number of items in the dataset after the last load
		private int previousTotal = 0;
		// True if we are still waiting for the last set of data to load.
		private boolean loading = true;

		/**
		 * Set false just before the worker thread starts and true when it ends; volatile because
		 * it is written on that thread and read in onScroll on the UI thread.
		 */
		private volatile boolean finCargaWeb = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		/**
		 * Because loading and previousTotal start as true and 0, the first onScroll with any items
		 * (and no read running) sets loading to false and currentPage to 1.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// If it's still loading, we check to see if the dataset count has
			// changed, if so we conclude it has finished loading and update the
			// current page number and total item count.
			if (loading && (totalItemCount > previousTotal)) {
				// While a background block read is running, loading stays true and the new count is
				// not recorded, so the first onScroll after the read still sees the list grown.
				if (finCargaWeb) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}

			// If it isn't currently loading, we check to see if we have breached
			// the visibleThreshold and need to load the next block of top apps.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

				// With threshold 0, the condition holds once the last item is visible. For
				// example, with 21 items, 8 visible and first visible 13: 21 - 8 = 13 <= 13 + 0.
				int numero = -1;
				String paquete = "";

				if (idTopAppsLectura > 0) {
					// Se lee la primera app del top para pedir el siguiente bloque

					ContentResolver cr = contexto.getContentResolver();

					// The ordering puts the lowest NUMERO first, with ties broken by higher
					// coefficient and then package, so moveToFirst yields the reference row for
					// the next request.
					Cursor cursortopApp = cr.query(
							LocalProviderTopApp.CONTENT_URI,
							LocalProviderTopApp.PROJECTION_TOP_APP,
							"IDTOPAPPS=?",
							new String[] { String.valueOf(idTopAppsLectura) },
							"NUMERO ASC, COEFICIENTE DESC, PAQUETE_APP DESC");

					if (cursortopApp != null) {
						if (cursortopApp.moveToFirst()) {
							numero = cursortopApp.getInt(cursortopApp
									.getColumnIndex("NUMERO"));
							paquete = cursortopApp.getString(cursortopApp
									.getColumnIndex("PAQUETE_APP"));
						}
						cursortopApp.close();
					}

					// A non-positive number (no row found) stops paging, and loading stays false.
					if (numero > 0) {

						if (listaTopApps.getFooterViewsCount() > 0
								&& panelCargando != null) {
							panelCargando.setVisibility(View.VISIBLE);

							cargando.start();
						}

						final int finalNumero = numero;
						final String finalPaquete = paquete;

						// Created inside onScroll on the UI thread, so handleMessage runs there
						// too and can touch the adapter and list.
						final Handler handler = new Handler() {
							public void handleMessage(Message msg) {

								Cursor nuevoCursor = null;

								ContentResolver cr = contexto
										.getContentResolver();

								// Re-queries the stored rows for the same block with the same
								// filter rules as onPostExecute, so the adapter now sees the newly
								// stored rows.
								if (categoriaSeleccionada == null
										&& ambitoSeleccionado != null) {

									nuevoCursor = cr
											.query(LocalProviderTopApp.CONTENT_URI,
													LocalProviderTopApp.PROJECTION_TOP_APP,
													"IDTOPAPPS=?",
													new String[] { String
															.valueOf(idTopAppsLectura) },
													"IDAPP");

								} else if (categoriaSeleccionada != null
										&& ambitoSeleccionado != null) {
									nuevoCursor = cr
											.query(LocalProviderTopApp.CONTENT_URI,
													LocalProviderTopApp.PROJECTION_TOP_APP,
													"IDTOPAPPS=? AND CATEGORIA=?",
													new String[] {
															String.valueOf(idTopAppsLectura),
															categoriaSeleccionada },
													"IDAPP");

								}

								if (nuevoCursor != null) {
									adapter.changeCursor(nuevoCursor);
									adapter.notifyDataSetChanged();
								}

								if (listaTopApps.getFooterViewsCount() > 0
										&& panelCargando != null) {

									// totalItemCount is the count at scroll time and includes the
									// footer. If the new cursor has as many rows as before (e.g.
									// 20 rows + footer = 21), nothing was added and the footer is
									// removed; otherwise it is only hidden.
									if (totalItemCount == (nuevoCursor
											.getCount() + 1)) {
										listaTopApps
												.removeFooterView(panelCargando);
									} else {
										panelCargando
												.setVisibility(View.GONE);
									}

									cargando.cancel();

								}

							}

						};

						// Holds back the first check in onScroll until the worker has finished and
						// the list has been re-queried.
						finCargaWeb = false;

						Thread t = new Thread() {
							// Tarea en segundo plano

							public void run() {

								// Reads the next block from the server using the current filters
								// plus the reference number and package, then notifies the
								// handler.
								GlobalProviderTopApps
										.leerTopApps(
												contexto,
												tipoAmbitoSeleccionado,
												ambitoSeleccionado,
												categoriaSeleccionada,
												finalNumero, finalPaquete);

								handler.sendEmptyMessage(0);

								finCargaWeb = true;
							}
						};
						t.start();

						// Blocks further requests until onScroll sees the item count grow after
						// this read.
						loading = true;

					}

				}

			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

	}

	/**
	 * Loads the first block for the current filters. onPreExecute checks the local cache and shows
	 * a waiting dialog only when a download is needed. doInBackground downloads and logs the query
	 * if nothing was cached. onPostExecute binds the stored rows or shows the empty text.
	 */
	private class ActualizarApps extends AsyncTask<String, Integer, Integer> {

		/**
		 * Block id shared by the three phases; -1 means nothing is stored locally for the current
		 * scope and category.
		 */
		private int idTopApps = -1;
		private DialogoEspera dialogoEspera;

		@Override
		protected Integer doInBackground(String... sUrl) {

			// Only downloads when onPreExecute found no local block, so a cached result skips the
			// network and the analytics event.
			if (idTopApps < 0) {

				idTopApps = GlobalProviderTopApps.leerTopApps(contexto,
						tipoAmbitoSeleccionado, ambitoSeleccionado,
						categoriaSeleccionada);

				// The event label joins device id, scope type, scope and category with " - ", so a
				// null category appears as "null".
				Tracker trackerAnalytics = ((MiAplicacion) fa.getApplication()).getTracker();

				if (trackerAnalytics != null) {

					trackerAnalytics.send(new HitBuilders.EventBuilder()
							.setCategory("Top Apps")
							.setAction("Consultar")
							.setLabel(
									FragmentControlActivity
											.getDeviceId(contexto)
											+ " - "
											+ tipoAmbitoSeleccionado
											+ " - "
											+ ambitoSeleccionado
											+ " - "
											+ categoriaSeleccionada).build());

				}

			}

			// Publishing the id here lets EndlessScrollListener request further blocks of this
			// result.
			idTopAppsLectura = idTopApps;

			return idTopApps;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before doInBackground, so the cache lookup decides whether the
			// wait dialog is shown.
			idTopApps = LocalProviderTopApps.hayParaAmbitoCategoria(contexto,
					tipoAmbitoSeleccionado, ambitoSeleccionado,
					categoriaSeleccionada);

			if (idTopApps < 0) {
				dialogoEspera = new DialogoEspera(fa);
				dialogoEspera.show();
			} else {
				dialogoEspera = null;
			}

		}

		@Override
		protected void onPostExecute(Integer n) {

			ContentResolver cr = contexto.getContentResolver();

			// With no category the whole block is listed; with one, rows are also filtered by
			// CATEGORIA. Both are ordered by IDAPP.
			if (categoriaSeleccionada == null && ambitoSeleccionado != null) {

				cursor = cr.query(LocalProviderTopApp.CONTENT_URI,
						LocalProviderTopApp.PROJECTION_TOP_APP,
						"IDTOPAPPS=?", new String[] { String.valueOf(idTopApps) },
						"IDAPP");

			} else if (categoriaSeleccionada != null
					&& ambitoSeleccionado != null) {
				cursor = cr.query(LocalProviderTopApp.CONTENT_URI,
						LocalProviderTopApp.PROJECTION_TOP_APP,
						"IDTOPAPPS=? AND CATEGORIA=?", new String[] {
								String.valueOf(idTopApps), categoriaSeleccionada }, "IDAPP");
			}

			if (cursor != null && !cursor.moveToFirst()) {
				// Ningún adaptador muestra el cursor vacío
				cursor.close();
				actualizarTexto();
			} else {

				// Reached when the cursor has rows; the list view is fetched here because only
				// then is it needed.
				listaTopApps = getListView();
				flipperTopApps.setDisplayedChild(LISTA);

				// El adaptador anterior se sustituye; changeCursor cierra el cursor que mostraba
				if (adapter != null)
					adapter.changeCursor(null);

				// Only PAQUETE_APP is bound through the column mapping, into R.id.paqueteApp; the
				// styling values and filters go to the adapter's constructor.
				adapter = new TopAppsAdapter(contexto,
						R.layout.top_app_entry, cursor,

				new String[] { "PAQUETE_APP" },
						new int[] { R.id.paqueteApp },

						apartado_fuente, apartado_color_fuente,
						apartado_color_fondo, apartado_fondo_titulo,
						apartado_fuente_titulo, apartado_fuente_boton,
						orientacionPantalla, fa, tipoAmbitoSeleccionado,
						ambitoSeleccionado);

				establecerAdapter(adapter);

				// A new listener on each load resets its paging counters for the new result set.
				listaTopApps.setOnScrollListener(new EndlessScrollListener(0));

			}

			// Null when the result came from the cache, because no dialog was shown.
			if (dialogoEspera != null)
				dialogoEspera.dismiss();

            final SharedPreferences preferencias = contexto.getSharedPreferences(
                    "Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);

			// The low-submissions warning appears only while this preference is true; confirming
			// the dialog sets it to false permanently.
			if (preferencias.getBoolean("mostrarAvisoNumeroEnviosBajo", true)) {

				int numeroEnvios = LocalProviderTopApps.getNumeroEnvios(
						contexto, idTopApps);

				if (numeroEnvios > 0) {

					String mensaje = (getText(R.string.mensaje_numero_envios_bajo)
							.toString());

					// The global scope has its own message, and other scopes get their name
					// inserted at the "(ambito)" placeholder.
					if (tipoAmbitoSeleccionado == LocalProviderTopApps.TIPO_AMBITO_GLOBAL)

						mensaje = (getText(
								R.string.mensaje_numero_envios_bajo_global)
								.toString());

					else
						mensaje = mensaje.replace("(ambito)",
								ambitoSeleccionado);

					DialogoAviso dialogoAviso = new DialogoAviso(
							contexto,
							mensaje,
							"noPresentarAvisoNumeroEnviosBajo");
					dialogoAviso.setDialogResult(new DialogoAviso.OnMyDialogResult() {
						public void confirmar() {

							SharedPreferences.Editor editor = preferencias
									.edit();
							editor.putBoolean("mostrarAvisoNumeroEnviosBajo",
									false);

							editor.commit();

						}
					});

					dialogoAviso.show();

				}

			}

		}

	}

}
