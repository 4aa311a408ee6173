package philosophy.quotes.dubapps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches a file over HTTP for FileDownloader: opens the connection, tells whether its content
 * type is refused, and copies the body into a file while reporting progress.
 */
public class FileFetcher {

    public interface ProgressCallback {

        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * Called after each buffer written, with the bytes so far; true stops the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Opens a GET request with the given Accept header and any further request headers. An HTTP
     * error status is thrown with its status line, before any body is read.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        int code = conn.getResponseCode();
        if (code >= 400) {
            String message = "HTTP " + code + " " + conn.getResponseMessage();
            conn.disconnect();
            throw new FileNotFoundException(message);
        }
        return conn;
    }

    /**
     * True when the response's media type, without its parameters, is one of the given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String type = conn.getContentType();
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the response body into target. A stopped or failed download leaves no file behind.
     */
    public static void downloadTo(HttpURLConnection conn, File target, ProgressCallback callback) throws IOException {
        callback.setTotalBytes(conn.getContentLength());
        boolean stopped = false;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[callback.getBufferSize()];
            long bytes = 0;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                stopped = callback.onProgress(bytes);
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        if (stopped) {
            target.delete();
        }
    }
}
