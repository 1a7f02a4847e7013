/*
 * The app's main screen. On first launch it runs a one-time background initialisation before
 * building the interface; on later launches it builds it at once. Building it means a side drawer
 * of menu options, a four-page ViewPager with a tab indicator, an ad banner that stays hidden
 * until an ad loads, and three repeating alarms aimed at ServicioReceiver. It also exposes static
 * helpers used elsewhere: two bitmap caches, one-time help popups, a persisted device identifier,
 * a connectivity check and date formatting. These share static state (preferences, screen size,
 * font factor, tabHost, mDrawer), so the cache helpers only work once onCreate has run.
 */
package com.cyrovia.finderapps;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrovia.finderapps.imageloader.MemoryCache;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.navdrawer.SimpleSideDrawer;
import com.tappx.TAPPXAdBanner;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import net.londatiga.android.NewActionItem;
import net.londatiga.android.NewQuickAction;

/**
 * FragmentActivity is needed so the support FragmentManager can back the ViewPager's PagerAdapter.
 */
public class FragmentControlActivity extends FragmentActivity{

	/**
	 * The typeface and colour fields below are copied once from AspectoPantalla in onCreate and
	 * then reused when styling the drawer and settings views.
	 */
	private Typeface apartado_fuente; 	
	private int apartado_fondo_boton = 0;
	private int apartado_fondo_principal = 0;
	/**
	 * Static so other classes can reach the drawer; onKeyDown and the drawer's click handlers
	 * check or use it, and it stays null until cargarDrawer runs.
	 */
	public static SimpleSideDrawer mDrawer = null;
	
	Context contexto;
	/**
	 * Same object as contexto, kept with the activity type so inner listeners can call activity
	 * methods such as startActivity and getSupportFragmentManager.
	 */
	private FragmentControlActivity fa;
	private int apartado_color_fondo=0;
	private int apartado_fondo_titulo=0;
	private int apartado_fuente_titulo = 0;
	private int apartado_color_fuente=0;
	
	private DialogoEspera dialogoEspera = null;
	
	private String aplicacion_user_id;
	private boolean aplicacion_acceso_web = false;
	/**
	 * Mirrors the "basedatosActualizada" preference, which only IniciaBaseDatos.onPostExecute sets
	 * to true; it decides whether onCreate runs the first-launch task.
	 */
	private boolean basedatosActualizada = false;
	
	/**
	 * Read from the display in onCreate; onConfigurationChanged does not refresh it.
	 */
	private int orientacionPantalla = 0;
	/**
	 * Static so the drawer listeners and other classes can switch pages; assigned in
	 * cargarFragmentos.
	 */
	public static ViewPager tabHost;
	
	/**
	 * Page indexes filled in by cargarFragmentos (1, 2 and 3 for the four pages). The drawer
	 * listeners read these fields when clicked rather than when built, so they get the right
	 * values even though cargarDrawer runs first.
	 */
	protected int misAppsTabId = 0;
	protected int consultaAppsTabId = 0;
	protected int novedadTabId = 0;
	/**
	 * Taken from the launching intent's "pantalla_inicial" extra; only PANTALLA_PRINCIPAL and
	 * PANTALLA_NOVEDADES change the starting page.
	 */
	private int pantallaInicial = 0;
	
	private Dialog dialogoDescripcionVersion = null;

	/**
	 * Set by onAttachFragment when the framework attaches a NovedadFragment, so the activity keeps
	 * a reference to the attached instance.
	 */
	NovedadFragment novedadFragment;

	
	private PagerAdapter mPagerAdapter;

	/**
	 * The same list instance is handed to PagerAdapter, which serves pages straight from it.
	 */
	private List<Fragment> fragments;

	/**
	 * Held in a field so the back-button listeners created inside iniciaAjustesActivity can
	 * dismiss it; each opening creates a new dialog.
	 */
	private Dialog dialogoAjustes = null;
	
	private final String TAPPX_KEY = "TAPPX_KEY_PLACEHOLDER";
	/**
	 * Stays null until cargarFragmentos configures the banner, so the lifecycle methods test it
	 * before forwarding pause, resume and destroy.
	 */
	private PublisherAdView adBanner = null;
	WebFragment webFragment;
	public final static boolean aplicacion_administracion_global = false;
	public final static int aplicacion_administracion_monoempresa = 0;
	
	
	///valores cacheados para determinar la pantalla del dispositivos
	public static int anchoPantalla = 0, altoPantalla = 0;

	///valor del factor de multiplicacion para adecuar el tamaño de las fuentes en funcion del tamaño de la pantalla
	public static float factorEscaladoFuente = 0.8f;
	
	/**
	 * Base addresses of the app's web server and web view.
	 */
	public static final String URL_SERVER = "http://appserver.example/php/";
	public static final String URLWEBVIEW ="http://appweb.example/";
	
	public static final int N_MAXIMO_APPS_COMPARTIR = 15;
	public static final String DATABASE_NAME = "finderapps.db";

	/**
	 * Both caches are created in onCreate and cleared in onDestroy; the static accessors below
	 * read them, so they fail if called before any onCreate.
	 */
	public static final int N_MAXIMOS_RECURSOS_EN_MEMORIA = 40;
	private static MemoryCache memoryCacheRecursos;
	private static MemoryCache memoryCacheDrawables;

	/**
	 * Static so getDeviceId can work without an instance; it fills this lazily when it is still
	 * null.
	 */
	private static SharedPreferences preferencias = null;
	public static final String PREFERENCIAS = "Preferenciasmisappsfavoritas"; 

	/**
	 * 12 × 60 × 60 × 1000 = 43,200,000 ms delay before the first cleanup alarm; the next constant,
	 * 86,400,000 ms, is the interval between later cleanup runs.
	 */
	public static final long INTERVALO_EJECUCION_PRIMER_RECOLECTOR_BASURA =  12 * 60 * 60 * 1000; // 12 horas
	public static final long INTERVALO_EJECUCION_RECOLECTOR_BASURA =  24 * 60 * 60 * 1000; // cada 24 horas

	/**
	 * Base request for a QR image; IniciaBaseDatos appends the device id to it and passes the
	 * result to LocalProviderRecurso.generarCodigoQR.
	 */
	public static final String QR_SERVER =  "http://chart.apis.google.com/chart?chs=200x200&cht=qr&choe=ISO-8859-1&chl=";
	public static final String QR_DEVICE_ID =  "QRDeviceID.jpg";

	public static final int ADMINISTRADOR_BASICO= 1;
	public static final int NO_ADMINISTRADOR= 0;


	/**
	 * Values of the "EstadoApp" preference; IniciaBaseDatos.onPreExecute writes ESTADO_SIN_CALCULO
	 * before the first-launch work.
	 */
	public static final int ESTADO_SIN_CALCULO = 1;
	public static final int ESTADO_CALCULO_SIN_ENVIAR = 2;
	public static final int ESTADO_CALCULO_PENDIENTE_ENVIO = 3;
	public static final int ESTADO_CALCULO_ENVIADO = 4;

	/////Intervalo de tiempo entre compobación de actualización de las noticias
	public static final long INTERVALO_COMPROBACION_NOTICIAS_VERSION =  15 * 60 * 1000; // Cada 15 minutos
	/**
	 * 4 × 60 × 60 × 1000 = 14,400,000 ms between product checks; the news check above uses 15 × 60
	 * × 1000 = 900,000 ms.
	 */
	public static final long INTERVALO_COMPROBACION_PRODUCTOS =  4 * 60 * 60 * 1000; // cada 4 horas

	/**
	 * Values accepted in the "pantalla_inicial" intent extra.
	 */
	public static final int PANTALLA_PRINCIPAL = 0;
	public static final int PANTALLA_MIS_APPS = 1;
	public static final int PANTALLA_TOP_APPS = 2;
	public static final int PANTALLA_NOVEDADES = 3;

	public static final float TAMANO_IMAGEN_CABECERA = 1.0f;
	public static final float TAMANO_IMAGEN_CABECERA_LANDSCAPE = 1.0f;

	/**
	 * Sized to 6 in cargarFragmentos although only four pages are added; getPageTitle wraps its
	 * index with a modulo over this length.
	 */
	private int[] ICONO;
	private String[] TITULO;
	

	public static boolean inicializarNovedades = false;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the device id and connectivity are read first, then caches and
		// preferences, then screen size and style, and the window features must be requested
		// before setContentView. The splash layout shown here is later replaced by
		// cargarFragmentos.
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// An intent with extras but no "pantalla_inicial" key falls back to PANTALLA_PRINCIPAL
			// as well.
			pantallaInicial = b.getInt("pantalla_inicial", PANTALLA_PRINCIPAL);
		}else{
			pantallaInicial = PANTALLA_PRINCIPAL;
		}

		contexto = this;
		fa = this;
		
		// getDeviceId runs before preferencias is assigned below, so it opens the preferences file
		// itself on this first call.
		aplicacion_user_id = getDeviceId(contexto);
		aplicacion_acceso_web = isOnline(contexto);

		memoryCacheRecursos = new MemoryCache();
		memoryCacheDrawables = new MemoryCache();
		
		preferencias = getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		
		// Width and height are cached once into the static fields; a later rotation does not
		// update them.
		Display display = getWindowManager().getDefaultDisplay();
		altoPantalla = display.getHeight(); 
		anchoPantalla = display.getWidth(); 
		orientacionPantalla = getWindowManager().getDefaultDisplay().getOrientation();
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);


		// Large screens at medium or high density get a larger font factor. For example, a
		// 1280×800 medium-density screen gives 1.6, so the drawer's 22 dip labels become 35.2 dip
		// instead of 17.6. The static field is never set back to 0.8 in this code.
		if((altoPantalla > 1024 || anchoPantalla > 1024) && (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM||dm.densityDpi == DisplayMetrics.DENSITY_HIGH))
			factorEscaladoFuente = 1.6f;
		
		AspectoPantalla aspecto = new AspectoPantalla();
		apartado_color_fondo =  aspecto.apartado_color_fondo;
		apartado_fondo_titulo =  aspecto.apartado_fondo_titulo;
		apartado_fuente_titulo =  aspecto.apartado_fuente_titulo;
		apartado_fuente =  aspecto.apartado_fuente;
		apartado_color_fuente =  aspecto.apartado_color_fuente;
		apartado_fondo_boton =  aspecto.apartado_fondo_boton;
		apartado_fondo_principal =  aspecto.apartado_fondo_principal;
		
		// requestWindowFeature must come before any content is set, otherwise Android throws;
		// full-screen mode also hides the status bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pantalla_portada);
      
        LinearLayout fondoPortada = (LinearLayout)findViewById(R.id.fondo);
		fondoPortada.setBackgroundColor(apartado_fondo_principal);
		basedatosActualizada = preferencias.getBoolean("basedatosActualizada", false);
		
		// On first launch the interface is built only when the background task finishes, from
		// IniciaBaseDatos.onPostExecute.
		if(!basedatosActualizada){
   			IniciaBaseDatos task = new IniciaBaseDatos();
  			task.execute();
		}else{
			iniciaActividad();
		}
		
	}	
		/**
		 * Builds the drawer and the pages, starts the background refresh of domain and categories,
		 * and rewrites two preference flags on every start.
		 */
		private void iniciaActividad() {
			//Realizando redibujado de la pantalla principal
			cargarDrawer();
			cargarFragmentos();
			
			///actualizando dominio y categorías en segundo plano (AsyncTask).
			CargarDominioYCategorias task = new CargarDominioYCategorias();
	 		task.execute();
	 		// The low-shipments warning is enabled unless the user has set
	 		// "noPresentarAvisoNumeroEnviosBajo"; the edit help flag is turned back on at each
	 		// launch.
	 		boolean mostrarAvisoNumeroEnviosBajo = true;
	 		
	 		if(preferencias.getBoolean("noPresentarAvisoNumeroEnviosBajo", false))
	 			mostrarAvisoNumeroEnviosBajo = false;
//activando el mensaje de aviso de número de envios bajo
 			Editor editor = preferencias.edit();
 			editor.putBoolean("mostrarAvisoNumeroEnviosBajo", mostrarAvisoNumeroEnviosBajo);
			editor.putBoolean("mostrarAyudaEdicion", true);
			editor.commit();

		}
	    @Override
		public void onPostCreate(Bundle savedInstanceState) {
		    super.onPostCreate(savedInstanceState);
		   
		}

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent e) {
	    	// Only the menu key is handled here; it toggles the drawer once the drawer exists.
	    	// Every other key, or the menu key before the drawer is built, goes to the default
	    	// handling.
	    	boolean resultado = false;
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_MENU:
		    			if (mDrawer != null) {
		    				mDrawer.toggleLeftDrawer();
		    				resultado = true;
		    			}
	                    break;
	        }
	        if(!resultado)
	        	resultado = super.onKeyDown(keyCode, e);

	        return resultado;
	    }
	    
	    @Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}

	    @Override
		protected void onPause() {
			// The ad banner is paused and resumed with the activity; before cargarFragmentos has
			// run there is no banner to forward to.
			if(adBanner != null)
				TAPPXAdBanner.Pause(adBanner);
			super.onPause();
	    }

	    @Override
		protected void onResume () 
		{
			super.onResume();
			
			
			if(adBanner != null){
				TAPPXAdBanner.Resume(adBanner);
			}
	    } 
	    	    
		@Override
		public void onDestroy() {
		    // Clearing the static caches here means bitmaps cached by this instance are dropped;
		    // the next onCreate creates fresh caches.
		    memoryCacheRecursos.clear();
		    memoryCacheDrawables.clear();
	    	if(adBanner != null)
	    		TAPPXAdBanner.Destroy(adBanner);
		    super.onDestroy();
		}
	    
	    /////////carga de fragmentos
		public void onAttachFragment (Fragment fragment) {
			super.onAttachFragment(fragment);
			// The match is on the exact simple class name, so only a fragment whose class is named
			// NovedadFragment is captured.
			if(fragment.getClass().getSimpleName().equals("NovedadFragment"))
				novedadFragment = (NovedadFragment) fragment;
		}

		/**** GETTERS *****/
	    public int get_aplicacion_administracion_monoempresa() {
			// Returns the compile-time constant 0 that cargarFragmentos also writes to
			// preferences.
			return aplicacion_administracion_monoempresa;
		}

	    public String get_aplicacion_user_id() {
			// Goes through getDeviceId rather than the aplicacion_user_id field; after the first
			// call both give the value stored under "deviceId".
			return getDeviceId(contexto);
		}

	    public static boolean isOnline(Context contexto) {
	    	// Returns false when there is no active network, and true while a connection is still
	    	// being set up as well as once it is up.
	    	ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    	return netInfo != null && netInfo.isConnectedOrConnecting();
	    }

	    /**
	     * The argument is in seconds. A date formatted with a new
	     * SimpleDateFormat per call keeps this usable from any thread.
	     */
	    public static String getFecha(long segundos) {
	    	// Example: 86400 becomes 86,400,000 ms, one day after the epoch, formatted in the
	    	// device's default time zone. The 1000L literal makes the product a long, so large
	    	// second counts do not overflow int arithmetic.
	    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	    	Calendar calendar = Calendar.getInstance();
	    	// el valor recibido se multiplica por 1000 antes de formatear
	    	calendar.setTimeInMillis(1000L * segundos);
	    	return formatter.format(calendar.getTime());
	    }
	    
		/**
		 * Creates the side drawer and styles and wires each of its options. Every option label
		 * gets the same font, dark grey colour and 22 dip size scaled by factorEscaladoFuente, and
		 * every option closes the drawer when clicked.
		 */
		private void cargarDrawer() {
			
			mDrawer = new SimpleSideDrawer(this);
	        mDrawer.setLeftBehindContentView(R.layout.drawer);
	        
	        ScrollView fondoDrawer = (ScrollView)mDrawer.findViewById(R.id.fondo_drawer);
	        fondoDrawer.setBackgroundColor(getResources().getColor(R.color.blanco));
	        
			TextView titulo = (TextView)mDrawer.findViewById(R.id.opcion_inicio);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        LinearLayout bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_inicio);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// tabHost is only set in cargarFragmentos, which iniciaActividad runs right
					// after this method, so it exists by the time the user can click.
					tabHost.setCurrentItem(0);
					mDrawer.toggleLeftDrawer();
				}	        
		    });
	    
	        titulo = (TextView)mDrawer.findViewById(R.id.opcion_mis_apps);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_mis_apps);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					tabHost.setCurrentItem(misAppsTabId);
					mDrawer.toggleLeftDrawer();
				}	        
		    });
	        
			titulo = (TextView)mDrawer.findViewById(R.id.opcion_top_apps);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_top_apps);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					tabHost.setCurrentItem(consultaAppsTabId);
					mDrawer.toggleLeftDrawer();
				}	        
		    });
			
			titulo = (TextView)mDrawer.findViewById(R.id.opcion_novedades);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_novedades);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					tabHost.setCurrentItem(novedadTabId);
					mDrawer.toggleLeftDrawer();
				}	        
		    });

			
			titulo = (TextView)mDrawer.findViewById(R.id.opcion_compartir);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_compartir);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(final View v) {
					// Sharing needs a connection; offline, only a toast is shown. Online, a text
					// editor opens with the last shared text or a default string resource.
					mDrawer.toggleLeftDrawer();
					if(isOnline(contexto)){

						final SharedPreferences preferencias = contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);

					    String compartir = preferencias.getString("textoCompartirMisApps", null);
						
					    if (compartir == null)
					    	compartir = contexto.getText(R.string.url_compartir1).toString();
					
						DialogoEditorTexto dialogoEditorTexto = new DialogoEditorTexto(contexto,
								getText(R.string.etiquetaTextoCompartir).toString(),
								compartir);
				        dialogoEditorTexto.setDialogResult(new DialogoEditorTexto.OnMyDialogResult(){
				            public void confirmar(String texto){
	
				            	// Confirmed text is saved first so it is offered again next time.
				            	// Then a second resource string and the app's package name are
				            	// appended after a blank line, and the user picks the target app.
				            	Editor editor = preferencias.edit();
								editor.putString("textoCompartirMisApps", texto);
								editor.commit();
				            	
				            	final String textoCompleto = texto + "\n \n" + contexto.getText(R.string.url_compartir2).toString() + contexto.getApplicationContext().getPackageName();
				            	
				            	DialogoSeleccionActivity dialogoActivity = new DialogoSeleccionActivity(contexto, fa, Typeface.DEFAULT, textoCompleto);
				    	        dialogoActivity.setDialogResult(new DialogoSeleccionActivity.OnMyDialogResult(){
				    	            public void compartir(String packageName){
				    					// The send intent is limited to the package the user chose
				    					// in DialogoSeleccionActivity, so no system chooser
				    					// appears.
				    					Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				    					targetedShareIntent.setType("text/plain");
				    					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, textoCompleto);
				    					targetedShareIntent.setPackage(packageName);
				    					fa.startActivity(targetedShareIntent);
				    	            }
				    	        });
						        dialogoActivity.show();
				            }
				        });
				        dialogoEditorTexto.show(); 
					}else{
						MiToast toast = new MiToast(contexto, contexto.getText(R.string.mensajeSinConexion));
						toast.show();
					}
					
				}	        
		    });

			titulo = (TextView)mDrawer.findViewById(R.id.opcion_puntuar);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_puntuar);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mDrawer.toggleLeftDrawer();
					// Tries the store app's URI scheme first; if no activity can handle it, the
					// same details page is opened as a web address instead.
					final Uri uri = Uri.parse("market://details?id=" + contexto.getPackageName());
					final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + contexto.getPackageName())));
					}
				}	        
		    });
	        
			titulo = (TextView)mDrawer.findViewById(R.id.opcion_ajustes);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_ajustes);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mDrawer.toggleLeftDrawer();
					iniciaAjustesActivity();
				}	        
		    });
	        
			titulo = (TextView)mDrawer.findViewById(R.id.opcion_salir);
			titulo.setTypeface(apartado_fuente, Typeface.NORMAL);
			titulo.setTextColor(Color.DKGRAY);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22*factorEscaladoFuente);

	        bloqueOpcion = (LinearLayout)mDrawer.findViewById(R.id.bloque_salir);

	        bloqueOpcion.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mDrawer.toggleLeftDrawer();
					// finish only closes this activity; the alarms scheduled in cargarFragmentos
					// stay registered.
					finish();
				}	        
		    });
		}

		/**
		 * Replaces the splash layout with the pager layout and builds four pages in a fixed order
		 * that sets the tab ids (0 main, 1 my apps, 2 top apps, 3 news). It then attaches the tab
		 * indicator, adds the ad banner and schedules the background alarms.
		 */
		private void cargarFragmentos() {
			
			setContentView(R.layout.pantalla_fragmentos);
			LinearLayout fondo = (LinearLayout)findViewById(R.id.pantalla);
			
			 fondo.setBackgroundColor(apartado_color_fondo);
 
	        this.fragments = new Vector<Fragment>();
	        ICONO = new int[6];
	        TITULO = new String[6];
	        
	        int nTabs = 0;
	        // Each page is instantiated once here and kept in the list; PagerAdapter.getItem
	        // returns these same instances.
	        this.fragments.add(Fragment.instantiate(this.contexto, EmpresaFragment.class.getName()));
	        
	        TITULO[nTabs] = " ";
	        nTabs++;
	        
	        this.misAppsTabId = nTabs;
	        this.fragments.add(Fragment.instantiate(this.contexto, MisAppsFragment.class.getName()));
	        
	        TITULO[nTabs] = " ";
	        nTabs++;
	        
	        this.consultaAppsTabId = nTabs;
	        this.fragments.add(Fragment.instantiate(this.contexto, TopAppsFragment.class.getName()));
	        
	        TITULO[nTabs] = " ";
	        nTabs++;
	        
	        this.novedadTabId = nTabs;
	        this.fragments.add(Fragment.instantiate(this.contexto, NovedadFragment.class.getName()));
	        
	        TITULO[nTabs] = " ";
	        
	        //////Inicialización de tabhost
	        tabHost = (ViewPager)fa.findViewById(R.id.tabcontent);
	        
			// The adapter receives the same fragments list, so pages come from it by index.
			PagerAdapter adapter = new PagerAdapter(fa.getSupportFragmentManager(), this.fragments);
			tabHost.setAdapter(adapter);
			
			TabPageIndicator tabs = (TabPageIndicator)fa.findViewById(R.id.tabs);
	        tabs.setViewPager(tabHost);
	        tabs.setBackgroundColor(apartado_color_fondo);

	        // A limit of 6 is above the four pages, so all pages stay alive instead of being
	        // destroyed when off screen.
	        tabHost.setOffscreenPageLimit(6);
	        
	        // Other values, PANTALLA_MIS_APPS or PANTALLA_TOP_APPS, make no setCurrentItem call
	        // here.
	        switch(pantallaInicial){
	        case PANTALLA_PRINCIPAL:
	        	tabHost.setCurrentItem(0);
	        	break;
	        case PANTALLA_NOVEDADES:
	        	tabHost.setCurrentItem(novedadTabId);
	        	break;
	        }
	        
	        ////muestra el banner solo cuando el anuncio se ha cargado
	        AdListener adListener = new AdListener() {
	        	@Override
	        	public void onAdLoaded() {
	        		if(adBanner != null)
	        			adBanner.setVisibility(View.VISIBLE);
	        	}

	        	@Override
	        	public void onAdFailedToLoad(int errorCode) {
	        		if(adBanner != null)
	        			adBanner.setVisibility(View.GONE);
	        	}

	        	@Override
	        	public void onAdOpened() {
	        	}

	        	@Override
	        	public void onAdClosed() {
	        	}

	        	@Override
	        	public void onAdLeftApplication() {
	        	}
	        };

			// The current adBanner is passed in; on the first call it is null. The banner is then
			// hidden at once, and the listener above shows it only when an ad loads and keeps it
			// hidden on failure.
			adBanner = TAPPXAdBanner.ConfigureAndShowInLinearLayout(this, R.id.pantalla, adBanner, TAPPX_KEY, 1, false, adListener);
			
			////oculta el banner de publicidad hasta que se cargue el anuncio
			adBanner.setVisibility(View.GONE);

			
			// Records the monoempresa constant and marks that the fragment-based screen has been
			// used.
			SharedPreferences.Editor editor = preferencias.edit();
			editor.putInt("aplicacion_administracion_monoempresa", aplicacion_administracion_monoempresa);
			editor.putBoolean("version_fragment", true);
			editor.commit();	
			
			try {
				///alarma para descargar las noticias
			    final AlarmManager am = (AlarmManager)contexto.getSystemService(ALARM_SERVICE);
				// Each alarm sends a broadcast to ServicioReceiver with an "accion" extra (1 news,
				// 2 cleanup, 3 products), which tells them apart. Any exception while scheduling
				// is printed and the rest of startup continues.
				Intent intent = new Intent(contexto, ServicioReceiver.class);
				intent.putExtra("accion", 1);
			    
				// Instal a new repeating timer alarm
			
			    int idPendingIntentNovedades = 1234567;
			
			    // FLAG_UPDATE_CURRENT reuses the PendingIntent with this request code. Scheduling
			    // a repeating alarm with a matching PendingIntent replaces the earlier one, so
			    // each launch restarts the news check from now every 15 minutes instead of adding
			    // a new alarm.
			    PendingIntent pIntent = PendingIntent.getBroadcast(contexto, idPendingIntentNovedades, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					///lanzamiento de un sercicio
				if (pIntent != null){
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVALO_COMPROBACION_NOTICIAS_VERSION, pIntent);  
				}	
				
				////validando si ya está actuando el proceso recolector
				intent = new Intent(contexto, ServicioReceiver.class);
				intent.putExtra("accion", 2);

				int idPendingIntentRecolectorBasura = 891011;
				
				
				// FLAG_NO_CREATE returns null only when no such PendingIntent exists yet, so the
				// cleanup alarm is set up once and not pushed back at each launch. When it is
				// created, the first run comes 12 hours later and then every 24 hours.
				if( (PendingIntent.getBroadcast(contexto, idPendingIntentRecolectorBasura, intent, PendingIntent.FLAG_NO_CREATE) == null)){
					pIntent = PendingIntent.getBroadcast(contexto, idPendingIntentRecolectorBasura, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					///lanzamiento de un sercicio
					if (pIntent != null){
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(System.currentTimeMillis() + INTERVALO_EJECUCION_PRIMER_RECOLECTOR_BASURA);
					    final AlarmManager amRecolectorBasura = (AlarmManager)contexto.getSystemService(ALARM_SERVICE);
					    amRecolectorBasura.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVALO_EJECUCION_RECOLECTOR_BASURA, pIntent);
					}	
				}
				
				///alarma para la consulta de productos
			    intent = new Intent(contexto, ServicioReceiver.class);
				intent.putExtra("accion", 3);
			    
				// Instal a new repeating timer alarm
			
			    int idPendingIntentProductos = 1213141;
				
				// Like the news alarm, the product check is rescheduled from now at each launch
				// and repeats every 4 hours.
				pIntent = PendingIntent.getBroadcast(contexto, idPendingIntentProductos, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				///lanzamiento de un sercicio
			
				if (pIntent != null){
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());		
					am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVALO_COMPROBACION_PRODUCTOS, pIntent);   
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
		}

		/**
		 * Builds a floating settings dialog with one checkbox bound to the "notificarNovedades"
		 * preference. Both back controls only dismiss it.
		 */
		private void iniciaAjustesActivity() {
			
			///generando un diálogo flotante con un layout personalizado para los ajustes
			dialogoAjustes = new Dialog(contexto, R.style.estilo_dialogo_flotante);
    		dialogoAjustes.setContentView(R.layout.pantalla_ajustes);
    		
    		LinearLayout l = (LinearLayout)dialogoAjustes.findViewById(R.id.fondoAjustes);
    		l.setBackgroundDrawable(AspectoPantalla.getShape(apartado_fondo_titulo, apartado_color_fondo, 0, 0, 0));
    		
			TextView tituloAjustesView = (TextView)dialogoAjustes.findViewById(R.id.tituloAjustes);
			tituloAjustesView.setTypeface(apartado_fuente, Typeface.BOLD);
			tituloAjustesView.setTextColor(apartado_color_fuente);
			tituloAjustesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25*factorEscaladoFuente);

			
			ImageView botonVolverFlecha = (ImageView)dialogoAjustes.findViewById(R.id.botonVolverFlecha);
    		botonVolverFlecha.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
                	dialogoAjustes.dismiss();
				}	        
		    });
    		
			ImageView botonVolverIcono = (ImageView)dialogoAjustes.findViewById(R.id.botonVolverIcono);
    		botonVolverIcono.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
                	dialogoAjustes.dismiss();
				}	        
		    });
    		
			TextView etiquetaNotificarNovedades = (TextView)dialogoAjustes.findViewById(R.id.etiquetaNotificarNovedades);
			etiquetaNotificarNovedades.setTypeface(apartado_fuente);
			etiquetaNotificarNovedades.setTextColor(apartado_color_fuente);
			etiquetaNotificarNovedades.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * factorEscaladoFuente);

			CheckBox notificarNovedadesView = (CheckBox)dialogoAjustes.findViewById(R.id.notificarNovedades);
			
			// Reassigns the static preferences to the same file; the checkbox starts unchecked if
			// the key was never written, though IniciaBaseDatos writes it as true on first launch.
			preferencias = fa.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
			boolean notificarNovedades = preferencias.getBoolean("notificarNovedades",  false);
			notificarNovedadesView.setChecked(notificarNovedades);
			notificarNovedadesView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Every toggle is committed immediately, so closing the dialog needs no
					// separate save.
					Editor editor = preferencias.edit();
					editor.putBoolean("notificarNovedades", isChecked);
					editor.commit();
	            }
			});	
		
			dialogoAjustes.show();

		}
			
		/**
		 * The key joins the resource id and the size as text. For example, id 42 at size 1.0f
		 * gives "421.0". A bitmap that was recycled after caching is reported as missing, so
		 * callers reload it.
		 */
		public static Bitmap getCacheRecursos(int idRecurso, float tamañoImagen){
			Bitmap b = memoryCacheRecursos.get(String.valueOf(idRecurso) + String.valueOf(tamañoImagen));
			if(b != null){
				if(b.isRecycled())
					b = null;
			}
			return b;
		}	

		/**
		 * Stores under the same concatenated key that getCacheRecursos builds.
		 */
		public static void putCacheRecursos(int idRecurso, float tamañoImagen, Bitmap bitmap){
			memoryCacheRecursos.put(String.valueOf(idRecurso) + String.valueOf(tamañoImagen), bitmap);
		}
	  
		/**
		 * Same key scheme and recycled-bitmap check as the resource cache, applied to the separate
		 * drawables cache.
		 */
		public static Bitmap getCacheDrawables(int idRecurso, float tamañoImagen){
			Bitmap b = memoryCacheDrawables.get(String.valueOf(idRecurso) + String.valueOf(tamañoImagen));
			if(b != null){
				if(b.isRecycled())
					b = null;
			}
			return b;
		}	

		public static void putCacheDrawables(int idRecurso, float tamañoImagen, Bitmap bitmap){
			memoryCacheDrawables.put(String.valueOf(idRecurso) + String.valueOf(tamañoImagen), bitmap);
		}
	  
		/**
		 * Shows a one-line help popup anchored to view. It draws when onclick is set, when
		 * mostrarSiempre is set, or when no "idAyuda"+id entry exists yet (the default -1 passes
		 * the < 0 test). With onclick the popup opens on each click of the view. Otherwise it
		 * opens after 200 ms and the id is stored, so later automatic calls skip it.
		 */
		public static void mostrarAyuda(Context contexto, final View view, final int idAyuda, boolean onclick, boolean mostrarSiempre){
			final SharedPreferences preferencias = contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
			
			boolean dibujar = onclick || (preferencias.getInt("idAyuda" + idAyuda, -1) < 0) || mostrarSiempre;
			
			if(dibujar){
				final NewQuickAction ayuda;
				ayuda = new NewQuickAction(contexto, 0);
	
				NewActionItem itemAyuda = new NewActionItem(1, contexto.getResources().getString(idAyuda), null);
				ayuda.addActionItem(itemAyuda);
				ayuda.setAnimStyle(2);
						
				if(onclick){
					view.setOnClickListener(new View.OnClickListener(){
	
						@Override
						public void onClick(View v) {
								ayuda.show(view);
						}
					});
				}else{
						// The short delay lets the anchor view be laid out before the popup is
						// placed against it.
						new Handler().postDelayed(new Runnable(){
					      @Override
					      public void run(){
					    	  
					    	  ayuda.show(view);
					    	  
					      }}
					      , 200);
				}
					
				if(!onclick){
					Editor editor = preferencias.edit();
					editor.putInt("idAyuda"+idAyuda, idAyuda);
					editor.commit();
				}
			}
		}
		/**
		 * Obtener un identificador con un patrón único a partir de datos hardware del dispositivo
		 * @param contexto el contexto de la aplicación
		 * @return el identificador deseado en formato cadena
		 */
		public static String getDeviceId(Context contexto){
			
			// Lets this static method run before onCreate assigns preferencias, as onCreate's own
			// first call does.
			if(preferencias == null)
				preferencias = contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
			
			// After the first computation the stored id is returned unchanged, so the hardware
			// values below are read at most once per install.
			String deviceId = preferencias.getString("deviceId", null);
			
			if(deviceId == null){
			
			    TelephonyManager tm = (TelephonyManager) contexto.getSystemService(TELEPHONY_SERVICE);
			    String szImei = tm.getDeviceId();
			    // Builds "35" followed by 13 digits, each the length of a Build field modulo 10.
			    // For example, a 7-character model name contributes 7.
			    String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
			    (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
			    (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
			    (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
			    (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
			    (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
			    (Build.USER.length() % 10);
			    String m_szAndroidID = Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID);
			    WifiManager wm = (WifiManager) contexto.getSystemService(Context.WIFI_SERVICE);
			    String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
			    // The IMEI, the digits above, the Android id and the Wi‑Fi MAC are joined and
			    // hashed with MD5. The 16 digest bytes become 32 hex characters: a byte of 10 is
			    // padded to "0a", then uppercased to "0A".
			    String m_szLongID = szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC;
			    MessageDigest m = null;
				try {
					m = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			    m.update(m_szLongID.getBytes(),0,m_szLongID.length());
			    byte p_md5Data[] = m.digest();
			    String m_szUniqueID = new String();
			    for (int i=0; i<p_md5Data.length;i++) {
			        int b =  (0xFF & p_md5Data[i]);
			        if (b <= 0xF)
			            m_szUniqueID+="0";
			        m_szUniqueID+=Integer.toHexString(b);
			    }
			    deviceId = m_szUniqueID.toUpperCase();
			    
			    Editor editor = preferencias.edit();
				editor.putString("deviceId", deviceId);
				editor.commit();
			}
		
		    return deviceId;
		}
	
		/**
		 * First-launch task: marks the app state as uncalculated, fetches server data only when
		 * online, then builds the interface.
		 */
		private class IniciaBaseDatos extends AsyncTask<String, Integer, Integer> {
			        
			        protected Integer doInBackground(String... sUrl) {
			        	// Offline, the downloads and QR generation are skipped entirely; the
			        	// return value is always 1 and onPostExecute ignores it.
			        	if(isOnline(contexto)){
			        		GlobalProvider.getDominioDesdeWeb(contexto);
			        		GlobalProviderMisApps.leerUltimoEnvio(contexto);

							LocalProviderRecurso.generarCodigoQR(contexto, QR_SERVER + getDeviceId(contexto));
			        	}
			 			return 1;
			        }
			        
			        protected void onPreExecute() {
			            super.onPreExecute();
			        	Editor editor = preferencias.edit();
						editor.putInt("EstadoApp", ESTADO_SIN_CALCULO);
						editor.commit();

			        }
			        
			        /**
			         * The flag is set even when the device was offline and doInBackground skipped
			         * every download, so the first-run initialisation is never repeated. This is
			         * also where notifications for news default to on. If the user has already left
			         * the screen, the tabs are not built.
			         */
			        protected void onPostExecute(Integer numero) {
						// Runs on the UI thread, so iniciaActividad can build views from here.
						Editor editor = preferencias.edit();
						editor.putBoolean("basedatosActualizada", true);
						editor.putBoolean("notificarNovedades", true);
						editor.commit();
						
						if (!isFinishing())
							iniciaActividad();
			        }
			}
			
		
			/**
			 * Background refresh started by every iniciaActividad. It re-reads the domain, deletes
			 * every stored top-apps entry and then refreshes categories. Nothing checks
			 * connectivity first, and onPostExecute does nothing with the result.
			 */
			private class CargarDominioYCategorias extends AsyncTask<String, Integer, String> {
		        
				 protected String doInBackground(String... sUrl) {
					 	  
			        	GlobalProvider.getDominioDesdeWeb(contexto);
			        	LocalProviderTopApps.eliminarTodo(contexto);
			        	GlobalProviderCategoria.actualizarCategorias(contexto);
			        	
			            return null;
			        }
			 
			        protected void onPreExecute() {
			            super.onPreExecute();
			        }
			        
			        protected void onPostExecute(String resultado) {
			        }
			}
			
	
	/**
	 * Serves the pre-built fragments by index and supplies the tab indicator's icons and titles
	 * from the activity's ICONO and TITULO arrays.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

	    private List<Fragment> fragments;

	    /**
	     * Keeps the caller's list itself, so getCount reflects that list's current size.
	     */
	    public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
	        super(fm);
	        this.fragments = fragments;
	    }

	    @Override
	    public Fragment getItem(int position) {
	        return this.fragments.get(position);
	    }

	    @Override
	    public int getCount() {
	        return this.fragments.size();
	    }

	    // The pages refresh in setUserVisibleHint, which this support library's pager adapter never
	    // calls, so the shown page is told here.
	    private Fragment paginaVisible;

	    /**
	     * Only a change of page flips the hints. For example, swiping from page 0 to page 1 sets
	     * page 0's hint to false and page 1's to true; repeated calls for the same page do
	     * nothing.
	     */
	    @Override
	    public void setPrimaryItem(ViewGroup container, int position, Object object) {
	        super.setPrimaryItem(container, position, object);
	        if (object != paginaVisible) {
	            if (paginaVisible != null)
	                paginaVisible.setUserVisibleHint(false);
	            paginaVisible = (Fragment) object;
	            paginaVisible.setUserVisibleHint(true);
	        }
	    }
	    
		@Override
		public int getIconResId(int index) {
			// Reads the activity's ICONO array, whose entries cargarFragmentos leaves unset.
			return ICONO[index];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the six-slot array. For example, position 7 reads
			// slot 1; the four pages use slots 0 to 3, each holding a single space.
			return TITULO[position % TITULO.length];
		}
	}
}
