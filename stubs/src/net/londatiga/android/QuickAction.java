/*
 * Sustituto (stand-in) de net.londatiga.android.QuickAction, librería externa que ningún
 * repositorio sirve. Escrito a partir de las llamadas de la app: una PopupWindow anclada a una
 * vista cuyo contenido (getContentView) es un LinearLayout con una vista por elemento, en el
 * orden en que se añadieron. Al pulsar un elemento se avisa al listener con su posición y su
 * id y se cierra la ventana.
 */
package net.londatiga.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context contexto;
	private final LinearLayout contenido;
	private final PopupWindow ventana;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	// se guarda pero no se aplica: la ventana se muestra sin animación
	private int estiloAnimacion;

	public QuickAction(Context contexto) {
		this(contexto, LinearLayout.HORIZONTAL);
	}

	QuickAction(Context contexto, int orientacion) {
		this.contexto = contexto;
		contenido = new LinearLayout(contexto);
		contenido.setOrientation(orientacion);
		ventana = new PopupWindow(contenido, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// con fondo la ventana se cierra al tocar fuera de ella
		ventana.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 250, 220)));
		ventana.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		final int posicion = items.size();
		final int idAccion = item.idAccion;
		items.add(item);

		TextView vista = new TextView(contexto);
		vista.setText(item.titulo);
		vista.setTextColor(Color.DKGRAY);
		vista.setGravity(Gravity.CENTER);
		vista.setCompoundDrawablesWithIntrinsicBounds(null, item.icono, null, null);
		int margen = (int) (8 * contexto.getResources().getDisplayMetrics().density);
		vista.setPadding(margen, margen, margen, margen);
		vista.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(QuickAction.this, posicion, idAccion);
				// Closes on every click; the library's QuickAction keeps the popup open for sticky
				// items.
				ventana.dismiss();
			}
		});
		contenido.addView(vista);
	}

	public ActionItem getActionItem(int posicion) {
		return items.get(posicion);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setAnimStyle(int estiloAnimacion) {
		this.estiloAnimacion = estiloAnimacion;
	}

	public void show(View ancla) {
		// Always opens below the anchor with no arrow; the library's QuickAction opens above or
		// below depending on room.
		ventana.showAsDropDown(ancla);
	}
}
