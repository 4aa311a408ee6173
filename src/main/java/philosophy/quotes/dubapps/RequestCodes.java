package philosophy.quotes.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so that intents for different tracks
 * are not merged into one.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
