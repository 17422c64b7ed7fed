/*
 * Tints a drawable with one solid color.
 */
package com.velradex.video.editor.maker.all;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableTintHelper {

    /** Tints drawable in place with color (ARGB). */
    public static void tint(Drawable drawable, int color) {
        // SRC_IN keeps the drawable's alpha and replaces its colors, so only its visible parts
        // take the color.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
