/*
 * Builds ARGB color ints from color strings parsed by Color.parseColor. The alpha comes from a 0–1
 * fraction, from an explicit 0–255 value, or from an existing color.
 */
package com.elvifen.library.utils;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String colorStr, double interpolator) {
        // The fraction is clamped to 0..1 before scaling, so 1.5 gives 255 and 0.5 gives (int)
        // 127.5 = 127.
        int alpha = (int) (255 * Math.max(Math.min(interpolator, 1.0), 0.0));
        return ColorUtils.parseColor(colorStr, alpha);
    }

    public static int parseColor(String colorStr, int alpha) {
        int opaque_color = Color.parseColor(colorStr);
        return Color.argb(alpha,
                Color.red(opaque_color),
                Color.green(opaque_color),
                Color.blue(opaque_color));
    }

    /**
     * Keeps only the alpha of existingColor; its RGB is replaced by the parsed string.
     */
    public static int setColor(int existingColor, String colorStr) {
        return ColorUtils.parseColor(colorStr, Color.alpha(existingColor));
    }

    public static int setAlpha(int existingColor, double alpha) {
        int new_alpha = (int) (255 * Math.max(Math.min(alpha, 1.0), 0.0));

        return Color.argb(new_alpha,
                Color.red(existingColor),
                Color.green(existingColor),
                Color.blue(existingColor));
    }
}
