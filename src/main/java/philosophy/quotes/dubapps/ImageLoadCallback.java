package philosophy.quotes.dubapps;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts an image that ImageCache loaded into its view, unless the view has been given another
 * asset path (its tag) in the meantime.
 */
public class ImageLoadCallback {
    private final ImageView view;
    private final String assetPath;

    public ImageLoadCallback(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    public void onImageLoaded(BitmapDrawable drawable) {
        if (this.assetPath.equals(this.view.getTag())) {
            this.view.setImageDrawable(drawable);
        }
    }
}
