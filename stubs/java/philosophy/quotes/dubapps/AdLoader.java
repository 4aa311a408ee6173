package philosophy.quotes.dubapps;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's SDK, which can't be had here. It shows no ad: banners leave their
 * container empty, and an interstitial request runs its DelayedStart at once, as after a closed ad.
 */
public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void loadInterstitial(Activity activity, DelayedStart afterAd) {
        afterAd.run();
    }

    public static void resume() {
    }

    public static void onStop(Context context) {
    }
}
