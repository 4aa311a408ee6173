package philosophy.quotes.dubapps;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The device's wallpaper service, in place of Robolectric's own shadow, which fails to load on
 * SDK 35 (it names a class that only a later SDK has). A wallpaper set from a stream is kept and
 * announced with the WALLPAPER_CHANGED broadcast, as the system does. While failing is set,
 * writing it fails with an IOException, as on a device whose storage refuses it.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper {
    static boolean failing;
    static Bitmap wallpaper;

    /** Forgets the wallpaper and the failure of an earlier run. */
    static void reset() {
        failing = false;
        wallpaper = null;
    }

    @Implementation
    protected void setStream(InputStream data) throws IOException {
        if (failing) {
            throw new IOException("the wallpaper could not be written");
        }
        wallpaper = BitmapFactory.decodeStream(data);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    }
}
