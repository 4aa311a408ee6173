package philosophy.quotes.dubapps;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Helpers that read colours and sizes from the theme and the display.
 */
public class ThemeUtils {

    /**
     * True when the display's reference width is known.
     */
    public static boolean hasReferenceWidth(Context context) {
        return getReferenceWidth(context) > 0;
    }

    /**
     * The width in pixels that the screens' layouts are designed for: the shorter side of the
     * display, so that the same value holds in both orientations.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
