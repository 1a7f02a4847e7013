/*
 * Shows scope strings as rows, styling each row's text view with the default typeface, the given
 * colour and a scaled size. Position 0 is prefixed with the city label, position 1 with the
 * country label, position 2 shows its value as is, and any later position gets empty text. A
 * second id view, when present, always gets the raw value.
 */
package com.cyrovia.finderapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AmbitoAdapter extends ArrayAdapter {

    private Context contexto;

    private List<String> listaAmbitos;

    private int layoutResourceId;

    private int colorFuente;
    private int colorFondo;
    private Typeface fuente;

    public AmbitoAdapter(Context contexto, int layoutResourceId, List<String> listaAmbitos, Typeface fuente, int colorFuente, int colorFondo) {
        super(contexto, layoutResourceId, listaAmbitos);

        this.contexto = contexto;
        this.listaAmbitos = listaAmbitos;
        this.fuente = fuente;
        this.colorFuente = colorFuente;
        this.colorFondo = colorFondo;
        this.layoutResourceId = layoutResourceId;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;


        if (row == null) {

            // The context is cast to Activity for its inflater, so this adapter must be built with
            // an Activity context or the first inflate throws ClassCastException.
            LayoutInflater inflater = ((Activity) contexto).getLayoutInflater();
            // Inflating against parent with attachToRoot false keeps the row's layout parameters
            // without adding it to the list yet.
            row = inflater.inflate(layoutResourceId, parent, false);


        }

        final String ambito = listaAmbitos.get(position);

        TextView textView = (TextView) row.findViewById(R.id.opcion);

        if (textView != null) {

            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            textView.setTextColor(colorFuente);

            // With factorEscaladoFuente 1.0 this is 20 dip; it is set again on every bind.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f * FragmentControlActivity.factorEscaladoFuente);

            String ambitoMostrar = "";
            // For a list whose first entry is X, row 0 reads the city label, a colon and X;
            // positions past 2 leave ambitoMostrar empty.
            if (position == 0) {
                ambitoMostrar = contexto.getText(R.string.ciudad) + ": " + ambito;
            }
            if (position == 1) {
                ambitoMostrar = contexto.getText(R.string.pais) + ": " + ambito;
            }
            if (position == 2) {
                ambitoMostrar = ambito;
            }

            textView.setText(ambitoMostrar);
        }

        // The id view holds the unprefixed value, so code reading the row gets the stored scope
        // rather than the display text.
        TextView idTextView = (TextView) row.findViewById(R.id.id_opcion);
        if (idTextView != null) {
            idTextView.setText(ambito);
        }

        return row;
    }

}
