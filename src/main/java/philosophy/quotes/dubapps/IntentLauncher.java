package philosophy.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens. ActivityNotFoundException reaches the caller.
 */
public class IntentLauncher {

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
