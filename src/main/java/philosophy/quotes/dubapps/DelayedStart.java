package philosophy.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen once an interstitial ad is done with: AdLoader runs it after the ad is closed,
 * or at once when there is none.
 */
public class DelayedStart implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public DelayedStart(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.intent);
    }
}
