/*
 * Fills each category row from a cursor. The raw CATEGORIA value goes into one text view, and a
 * display label for it goes into another. The label comes from two lists passed to the
 * constructor, which bindView reads together by index.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adaptador para generar la entrada del listview de las categorias.
 */
public class CategoriaAdapter extends SimpleCursorAdapter {
    private Context context;
    private Typeface fuente;
    private int colorFuente;
    private int colorFondo;

    /**
     * Parallel to categoria: the label shown for the value at index i here is categoria.get(i), so
     * categoria needs at least as many entries.
     */
    private List<String> categoriaIngles;
    private List<String> categoria;

    public CategoriaAdapter(Context context, int layout, Cursor cursor,
            String[] desde, int[] hasta, List<String> categoriaIngles,
            List<String> categoria, Typeface fuente, int colorFuente, int colorFondo) {
        super(context, layout, cursor, desde, hasta);
        this.context = context;
        this.fuente = fuente;
        this.colorFuente = colorFuente;
        this.colorFondo = colorFondo;
        this.categoriaIngles = categoriaIngles;
        this.categoria = categoria;
    }

    /**
     * La entrada para un item de la lista
     */
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        // id_opcion
        TextView idCategoria = (TextView) row.findViewById(R.id.id_opcion);
        if (idCategoria != null) {
            String categ = cursor.getString(cursor.getColumnIndex("CATEGORIA"));
            idCategoria.setText(categ);
            // indexOf returns -1 when the value is absent, and the raw value is then shown. For
            // example, with categoriaIngles [GAMES, TOOLS] and categoria [Juegos, Herramientas],
            // TOOLS gives 1 and shows Herramientas.
            int iCategoria = categoriaIngles.indexOf(categ);
            //opcion
            TextView categoriaView = (TextView) row.findViewById(R.id.opcion);
            if (categoriaView != null) {
                // Base size of 20 dip, multiplied by the app-wide font scale factor.
                categoriaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20
						* FragmentControlActivity.factorEscaladoFuente);
                categoriaView.setTextColor(colorFuente);
                categoriaView.setTypeface(fuente);
                if (iCategoria >= 0)
                    categoriaView.setText(categoria.get(iCategoria));
                else
                    categoriaView.setText(categ);
            }
        }
    }
}
