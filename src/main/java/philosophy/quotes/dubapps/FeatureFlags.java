package philosophy.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Switches of features that depend on the device and ways out of the app.
 */
public class FeatureFlags {

    /**
     * True when the device allows no wallpaper to be set.
     */
    public static boolean isWallpaperDisabled() {
        return false;
    }

    /**
     * Opens the URL in the device's browser. ActivityNotFoundException reaches the caller when
     * there is none.
     */
    public static void openInBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
