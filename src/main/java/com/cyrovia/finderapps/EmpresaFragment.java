/*
 * Runs the main screen of the "Mis Apps" flow. onCreateView inflates the layout and starts a
 * location client. onViewCreated styles the views and wires four action panels, then
 * inicializarPantalla recolours those panels from the EstadoApp value kept in shared preferences.
 * The panels launch background work (CalcularMisApps, EnviarMisApps) that reports back through a
 * Handler, after which the screen refreshes its count or state, while a ContarApps task streams
 * the installed-app count into the large number view. Separately, the location client turns the
 * last known position into a city and country and stores them in the same preferences file,
 * clearing the localizacionPendiente flag that the share path sets when it finds no location.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.navdrawer.SimpleSideDrawer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements both Google API client callback interfaces so the fragment itself receives the result
 * of the connection started in buildGoogleApiClient.
 */
public class EmpresaFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
private LinearLayout ll;
private Context contexto;
private FragmentControlActivity fa;
private SimpleSideDrawer mDrawer;
private ImageView drawerView;
private ImageView overflowView;
private int orientacionPantalla = 0;
/**
 * Becomes true only after onViewCreated has found and styled every view, so setUserVisibleHint
 * does not touch views that do not exist yet.
 */
private boolean inicializada = false;
/**
 * Shared by the click handlers and replaced on every confirmed action, so only the Handler of the
 * most recent calculation or send is kept here.
 */
private Handler handler;
private LinearLayout panelCompartirMisApps;
private LinearLayout panelCalcular;
private LinearLayout panelCompartir;
private LinearLayout panelConsultarApps;
private TextView textoCalcular;
private TextView numeroAppsView;
private TextView appsInstaladasView;
private TextView sugerenciaView;
private TextView appsFavoritasView;
private TextView tituloView;
private ImageView cabeceraView;
private ImageView fondoTexto;
/**
 * Connected once per view creation and disconnected again inside onConnected after a single
 * location lookup.
 */
private GoogleApiClient mGoogleApiClient;
private Tracker trackerAnalytics;


//variables para aspecto de la página
private int apartado_color_fondo;
private int apartado_fondo_titulo;
private int apartado_fuente_titulo;
private Typeface apartado_fuente;
private int apartado_color_fuente;
private int apartado_fondo_boton;
private int apartado_fuente_boton;
private int apartado_fuente_apps;
private int apartado_fondo_principal;
private int aplicacion_administracion_monoempresa;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
	super.onCreateView(inflater, contenedor, savedInstanceState);
	// The cast means this fragment can only be hosted by FragmentControlActivity; any other host
	// fails here with a ClassCastException.
	fa = (FragmentControlActivity) getActivity();
	ll = (LinearLayout)inflater.inflate(R.layout.pantalla_principal, contenedor, false);
	contexto = fa;
    orientacionPantalla = fa.getWindowManager().getDefaultDisplay().getOrientation();           
    // Must follow the assignment of contexto, because buildGoogleApiClient reads contexto to get
    // the application context.
    buildGoogleApiClient();
    // Obtain the shared Tracker instance.
    trackerAnalytics = ((MiAplicacion)fa.getApplication()).getTracker();
    aplicacion_administracion_monoempresa = fa.get_aplicacion_administracion_monoempresa();
	return ll;
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState){
	super.onViewCreated(view, savedInstanceState);
	// iniciarActividad has to run first, because inicializarPantalla uses panelCalcular,
	// textoCalcular, sugerenciaView and the other panels that it finds and assigns.
	iniciarActividad();
	inicializada=true;
	inicializarPantalla();
	overflowView = (ImageView)ll.findViewById(R.id.overflow);
	FragmentControlActivity.mostrarAyuda(fa, overflowView, R.string.ayudaPrincipal, true, false);
}



/**
 * The pager can call this before onCreateView, when ll and the panels are still null, so the
 * refresh happens only once inicializada is set.
 */
@Override 
public void setUserVisibleHint(boolean esVisible){
	super.setUserVisibleHint(esVisible);
	if(esVisible && inicializada)
		inicializarPantalla();
}

/**
 * Reapplies the state of the Mis Apps flow, and runs again on every return to visibility and after
 * a send completes. The drawer reference is re-read from the static field each time, and both
 * click listeners are simply replaced.
 */
private void inicializarPantalla(){
	mDrawer=FragmentControlActivity.mDrawer;
	drawerView = (ImageView)ll.findViewById(R.id.drawer);
	drawerView.setOnClickListener(new View.OnClickListener(){
		  public void onClick(View view) {
			  mDrawer.toggleLeftDrawer();
		  }
	});
	
	cabeceraView = (ImageView)ll.findViewById(R.id.imagenCabecera);
	cabeceraView.setAdjustViewBounds(true);
	cabeceraView.setBackgroundColor(apartado_color_fondo);
	
    tituloView = (TextView)ll.findViewById(R.id.titulo);
    tituloView.setTypeface(apartado_fuente, Typeface.NORMAL);
    tituloView.setTextColor(apartado_fuente_titulo);
    tituloView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 * FragmentControlActivity.factorEscaladoFuente);
	tituloView.setText(R.string.titulo_menu);
	
	tituloView.setOnClickListener(new View.OnClickListener(){
		  public void onClick(View view) {
			  mDrawer.toggleLeftDrawer();
		  }
	});
	
	SharedPreferences prefs = fa.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
	// A missing key yields -1, and any value that matches none of the four cases leaves the panel
	// backgrounds and the suggestion text as they already were.
	int estadoApp =  prefs.getInt("EstadoApp", -1);
	// A single 200 ms fade-in from transparent to opaque, shared by whichever case runs, replays
	// the suggestion text each time the state is applied.
	Animation animation = new AlphaAnimation(0.0f, 1.0f);
	animation.setInterpolator(new AccelerateInterpolator());
	animation.setDuration(200);
	// In each state one panel gets the highlighted shape to suggest the next step. For example,
	// ESTADO_CALCULO_SIN_ENVIAR highlights the share panel and greys out the consult panel, while
	// ESTADO_CALCULO_ENVIADO highlights the consult panel and greys out the share panel.
	switch(estadoApp){
		case FragmentControlActivity.ESTADO_SIN_CALCULO:
			panelCalcular.setBackgroundDrawable(AspectoPantalla.getShapeBotonDestacado());
			textoCalcular.setText(contexto.getText(R.string.calcular_apps_favoritas));
			panelCompartirMisApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonInactivo());
			panelConsultarApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonInactivo());
			panelCompartir.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			sugerenciaView.setText(R.string.sugerencia_quieres_saber);
			sugerenciaView.startAnimation(animation);
			break;	
		case FragmentControlActivity.ESTADO_CALCULO_SIN_ENVIAR:
			panelCalcular.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			textoCalcular.setText(contexto.getText(R.string.actualizar_apps_favoritas));
			panelCompartirMisApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonDestacado());
			panelConsultarApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonInactivo());
			panelCompartir.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			sugerenciaView.setText(R.string.sugerencia_comparte);
			sugerenciaView.startAnimation(animation);
			break;	
		case FragmentControlActivity.ESTADO_CALCULO_PENDIENTE_ENVIO:
			panelCalcular.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			textoCalcular.setText(contexto.getText(R.string.actualizar_apps_favoritas));
			panelCompartirMisApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonDestacado());
			panelConsultarApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			panelCompartir.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			sugerenciaView.setText(R.string.sugerencia_comparte);
			sugerenciaView.startAnimation(animation);
			break;	
		case FragmentControlActivity.ESTADO_CALCULO_ENVIADO:
			panelCalcular.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			textoCalcular.setText(contexto.getText(R.string.actualizar_apps_favoritas));
			panelCompartirMisApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonInactivo());
			panelConsultarApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonDestacado());
			panelCompartir.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
			sugerenciaView.setText(R.string.sugerencia_consulta);
			sugerenciaView.startAnimation(animation);
			break;	
	}
}

@Override
public void onDestroy(){
	super.onDestroy();
	System.gc();
}

@Override
public void onResume(){
	super.onResume();
}

/**
 * Closes the host activity rather than only this fragment.
 */
public void finish(){
	fa.finish();
}

/**
 * Copies the style values of a fresh AspectoPantalla into the fields, then finds, styles and wires
 * every view on the screen. Text sizes scale a base dip value by
 * FragmentControlActivity.factorEscaladoFuente, so 20 with a factor of 1.5 gives 30 dip.
 */
private void iniciarActividad(){
	AspectoPantalla aspectoPantalla = new AspectoPantalla();
	//inicia variables con valores de apartado seleccionado
	apartado_color_fondo = aspectoPantalla.apartado_color_fondo;
	apartado_fondo_titulo = aspectoPantalla.apartado_fondo_titulo;
	apartado_fuente_titulo = aspectoPantalla.apartado_fuente_titulo;
	apartado_fuente = aspectoPantalla.apartado_fuente;
	apartado_color_fuente = aspectoPantalla.apartado_color_fuente;
	apartado_fondo_boton = aspectoPantalla.apartado_fondo_boton;
	apartado_fuente_boton = aspectoPantalla.apartado_fuente_boton;
	apartado_fuente_apps = aspectoPantalla.apartado_color_fuente;
	apartado_fondo_principal = aspectoPantalla.apartado_fondo_principal;

    LinearLayout fondo = (LinearLayout)ll.findViewById(R.id.fondo);
    fondo.setBackgroundColor(apartado_fondo_principal);
    
    fondoTexto = (ImageView)ll.findViewById(R.id.fondo_texto);
    // The int overload of setAlpha uses a 0 to 255 scale, so 100 is about 0.39 opacity, the same
    // level the ContarApps fade animates towards.
    fondoTexto.setAlpha(100);
	
	appsInstaladasView = (TextView)ll.findViewById(R.id.apps_instaladas);
	appsInstaladasView.setVisibility(View.VISIBLE);
	appsInstaladasView.setTypeface(apartado_fuente, Typeface.BOLD_ITALIC);
	appsInstaladasView.setTextColor(apartado_fuente_apps);
	appsInstaladasView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * FragmentControlActivity.factorEscaladoFuente);
	
	sugerenciaView = (TextView)ll.findViewById(R.id.sugerencia);
	sugerenciaView.setVisibility(View.VISIBLE);
	sugerenciaView.setTypeface(apartado_fuente, Typeface.BOLD);
	sugerenciaView.setTextColor(getResources().getColor(R.color.rojo_mate));
	sugerenciaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24 * FragmentControlActivity.factorEscaladoFuente);
	
	appsFavoritasView = (TextView)ll.findViewById(R.id.apps_favoritas);
	appsFavoritasView.setVisibility(View.GONE);
	appsFavoritasView.setTypeface(apartado_fuente, Typeface.BOLD);
	appsFavoritasView.setTextColor(apartado_fuente_apps);
	appsFavoritasView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28 * FragmentControlActivity.factorEscaladoFuente);

	
	numeroAppsView = (TextView)ll.findViewById(R.id.numeroApps);
	numeroAppsView.setVisibility(View.VISIBLE);
	numeroAppsView.setTypeface(apartado_fuente, Typeface.BOLD);
	numeroAppsView.setTextColor(apartado_fuente_apps);
	// fondoTexto and numeroAppsView must be assigned before this call, because execute runs
	// onPreExecute at once on the calling thread and that method uses both views.
	ContarApps contarApps = new ContarApps();
	contarApps.execute();
	
	panelCalcular = (LinearLayout)ll.findViewById(R.id.panelCalcularMisApps);
	panelCalcular.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
	textoCalcular = (TextView)ll.findViewById(R.id.calcularMisApps);
	panelCalcular.setVisibility(View.VISIBLE);
	// If LocalProviderMisApps.hay reports stored data, the user confirms a recalculation;
	// otherwise a notice explains the calculation. Both branches start the same CalcularMisApps
	// task on confirmation.
	panelCalcular.setOnClickListener(new View.OnClickListener(){
		  public void onClick(View view) {
			  if(LocalProviderMisApps.hay(contexto)){
				  DialogoConfirmacion dialogoconfirmacion = new DialogoConfirmacion(contexto, getText(R.string.descripcion_actualizar_apps_favoritas).toString());
				  dialogoconfirmacion.setDialogResult(new DialogoConfirmacion.OnMyDialogResult(){
					  public void confirmar(){
						  // Created inside confirmar, so it binds to the looper of that thread.
						  // Any message it receives refreshes the favourites count and switches
						  // the pager to the Mis Apps page.
						  handler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									EmpresaFragment.this.actualizarNumeroAppsFavoritas();
									FragmentControlActivity.tabHost.setCurrentItem(FragmentControlActivity.PANTALLA_MIS_APPS);
								}            		
			          		};
	                	CalcularMisApps cma = new CalcularMisApps(contexto, fa, trackerAnalytics, handler);
	                	cma.execute();
					  }
				  });
				  dialogoconfirmacion.show();
			  }
			  else{
				  DialogoAviso dialogoAviso = new DialogoAviso(contexto, getText(R.string.descripcion_calcular_apps_favoritas).toString());
				  dialogoAviso.setDialogResult(new DialogoAviso.OnMyDialogResult(){
					  public void confirmar(){
						  handler = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									EmpresaFragment.this.actualizarNumeroAppsFavoritas();
									FragmentControlActivity.tabHost.setCurrentItem(FragmentControlActivity.PANTALLA_MIS_APPS);
								}            		
			          		};
	                	CalcularMisApps cma = new CalcularMisApps(contexto, fa, trackerAnalytics, handler);
	                	cma.execute();
					  }
				  });
				  dialogoAviso.show();
			  }
		  }
	});
	textoCalcular.setTextColor(apartado_fuente_boton);
	textoCalcular.setTypeface(apartado_fuente, Typeface.NORMAL);
	textoCalcular.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente);
	
	panelCompartirMisApps = (LinearLayout)ll.findViewById(R.id.panelCompartirMisApps);
	panelCompartirMisApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
	TextView compartirMisApps = (TextView)ll.findViewById(R.id.compartirMisApps);
	panelCompartirMisApps.setVisibility(View.VISIBLE);
	// Sharing needs a connection and a result waiting to be sent. hayPendienteEnvio returns the id
	// of that result, and only a positive id opens the confirmation.
	panelCompartirMisApps.setOnClickListener(new View.OnClickListener(){
		  public void onClick(View view) {
			  if(FragmentControlActivity.isOnline(contexto)){
				  final int idMisAppsEnviar = LocalProviderMisApps.hayPendienteEnvio(contexto);
				  if(idMisAppsEnviar > 0){
					  DialogoConfirmacion dialogoconfirmacion = new DialogoConfirmacion(contexto, getText(R.string.descripcion_compartir_apps_favoritas).toString());
					  dialogoconfirmacion.setDialogResult(new DialogoConfirmacion.OnMyDialogResult(){
						  public void confirmar(){
							  boolean tieneLocalizacion = LocalProviderMisApps.tieneLocalizacion(contexto, idMisAppsEnviar);
							  if(tieneLocalizacion){
								// Connectivity is checked again because it can change while the
								// confirmation dialog is open.
								if(FragmentControlActivity.isOnline(contexto)){
									// Once EnviarMisApps reports back, the panels are recoloured
									// from the new EstadoApp and actualizarListaMisApps is raised
									// in preferences.
									handler = new Handler(){
										@Override
										public void handleMessage(Message msg) {
											inicializarPantalla();//actualiza el estado del apartado Mis apps
											SharedPreferences prefs = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);            	                   
											SharedPreferences.Editor ed  = prefs.edit();
											ed.putBoolean("actualizarListaMisApps", true);
											ed.commit();
										}            		
									};
									EnviarMisApps ema = new EnviarMisApps(contexto, fa, trackerAnalytics, idMisAppsEnviar, handler);
									ema.execute();
			                	}
								else{
									MiToast miToast = new MiToast(contexto, getText(R.string.mensajeSinConexion));
									miToast.show();
								}
	        				}
							else{
								//graba en preferencias que la localización no ha sido obtenida
								SharedPreferences prefs = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);            	                   
								SharedPreferences.Editor ed  = prefs.edit();
            	                ed.putBoolean("localizacionPendiente", true);
								ed.commit();
        	                	if (trackerAnalytics != null) {
        							String label = FragmentControlActivity.getDeviceId(contexto) + " - localización pendiente";
        						    trackerAnalytics.send(new HitBuilders.EventBuilder()
        					    	 .setCategory("Mis Apps")
        					    	 .setAction("Enviar")
        					    	 .setLabel(label)
        					    	 .build());
        				        }
        	                	DialogoAviso dialogoAviso = new DialogoAviso(contexto, getText(R.string.compartir_apps_favoritas_sin_gps).toString());
        	                	dialogoAviso.setDialogResult(new DialogoAviso.OnMyDialogResult(){
									public void confirmar() {}
	        	                });
        	                	dialogoAviso.show();
							}
						}});
		            dialogoconfirmacion.show();
				  }
				  else{
					  // A non-positive id means nothing is waiting to be sent. The toast text
					  // depends on whether a calculation has ever been made: ESTADO_SIN_CALCULO
					  // gets the first message, and every other state gets the second.
					  String texto = contexto.getText(R.string.compartir_apps_favoritas_desactivado_2).toString();
					  int estadoApp =  fa.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE).getInt("EstadoApp", -1);
					  if(estadoApp == FragmentControlActivity.ESTADO_SIN_CALCULO)
						  texto = contexto.getText(R.string.compartir_apps_favoritas_desactivado_1).toString();
					  MiToast miToast = new MiToast(contexto, texto);
					  miToast.show();
				  }
			  }
			  else{
				  MiToast miToast = new MiToast(contexto, contexto.getText(R.string.mensajeSinConexion));
				  miToast.show();
			  }
		  }
	});
	
	compartirMisApps.setText(contexto.getText(R.string.compartir_apps_favoritas));
	compartirMisApps.setTextColor(apartado_fuente_boton);
	compartirMisApps.setTypeface(apartado_fuente, Typeface.NORMAL);
	compartirMisApps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente);

	panelConsultarApps = (LinearLayout)ll.findViewById(R.id.panelConsultarApps);
	panelConsultarApps.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
	TextView consultarApps = (TextView)ll.findViewById(R.id.consultarApps);
	panelConsultarApps.setVisibility(View.VISIBLE);
	// Navigation to the top-apps page is allowed only in ESTADO_CALCULO_ENVIADO or
	// ESTADO_CALCULO_PENDIENTE_ENVIO. Other states get a toast whose text is picked the same way
	// as in the share panel.
	panelConsultarApps.setOnClickListener(new View.OnClickListener(){
		  public void onClick(View view) {
			  if(FragmentControlActivity.isOnline(contexto)){
				  int estadoApp = fa.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE).getInt("EstadoApp", -1);
				  if(estadoApp == FragmentControlActivity.ESTADO_CALCULO_ENVIADO || estadoApp == FragmentControlActivity.ESTADO_CALCULO_PENDIENTE_ENVIO){
					  FragmentControlActivity.tabHost.setCurrentItem(FragmentControlActivity.PANTALLA_TOP_APPS);
				  }
				  else{
					  String texto = contexto.getText(R.string.descubrir_apps_favoritas_desactivado_2).toString();
					  if(estadoApp == FragmentControlActivity.ESTADO_SIN_CALCULO)
						  texto = contexto.getText(R.string.descubrir_apps_favoritas_desactivado_1).toString();
					  MiToast miToast = new MiToast(contexto, texto);
					  miToast.show();
				  }
			  }
			  else{
				  MiToast miToast = new MiToast(contexto, contexto.getText(R.string.mensajeSinConexion));
				  miToast.show();
			  }
		  }
	});
	consultarApps.setText(contexto.getText(R.string.descubrir_apps_favoritas));
	consultarApps.setTextColor(apartado_fuente_boton);
	consultarApps.setTypeface(apartado_fuente, Typeface.NORMAL);
	consultarApps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente);
	
	panelCompartir = (LinearLayout)ll.findViewById(R.id.panelCompartir);
	panelCompartir.setBackgroundDrawable(AspectoPantalla.getShapeBotonActivo());
	TextView compartir = (TextView)ll.findViewById(R.id.compartir);
	panelCompartir.setVisibility(View.VISIBLE);
	// Lets the user edit a recommendation text, saves it as the default for next time, and sends
	// it to one app chosen in DialogoSeleccionActivity.
	panelCompartir.setOnClickListener(new View.OnClickListener(){
		  public void onClick(View view) {
			  if(FragmentControlActivity.isOnline(contexto)){
				  final SharedPreferences prefs = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);       	        	      
				  String textoCompartir = prefs.getString("textoCompartirMisApps", null);
				  // The first time, no text is saved yet, so the url_compartir1 resource fills the
				  // editor.
				  if(textoCompartir == null)
					  textoCompartir = contexto.getText(R.string.url_compartir1).toString();
				  DialogoEditorTexto dialogo = new DialogoEditorTexto(contexto, getText(R.string.etiquetaTextoCompartir).toString(), textoCompartir);
				  dialogo.setDialogResult(new DialogoEditorTexto.OnMyDialogResult(){
					  public void confirmar(String texto){
						  	// The edited text is saved before the app picker opens, so it persists
						  	// even if the share is cancelled.
						  	SharedPreferences.Editor ed = prefs.edit();
							ed.putString("textoCompartirMisApps", texto);
							ed.commit();
							// Puts a blank line between the user's text and the url_compartir2
							// resource, which is followed directly by this app's package name. For
							// example, "Hola" becomes "Hola", a line break, a space, a line break,
							// then the resource text and package name.
							final String textoCompleto = texto + "\n \n" + contexto.getText(R.string.url_compartir2).toString() + contexto.getApplicationContext().getPackageName();
							DialogoSeleccionActivity dialogActivity = new DialogoSeleccionActivity(contexto, fa, Typeface.DEFAULT, textoCompleto);
						    dialogActivity.setDialogResult(new DialogoSeleccionActivity.OnMyDialogResult(){
								public void compartir(String packageComprobar) {
									   Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
									    targetedShareIntent.setType("text/plain");
									    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textoCompleto);
									    // setPackage restricts the send intent to the app the user
									    // picked, and startActivity throws
									    // ActivityNotFoundException if that package cannot handle
									    // ACTION_SEND.
									    targetedShareIntent.setPackage(packageComprobar);
									    fa.startActivity(targetedShareIntent);
								}
      	        		    });
      	        		    dialogActivity.show();
						}
				  });
        		  dialogo.show();
			  }
			  else{
				  MiToast miToast = new MiToast(contexto, contexto.getText(R.string.mensajeSinConexion));
				  miToast.show();
			  }
		  }
	});
	// Builds the label from the recommendation text plus the app name in single quotes.
	compartir.setText(contexto.getText(R.string.recomienda_apps_favoritas) + " '" + contexto.getText(R.string.app_name).toString() + "'");
	compartir.setTextColor(apartado_fuente_boton);
	compartir.setTypeface(apartado_fuente, Typeface.NORMAL);
	compartir.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * FragmentControlActivity.factorEscaladoFuente);
}

/**
 * Called from ContarApps when it finishes and from the calculation Handler. A count of 7 shows "7
 * " followed by the message, and a count of zero or less hides the view.
 */
protected void actualizarNumeroAppsFavoritas(){
	int numeroAppsFavoritas = LocalProviderMisApps.contarMisApps(contexto);
	if(numeroAppsFavoritas > 0){
		appsFavoritasView.setVisibility(View.VISIBLE);
		appsFavoritasView.setText(numeroAppsFavoritas + " " + getText(R.string.mensaje_apps_favoritas));
	}
	else
		appsFavoritasView.setVisibility(View.GONE);
}


/**
 * Counts installed apps off the UI thread and shows the running total while counting. The enlarged
 * number shrinks and the label fades in once counting is done.
 */
private class ContarApps extends AsyncTask<String, Integer, Integer>{
	/**
	 * Shadows the fragment's handler field and is used only to carry progress updates from
	 * LocalProviderMisApps.contarAppsInstaladas.
	 */
	private Handler handler;
	@Override
    protected void onPreExecute(){
		super.onPreExecute();
		// Fades the text background from transparent up to 0.39 opacity over one second while the
		// count runs.
		Animation animation = new AlphaAnimation(0.0f, 0.39f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(1000);
		fondoTexto.startAnimation(animation);
		numeroAppsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 120 * FragmentControlActivity.factorEscaladoFuente);
	    // Built in onPreExecute, which runs on the UI thread, so the messages posted during
	    // doInBackground update numeroAppsView on that thread.
	    handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Each message is expected to carry an Integer in obj; a null obj would throw
				// while unboxing.
				int numeroApps = (Integer)msg.obj;
				numeroAppsView.setText(String.valueOf(numeroApps));
			}
		};
	}
	@Override
    protected Integer doInBackground(String... params) {
		return LocalProviderMisApps.contarAppsInstaladas(contexto, handler);
    }
    /**
     * The returned count is not displayed here; the number view already holds the last progress
     * value, and only its size, the label and the favourites line change.
     */
    @Override
    protected void onPostExecute(Integer result) {
    	try{
	    	numeroAppsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60 * FragmentControlActivity.factorEscaladoFuente);
			appsInstaladasView.setText(R.string.mensaje_apps_instaladas);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(200);
			appsInstaladasView.startAnimation(animation);
			actualizarNumeroAppsFavoritas();
    	}
    	catch(IllegalStateException e){}
    }
}

protected synchronized void buildGoogleApiClient() {
    // The application context keeps the client from holding the activity. connect() is
    // asynchronous and reports through onConnected or onConnectionFailed; onConnected
    // disconnects the client once the lookup is done.
    mGoogleApiClient = new GoogleApiClient.Builder(contexto.getApplicationContext()) 
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)//implement the GoogleApiClient.OnConnectionFailedListener.
        .addApi(LocationServices.API)
        .build();
    mGoogleApiClient.connect();  
}

@Override
public void onConnected(Bundle connectionHint) {
    // Uses only the last known fix, with no new request, so a device with no cached location skips
    // the lookup and leaves the stored city and country unchanged.
    Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    if (mLastLocation != null) {            
        LatLng currentPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());                
        // Locale.US makes the geocoder return place names in English, whatever the device
        // language.
        Geocoder gcd = new Geocoder(contexto, Locale.US);
        List<Address> addresses = null;
        try {
        	// Asks for at most one address; an IOException leaves addresses null, and the block
        	// below is skipped.
        	addresses = gcd.getFromLocation(currentPoint.latitude, currentPoint.longitude, 1);
        } catch (IOException e) {
        	e.printStackTrace();
        } 
        if(addresses != null && addresses.size() > 0){
            Address direccion = addresses.get(0);
            String ciudad = direccion.getLocality();
            // Falls back from locality to sub-admin area to admin area. For example, an address
            // with no locality but a province name stores the province as the city.
            if(ciudad == null){
                ciudad = direccion.getSubAdminArea();
                if(ciudad == null)
                	ciudad = direccion.getAdminArea();
            }
            String pais = direccion.getCountryName();
            // City, country and the cleared localizacionPendiente flag are written together, and
            // only when both names are known.
            if(ciudad != null && pais != null){
                SharedPreferences prefs = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);            	                   
                SharedPreferences.Editor ed  = prefs.edit();
                ed.putString("ciudad", ciudad);
                ed.putString("pais", pais);
                ed.putBoolean("localizacionPendiente", false);
                ed.commit();
            }
        }
    }
    // Reached on every path, including a null location, so the client is released after a single
    // attempt.
    mGoogleApiClient.disconnect();
}

/**
 * A failed connection is ignored, which leaves the stored location and localizacionPendiente as
 * they were.
 */
@Override
public void onConnectionFailed(ConnectionResult resultado) {
}

@Override
public void onConnectionSuspended(int causa) {
}

}
