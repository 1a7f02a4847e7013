/*
 * Builds a top-to-bottom linear rounded-rectangle gradient with a border, plus chainable setters
 * for opacity and stroke.
 */
package com.cyrovia.finderapps;

import android.graphics.drawable.GradientDrawable;

public class Gradiente extends GradientDrawable {
	Gradiente(int[] colors, int cornerRadius, int stroke, int colorStroke) {
		super(Orientation.TOP_BOTTOM, colors);

		try {
			this.setShape(RECTANGLE);
			setGradientType(GradientDrawable.LINEAR_GRADIENT);
			setCornerRadius(cornerRadius);
			setStroke(stroke, colorStroke);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Gradiente SetTransparency(int transparencyPercent) {
		// Maps a transparency percentage to alpha with integer math: 40 gives 255 - 102 = 153, 0
		// stays opaque and 100 gives 0.
		this.setAlpha(255 - (transparencyPercent * 255 / 100));
		return this;
	}

	public Gradiente SetStroke(int ancho, int color) {
		this.setStroke(ancho, color);
		return this;
	}
}
