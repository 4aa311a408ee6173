package philosophy.quotes.dubapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second from start() until stop(); the screens use it to
 * make the current time blink while playback is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
