/*
 * Mixes two colors channel by channel: ratio weights color1 and 1 - ratio weights color2, and the
 * result is always opaque.
 */
package app.ui.spin;

import android.graphics.Color;

public class ColorUtils
{
    public static int blendColors(int color1, int color2, float ratio)
    {
        final float inverseRatio = 1f - ratio;
        // For example, ratio 0.25 with reds of 200 and 0 gives 50.
        final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);

        return Color.argb(255, Math.round(r), Math.round(g), Math.round(b));
    }
}
