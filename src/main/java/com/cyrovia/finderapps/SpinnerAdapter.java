/*
 * Binds each cursor row to a spinner item: the column named by the nombre string fills the visible
 * label, and the column named by the id string goes into a hidden text view. Both column names are
 * fixed at construction, and bindView looks up their indexes on every row.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SpinnerAdapter extends SimpleCursorAdapter {

	private final Context context;
	private Cursor cursor;
	private String nombre;
	private String id;

	public SpinnerAdapter(
			Context context, 
			int layout, 
			Cursor c, 
			String[] from, 
			int[] to, 
			String nombre,
			String id) {
		super(context, layout, c, from, to);

		this.context = context; 
		this.cursor = c;
		this.nombre = nombre;
		this.id = id;

	}

	@Override
	public void bindView(View view, Context contexto, Cursor cursor) { 

		// Obtenemos el nombre del Spinner.
		TextView nombre = (TextView) view.findViewById(R.id.spinner_nombre); 
		if (nombre != null) {
			int index = cursor.getColumnIndex(this.nombre);
			nombre.setText(cursor.getString(index));
			nombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			nombre.setTypeface(Typeface.SANS_SERIF);
			nombre.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		}

		// The id is read as an integer and written as text, so a stored 7 becomes "7". GONE hides
		// the view and frees its layout space, but its text can still be read back from the item
		// view.
		TextView id=(TextView)view.findViewById(R.id.spinner_id);
		if (id!= null){
			int index = cursor.getColumnIndex(this.id);

			id.setText(Integer.toString(cursor.getInt(index)));
			id.setVisibility(View.GONE);
		}
	} 
}
