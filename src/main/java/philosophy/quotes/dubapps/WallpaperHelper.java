package philosophy.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * How a gallery picture becomes the wallpaper. The picture is offered to the apps that take
 * ACTION_ATTACH_DATA ("Set picture as"); when none does, the gallery sets it itself, as no
 * fallback screen is offered.
 */
public class WallpaperHelper {

    /**
     * True when the "Set picture as" chooser is preferred to setting the wallpaper directly.
     */
    public static boolean isChooserPreferred() {
        return true;
    }

    /**
     * True when a fallback screen is shown when no app takes the picture.
     */
    public static boolean hasFallback() {
        return false;
    }

    /**
     * Shows the fallback: the device's own wallpaper picker.
     */
    public static void showFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
