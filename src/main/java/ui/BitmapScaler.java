/*
 * Stretches a bitmap to exactly the given width and height with filtering, without keeping its
 * aspect ratio.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Scales a background bitmap to the screen.
 */
public final class BitmapScaler {
    private BitmapScaler() {}

    public static Bitmap scale(Context context, Bitmap bitmap, int height, int width) {
        // A null bitmap, or a height or width of 0 or below, returns the input unchanged.
        if (bitmap == null || height <= 0 || width <= 0) {
            return bitmap;
        }
        // createScaledBitmap takes width before height, the reverse order of this method's
        // parameters.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
