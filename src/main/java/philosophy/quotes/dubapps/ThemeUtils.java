package philosophy.quotes.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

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

    /**
     * The resource id that the theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The colour of a toolbar style: the background colour it sets, or black when it sets none.
     */
    public static int getThemeColor(Context context, int styleRes) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.colorBackground});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /**
     * The text colour that reads on a toolbar of the given colour: light on a dark bar, dark on a
     * light one, slightly transparent as the controls are drawn.
     */
    public static int toTextColor(int value) {
        double luminance = 0.299 * Color.red(value) + 0.587 * Color.green(value) + 0.114 * Color.blue(value);
        return luminance < 128 ? 0xdfffffff : 0xdf000000;
    }

    /**
     * The colour the theme attribute gives, or 0 when the theme does not set it.
     */
    public static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The colour halfway between the two, channel by channel.
     */
    public static int blend(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2, (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2, (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
