/*
 * Supplies list rows for a list of ResolveInfo entries. Each row shows the activity's label in the
 * given typeface and colour, its package name and its icon, over the given background colour.
 * getCount, getItem and getItemId index straight into the list passed to the constructor, and the
 * adapter holds that same list object rather than a copy. getView reuses recycled rows through a
 * ViewHolder kept as the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityAdapter extends BaseAdapter {

    private int layout;
    /**
     * Static, so it counts the rows inflated by every instance of this adapter, not just this one;
     * it grows only on the inflate branch of getView.
     */
    private static int convertViewCounter = 0;                                          // numero de vistas creadas
    private LayoutInflater inflater = null;
    private Context context;
    private ArrayList<ResolveInfo> actividadesCompartir;
    private int colorFuente;
    private int colorFondo;
    private Typeface fuente;

    public ActivityAdapter(Context context, int layout, ArrayList<ResolveInfo> actividadesCompartir, Typeface fuente, int colorFuente, int colorFondo) {
        this.context = context;
        this.fuente = fuente;
        this.colorFuente = colorFuente;
        this.colorFondo = colorFondo;

        this.actividadesCompartir = actividadesCompartir;
        this.layout = layout;
        inflater = LayoutInflater.from(context);    // to create new view
    }

    @Override
    public int getCount() {
        return actividadesCompartir.size();
    }

    @Override
    public Object getItem(int i) {
        return actividadesCompartir.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id stays tied to an entry only while the list
        // order doesn't change.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /* create a new view of my layout and inflate it in the row */
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle. The layout must contain views with
        // the ids packageName, nombre_activity and icono_activity, or the holder fields end up
        // null and the setters below fail.
        if (convertView == null) {
            convertView = inflater.inflate(layout, null);
            convertViewCounter++;
            //new view, create a holder object and add to it the views that we want to update:
            viewHolder = new ViewHolder();
            viewHolder.packageName = (TextView) convertView.findViewById(R.id.packageName);
            viewHolder.nombre_activity = (TextView) convertView.findViewById(R.id.nombre_activity);
            viewHolder.icono_activity = (ImageView) convertView.findViewById(R.id.icono_activity);
            convertView.setTag(viewHolder);
        } else {
            //get the holder, the views are already defined
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ResolveInfo aInfo = (ResolveInfo) getItem(position);

        // Style is reapplied on every call rather than only on inflate, so recycled rows always
        // carry these settings.
        convertView.setBackgroundColor(colorFondo);

        viewHolder.packageName.setText(aInfo.activityInfo.packageName);
        viewHolder.nombre_activity.setTextColor(colorFuente);
        viewHolder.nombre_activity.setTypeface(fuente, Typeface.BOLD);
        // Size scales with the shared factor: with factorEscaladoFuente 1.5 the label is 22 × 1.5
        // = 33 dip.
        viewHolder.nombre_activity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f * FragmentControlActivity.factorEscaladoFuente);
        // Label and icon are both loaded through the PackageManager on each bind, for the activity
        // this ResolveInfo describes.
        viewHolder.nombre_activity.setText(aInfo.loadLabel(context.getPackageManager()));

        viewHolder.icono_activity.setImageDrawable(aInfo.loadIcon(context.getPackageManager()));

        return convertView;
    }

    /**
     * Caches the three child views found at inflate time so later binds skip findViewById.
     */
    static class ViewHolder {
        TextView packageName;
        TextView nombre_activity;
        ImageView icono_activity;
    }
}
