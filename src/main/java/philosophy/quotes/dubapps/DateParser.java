package philosophy.quotes.dubapps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds (RFC 822, as RSS writes them, and ISO 8601, as Atom does) and writes
 * the current time as ISO 8601 text in UTC, which sorts as text in time order.
 */
public class DateParser {
    private static final String NOW_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] FORMATS = {
            NOW_FORMAT,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    /**
     * The date the text gives, or null when it is empty or in none of the known forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            if (format.endsWith("'Z'")) {
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try {
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    public static String formatNow() {
        SimpleDateFormat formatter = new SimpleDateFormat(NOW_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }
}
