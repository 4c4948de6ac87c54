package ui;

import android.graphics.Bitmap;

/**
 * A screen whose background image is scaled to the display.
 */
public interface BackgroundScalable {
    void applyBackground();

    Bitmap scaleBackground(Bitmap bitmap, int screenHeight, int screenWidth);
}
