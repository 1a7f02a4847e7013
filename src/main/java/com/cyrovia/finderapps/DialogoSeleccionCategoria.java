/*
 * Shows a floating, cancelable list of categories read from the local category provider, sorted by
 * name, topped by an extra row for all categories. Font and colors come from the constructor or
 * default to the system font, dark gray text and a white background. The cursor opened in onCreate
 * is handed to the adapter and released in onStop. On a tap, the listener set through
 * setDialogResult receives the row's id text and label, and the dialog closes.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class DialogoSeleccionCategoria extends Dialog {
	
	@SuppressWarnings("unused")
	public interface OnMyDialogResult {
        void finish(String idCategoria,String opcion);
    }
	
	private OnMyDialogResult mDialogResult; 

	private ListView listaCategoriasView = null;
	private CategoriaAdapter adapter;
	
	private Context contexto;
	private Typeface fuente;
	private int colorFuente;
	private int colorFondo;
	
	public DialogoSeleccionCategoria(Context context) {
		super(context,R.style.estilo_dialogo_flotante);
		contexto = context;
		fuente = Typeface.DEFAULT;
		colorFuente = Color.DKGRAY;
		colorFondo = Color.WHITE;
	}
	
	public DialogoSeleccionCategoria(Context context,Typeface font,int colorFuente,int colorFondo) {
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
		
		ContentResolver cr = contexto.getContentResolver();  
		// The query runs on the UI thread when the dialog builds its view, ordered by the
		// CATEGORIA column.
		Cursor cursor = cr.query(LocalProviderCategoria.CONTENT_URI, LocalProviderCategoria.PROJECTION_CATEGORIA, null, null, "CATEGORIA");
		
		LinearLayout fondoView = (LinearLayout) findViewById(R.id.fondo);
		fondoView.setBackgroundColor(colorFondo);
		
		final List<String> categoriaIngles = Arrays.asList(contexto.getResources().getStringArray(R.array.categoria_ingles));
	    final List<String> categoria = Arrays.asList(contexto.getResources().getStringArray(R.array.categoria));
		listaCategoriasView = (ListView) findViewById(R.id.lista);
		listaCategoriasView.setBackgroundColor(colorFondo);
		adapter = new CategoriaAdapter(contexto,R.layout.opcion_entry,cursor,new String[] { "CATEGORIA" }, new int[] { R.id.opcion }, categoriaIngles, categoria,fuente,colorFuente,colorFondo);
		// cabecera para la opcion de todas las categorias
		final View todasLasCategorias = getLayoutInflater().inflate(R.layout.opcion_entry,null);
		TextView idCat = (TextView) todasLasCategorias.findViewById(R.id.id_opcion);
		// The header row carries the id -1, which the click handler passes on like any real id, so
		// the listener gets "-1" for the all-categories choice.
		idCat.setText("-1");
		TextView categ = (TextView) todasLasCategorias.findViewById(R.id.opcion);
		// Size is 20 dip times FragmentControlActivity.factorEscaladoFuente; color and font follow
		// the dialog's own settings.
		categ.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20*FragmentControlActivity.factorEscaladoFuente);
		categ.setTextColor(colorFuente);
		categ.setTypeface(fuente);
		categ.setText(contexto.getText(R.string.etiquetaTodasLasCategorias));
		// The header is added before setAdapter, an order older Android versions require. It takes
		// position 0, which is why the click handler reads the row's views instead of relying on
		// the position.
		listaCategoriasView.addHeaderView(todasLasCategorias);
		listaCategoriasView.setAdapter(adapter);
		listaCategoriasView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView idCategoriaView = (TextView) view.findViewById(R.id.id_opcion);
				TextView categoriaView = (TextView) view.findViewById(R.id.opcion);
				if (idCategoriaView != null && categoriaView != null && mDialogResult != null) {
						String idCategoria = idCategoriaView.getText().toString();
				        String categoria = categoriaView.getText().toString();
						mDialogResult.finish(idCategoria, categoria);
				}
				dismiss();
			}
		}); 
	}
	
	// Cada consulta crea un diálogo nuevo, así que al cerrarse se cierra el cursor de su lista
	@Override
	protected void onStop() {
		super.onStop();
		adapter.changeCursor(null);
	}
	
	public void setDialogResult(OnMyDialogResult dialogResult){
	  mDialogResult = dialogResult;
	}
}
