package colors;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Colour filters for drawables (also named app.util.ColorFilters by a caller).
 */
public final class ColorFilters {
    private ColorFilters() {
    }

    public static ColorFilter create(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
