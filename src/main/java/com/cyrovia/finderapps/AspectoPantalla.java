/*
 * Holds the colour and typeface choices for screens and builds the rounded, stroked gradient
 * drawables used as button backgrounds. A new AspectoPantalla carries fixed defaults in public
 * fields that callers read or overwrite. The static getShape overloads funnel into the
 * five-argument version, which blends its two colours through getColor and ave to get the bottom
 * stop. setLinkTexto styles a TextView as a clickable link, underlined if asked.
 */
package com.cyrovia.finderapps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class AspectoPantalla {

    public int apartado_color_fondo;

    public int apartado_fuente_titulo;

    public int apartado_fondo_titulo;

    public int apartado_color_fuente;

    public int apartado_fondo_boton;

    public int apartado_fuente_boton;

    public int apartado_fuente_novedad;

    public Typeface apartado_fuente;

    public int apartado_fondo_principal;


    public AspectoPantalla() {
        apartado_color_fondo = Color.parseColor("#D5EAFF");
        apartado_fuente_titulo = Color.WHITE;
        apartado_fondo_titulo = Color.parseColor("#0086FF");
        apartado_color_fuente = Color.WHITE;
        apartado_fuente = Typeface.DEFAULT;
        apartado_fondo_boton = Color.WHITE;
        apartado_fuente_boton = Color.BLACK;
        apartado_fuente_novedad = Color.parseColor("#030052");

        apartado_fondo_principal = Color.parseColor("#5FB5FF");
    }

    /**
     * Vertical gradient: the top two stops are color1, and the bottom stop is halfway
     * from color1 to color2.
     */
    public static Drawable getShape(int color1, int color2, float corner, int stroke, int colorStroke) {

        // Passing color2 as both the second and third colour with p 0.25 lands in getColor's first
        // half, where p doubles to 0.5.
        int color3 = getColor(color1, color2, color2, 0.25f);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int []{color1, color1, color3});
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);


        // Eight values are needed because GradientDrawable takes an x and a y radius for each of
        // the four corners; all are equal here.
        gradientDrawable.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
        gradientDrawable.setStroke(stroke, colorStroke);
        return gradientDrawable;
    }

    /**
     * One-colour form: blends toward white, with corner radius 7, a 1 px stroke and a fixed stroke
     * colour.
     */
    public static Drawable getShape(int color) {
        return AspectoPantalla.getShape(color, Color.parseColor("#FFFFFF"), 7.0f, 1, Color.parseColor("#B6B6B6"));
    }

    public static Drawable getShapeBotonActivo() {
        return AspectoPantalla.getShape(Color.parseColor("#FFFFFF"));

    }

    public static Drawable getShapeBotonDestacado() {

        // Both colours are the same, so the gradient is flat; the 6 px stroke in its own colour is
        // what sets this shape apart from getShapeBotonActivo.
        return AspectoPantalla.getShape(Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), 7.0f, 6, Color.parseColor("#D61717"));
    }

    public static Drawable getShapeBotonInactivo() {
        return AspectoPantalla.getShape(Color.parseColor("#D0D0D0"));
    }

    /**
     * Linear interpolation of one 0–255 channel, rounded: ave(0, 255, 0.5) = Math.round(127.5) =
     * 128.
     */
    private static int ave(int src, int dst, float p) {
        return Math.round(src + p * (dst - src));
    }

    /**
     * Maps p in 0..1 onto a two-segment ramp. Up to 0.5 it blends FIRST to SECOND with p doubled;
     * above 0.5 it blends SECOND to THIRD with p rescaled as (p - 0.5) × 2. For p 0.75 the second
     * branch uses 0.5, the midpoint of SECOND and THIRD. A p outside 0..1 is not clamped.
     */
    public static int getColor(int FIRST_COLOR, int SECOND_COLOR, int THIRD_COLOR, float p) {
        if (p <= 0.5f) {
            p *= 2;
            return Color.argb(ave(Color.alpha(FIRST_COLOR), Color.alpha(SECOND_COLOR), p),
                    ave(Color.red(FIRST_COLOR), Color.red(SECOND_COLOR), p),
                    ave(Color.green(FIRST_COLOR), Color.green(SECOND_COLOR), p),
                    ave(Color.blue(FIRST_COLOR), Color.blue(SECOND_COLOR), p));
        } else {
            p = (p - 0.5f) * 2;
            return Color.argb(ave(Color.alpha(SECOND_COLOR), Color.alpha(THIRD_COLOR), p),
                    ave(Color.red(SECOND_COLOR), Color.red(THIRD_COLOR), p),
                    ave(Color.green(SECOND_COLOR), Color.green(THIRD_COLOR), p),
                    ave(Color.blue(SECOND_COLOR), Color.blue(THIRD_COLOR), p));

        }
    }


    /**
     * Makes the view clickable and colours it with R.color.azul_claro but sets no click action.
     * When subrayado is true the underline spans the full text. Returns the same TextView so calls
     * can be chained.
     */
    public static TextView setLinkTexto(Context contexto, TextView t, String texto, boolean subrayado) {
        t.setClickable(true);
        t.setTextColor(contexto.getResources().getColor(R.color.azul_claro));
        if (subrayado) {
            SpannableString content = new SpannableString(texto);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            t.setText(content);
        } else {
            t.setText(texto);
        }
        return t;
    }
}
