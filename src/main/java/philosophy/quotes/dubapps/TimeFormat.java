package philosophy.quotes.dubapps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
public class TimeFormat {

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /**
     * The length of an episode given in seconds, as formatTime writes it.
     */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Fills a pattern with two sizes, the bytes received so far and the total.
     */
    public static String formatProgress(Context context, long receivedBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, receivedBytes), Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Fills a pattern with the size received so far.
     */
    public static String formatBytes(Context context, long receivedBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, receivedBytes));
    }

    /**
     * Kilobytes, so that a progress bar's int holds the size of any download.
     */
    public static int toKb(long bytes) {
        return (int) (bytes / 1024);
    }
}
