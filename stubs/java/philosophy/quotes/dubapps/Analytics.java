package philosophy.quotes.dubapps;

import android.app.Activity;
import android.content.Context;

/**
 * STAND-IN for the analytics service, which can't be had here. It sends nothing and drops every
 * event and screen view.
 */
public class Analytics {

    public static void init(Context context) {
    }

    public static void trackScreen(Activity activity, String screen) {
    }

    public static void trackEvent(String category, String action, String label) {
    }

    public static void stopTracking(Context context) {
    }
}
