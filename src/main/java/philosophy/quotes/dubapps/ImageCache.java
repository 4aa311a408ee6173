package philosophy.quotes.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's memory cache of pictures from the assets, keyed by asset path, that keeps the most
 * recently used ones within an eighth of the heap.
 */
public class ImageCache {
    private static ImageCache instance;
    private final Resources resources;
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String assetPath, BitmapDrawable drawable) {
            return drawable.getBitmap().getByteCount();
        }
    };

    private ImageCache(Context context) {
        this.resources = context.getApplicationContext().getResources();
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    /**
     * Returns the cached picture at once. Otherwise returns null, and the picture is loaded off
     * the UI thread, cached, and handed to the callback on the UI thread.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = this.cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                try (InputStream in = ImageCache.this.resources.getAssets().open(assetPath)) {
                    return new BitmapDrawable(ImageCache.this.resources, BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                if (drawable != null) {
                    ImageCache.this.cache.put(assetPath, drawable);
                    callback.onImageLoaded(drawable);
                }
            }
        }.execute();
        return null;
    }
}
