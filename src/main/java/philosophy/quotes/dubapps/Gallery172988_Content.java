/*
 * Looks up the photo file name at the intent's index, decodes it from the asset folder
 * Gallery172988/gallery_0, and shows it as the whole screen in a single ImageView.
 */
package philosophy.quotes.dubapps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One photo of Gallery172988 at full size: the picture R.array.Gallery172988_photo_files names
 * at the extra "index_position", from the assets.
 */
public class Gallery172988_Content extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means index 0; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        String filename = getResources().getStringArray(R.array.Gallery172988_photo_files)[getIntent().getIntExtra("index_position", 0)];
        ImageView picture = new ImageView(this);
        try (InputStream in = getAssets().open("Gallery172988/gallery_0/" + filename)) {
            picture.setImageDrawable(Drawable.createFromStream(in, filename));
        } catch (IOException e) {
            // When the asset cannot be opened, the screen still appears with an empty view.
            e.printStackTrace();
        }
        setContentView(picture);
    }
}
