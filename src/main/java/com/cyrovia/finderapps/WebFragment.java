/*
 * Shows a fixed web page inside a WebView, or a no-connection message when the device is offline.
 * onCreateView inflates the layout, stores the activity in the static contexto and configures the
 * WebView. onViewCreated runs after it, reads those fields, picks the ViewFlipper child and only
 * then loads the page. finish closes the hosting activity.
 */
package com.cyrovia.finderapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Fragment que muestra la página web del desarrollador.
 */
public class WebFragment extends Fragment{

	/**
	 * These are child indexes of the ViewFlipper in pantalla_webview: 0 for the WebView and 1 for
	 * the error text.
	 */
	private final static int PAGINA_WEB = 0;
	private static final int TEXTO_ERROR = 1;
	private WebView web;
	private ProgressDialog dialogoEspera;
	private String url;
	static Context contexto;
	private FragmentActivity fa;
	private LinearLayout ll;
	private SharedPreferences preferencias = null;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		fa = getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.pantalla_webview, container, false);
		
		url = "http://developer.example/";
		contexto = fa;
		
		web = (WebView)ll.findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);

		// Links followed from the page are loaded in this same WebView rather than being handed to
		// another app.
		web.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		
    	
		return ll;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    // Uses ll from onCreateView rather than the view argument; both refer to the same inflated
	    // layout, since onCreateView returned ll.
	    ViewFlipper flipperWebView = (ViewFlipper)ll.findViewById(R.id.flipperWebView);
	    
    	//Comprobar que hay conexion a internet
		if (!FragmentControlActivity.isOnline(contexto))
		{	
			
			//Avanzamos el flipper para que muestre el mensaje
	    	flipperWebView.setDisplayedChild(TEXTO_ERROR);
	    	
	    	TextView tSinConexion = (TextView)ll.findViewById(R.id.sinConexion);
	    	tSinConexion.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    	tSinConexion.setTextColor(fa.getResources().getColor(R.color.negro));
		}
		else
		{
			//Avanzamos el flipper para que muestre la web
	    	flipperWebView.setDisplayedChild(PAGINA_WEB);
			// The page is loaded only on the online branch, so an offline start never issues a
			// request.
			web.loadUrl(url);
		}
		
	}
	
	
	public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cierra la actividad que contiene el fragment
     */	
	public void finish() {
		fa.finish();
	}
    
}
