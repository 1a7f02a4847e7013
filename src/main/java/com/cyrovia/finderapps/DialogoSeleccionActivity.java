/*
 * Offers a list of apps that can share plain text and reports the one the user picks. onCreate
 * runs when the dialog is first shown. It asks the package manager for activities handling
 * ACTION_SEND with text/plain, keeps those whose package name matches a short list of substrings,
 * and feeds them to an ActivityAdapter. Tapping a row reads the package name from the row, logs an
 * analytics event through the activity's application tracker, passes the name to compartir on the
 * listener, and closes the dialog.
 */
package com.cyrovia.finderapps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class DialogoSeleccionActivity extends Dialog {
	private Typeface fuente;
	private OnMyDialogResult mDialogResult;
	private ListView listaActivityView = null;
	private ActivityAdapter adapter;	
	private int colorFuente;
	private int colorTitulo;
	private int colorFondo;
	private String compartir;
	private Context contexto;
	private FragmentControlActivity fa;
	
	/**
	 * Constructor que crea el diálogo.
	 * 
	 * @param context
	 *            El contexto en el que se muestra el diálogo
	 */
	public DialogoSeleccionActivity(Context context) {
		super(context);
		this.contexto = context;
	}
	/**
	 * Constructor que crea el diálogo de selección de la aplicación con la
	 * que compartir.
	 * 
	 * @param context
	 *            El contexto en el que se muestra el diálogo
	 * @param f
	 *            Típografía del cuadro de diálogo
	 */
	public DialogoSeleccionActivity(Context context,
			FragmentControlActivity fa, Typeface f, String compartir) {
		// The full constructor supplies the typeface, colours and activity that onCreate and the
		// tap handler use; the one-argument constructor only stores the context.
		super(context, R.style.estilo_dialogo_flotante);
		this.contexto = context;
		this.fuente = f;
		// Objeto que contiene las diferentes opciones de aspecto de las
		// pantallas
		AspectoPantalla aspecto = new AspectoPantalla();
		contexto = context;
		colorFuente = aspecto.apartado_color_fuente;
		colorTitulo = aspecto.apartado_fondo_titulo;
		colorFondo = aspecto.apartado_color_fondo;
		this.compartir = compartir;
		this.fa = fa;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogo_seleccion_activity);
		// Unlike the other dialogs, back and outside touches close this one, with no callback.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		// Solo se ofrecen las aplicaciones de mensajería, correo y redes
		// sociales capaces de compartir texto
		ArrayList<ResolveInfo> actividadesCompartir = new ArrayList<ResolveInfo>();
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
				
		List<ResolveInfo> resInfo = contexto.getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				// These are substring tests on the package name, so any package containing, for
				// example, mail anywhere in its name is kept. Activities from one package appear
				// once per matching activity.
				if (packageName.contains("android.mms")
						|| packageName.contains("android.gm")
						|| packageName.contains("mail")
						|| packageName.contains("facebook")
						|| packageName.contains("whatsapp")
						|| packageName.contains("twitter"))
					actividadesCompartir.add(resolveInfo);
			}
		}

		LinearLayout fondo = (LinearLayout) findViewById(R.id.fondo);
		fondo.setBackgroundDrawable(AspectoPantalla.getShape(
				colorTitulo, Color.LTGRAY, 0, 0, 0));

		TextView titulo = (TextView) findViewById(R.id.titulo_seleccion_activity);
		titulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22
				* FragmentControlActivity.factorEscaladoFuente);
		titulo.setTypeface(fuente, Typeface.BOLD);
		titulo.setTextColor(colorFuente);

		listaActivityView = (ListView) findViewById(R.id.lista_actividades);
		// Rows get the transparent colour resource as their background.
		adapter = new ActivityAdapter(contexto,
				R.layout.activity_entry, actividadesCompartir,
				fuente, colorFuente, contexto.getResources().getColor(
						R.color.transparent));
		listaActivityView.setAdapter(adapter);

		listaActivityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row,
					int position, long id) {
				// packageName
				TextView etiquetaPaquete = (TextView) row.findViewById(R.id.packageName);
				// Without a packageName view in the row or a registered listener, the tap skips
				// logging and the callback but still closes the dialog.
				if (etiquetaPaquete != null && mDialogResult != null) {
					String packageName = etiquetaPaquete.getText().toString();
					
					// Events go under Mis Apps, or under topApps when the chosen package is this
					// app's own package name.
					String categoria = "Mis Apps";
					if (packageName.equalsIgnoreCase(contexto.getApplicationContext()
									.getPackageName())) {
						categoria = "topApps";
					}
					Tracker t = ((MiAplicacion) fa
							.getApplication()).getTracker();
					// A null tracker skips only the analytics event; the callback still runs.
					if (t != null && packageName != null) {
						t.send(new HitBuilders.EventBuilder().setCategory(categoria)
								.setAction("Compartir").setLabel(packageName).build());
					}
					mDialogResult.compartir(packageName);
				}
				DialogoSeleccionActivity.this.dismiss();
			}
		});

	}

	public interface OnMyDialogResult {
		void compartir(String packageName);
	}

	public void setDialogResult(OnMyDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}
}
