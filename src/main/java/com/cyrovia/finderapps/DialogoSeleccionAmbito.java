/*
 * Shows a floating, cancelable list of scopes to pick from: the saved city, then the saved country
 * (each only if stored and not just spaces), then a fixed global entry, always last. Font and
 * colors come from the constructor or default to the system font, dark gray text and a white
 * background. A caller registers a listener with setDialogResult before the user taps. The tap
 * reports the 1-based row and its text, then the dialog closes.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogoSeleccionAmbito extends Dialog {
	
	@SuppressWarnings("unused")
	public interface OnMyDialogResult {
        void finish(int opcion, String ambito);
    }
	
	private OnMyDialogResult mDialogResult; 

	private ListView listaAmbitoView = null;
	private AmbitoAdapter adapter;
	
	private Context contexto;
	private Typeface fuente;
	private int colorFuente;
	private int colorFondo;
	
	public DialogoSeleccionAmbito(Context context) {
		super(context,R.style.estilo_dialogo_flotante);
		contexto = context;
		fuente = Typeface.DEFAULT;
		colorFuente = Color.DKGRAY;
		colorFondo = Color.WHITE;
	}
	
	public DialogoSeleccionAmbito(Context context,Typeface font,int colorFuente,int colorFondo) {
		super(context,R.style.estilo_dialogo_flotante);
		contexto = context;
		fuente = font;
		this.colorFuente = colorFuente;
		this.colorFondo = colorFondo;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogo_seleccion);
		
		setCancelable(true);
		this.setCanceledOnTouchOutside(true); 

		LinearLayout fondoView = (LinearLayout) findViewById(R.id.fondo);
		fondoView.setBackgroundColor(colorFondo);
		
		// Rows are read from shared preferences once, when the dialog first builds its view, so
		// changes saved afterwards only show in a newly created dialog.
		ArrayList<String> listaApartados = new ArrayList<String>(); 
		SharedPreferences preferencias = contexto.getSharedPreferences("Preferenciasmisappsfavoritas", Context.MODE_PRIVATE);
		String ciudad = preferencias.getString("ciudad", null);
		if (ciudad!=null && !ciudad.replace(" ","").equalsIgnoreCase("")) {
			listaApartados.add(ciudad);
		}
		String pais = preferencias.getString("pais", null);
		if (pais!=null && !pais.replace(" ","").equalsIgnoreCase("")) {
			listaApartados.add(pais);
		}
		listaApartados.add(contexto.getText(R.string.global).toString());
		listaAmbitoView = (ListView) findViewById(R.id.lista);
		listaAmbitoView.setBackgroundColor(colorFondo);
		adapter = new AmbitoAdapter(contexto,R.layout.opcion_entry,listaApartados,fuente,colorFuente,colorFondo);
		listaAmbitoView.setAdapter(adapter);
		listaAmbitoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView ambitoView = (TextView) view.findViewById(R.id.id_opcion);
				if (ambitoView != null && mDialogResult != null) {
						String ambito = ambitoView.getText().toString();
						// The number is the row position plus one, so it depends on which rows
						// exist: with city and country saved, global is 3; with only the country
						// saved, the country is 1 and global is 2.
						mDialogResult.finish(position + 1, ambito);
				}
				// The dialog closes even when no listener is set, so a tap without one just
				// dismisses it.
				dismiss();
			}
		}); 
	}
	
	public void setDialogResult(OnMyDialogResult dialogResult){
		mDialogResult = dialogResult;
	}
}
