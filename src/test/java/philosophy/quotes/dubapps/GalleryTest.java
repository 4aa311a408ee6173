/*
 * Drives the photo gallery screen under Robolectric through a scripted Device and checks what it
 * shows and sends. Assertions read the rendered screen text, real bitmap pixels, the file copied
 * to shared Pictures storage, intents sent to other apps, and the static fields of HostWallpaper.
 * The tests cover the thumbnail grid, the full picture, set-as-wallpaper with its storage
 * permission flow and failure toast, and share through a content provider. Several tests grant
 * WRITE_EXTERNAL_STORAGE up front so that no permission prompt appears.
 */
package philosophy.quotes.dubapps;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real bitmaps, so the decoded pixel colours checked below are
 * meaningful.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Expected centre colour of each picture in grid order, so index i belongs to row i + 1.
     */
    private static final int[] COLOURS = {Color.rgb(211, 47, 47), Color.rgb(56, 142, 60), Color.rgb(25, 118, 210)};
    private static final String MENU = "-- menu: Photo\n  1. Set as wallpaper\n  2. Share\n";
    private static final String PERMISSION_REQUEST = "-- permission request: android.permission.WRITE_EXTERNAL_STORAGE\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where set-as-wallpaper is expected to write its copy, under the public Pictures directory.
     */
    private final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Philosophy Quotes/wallpaper.png");

    /**
     * Samples the middle pixel, for example (48, y) for a 96 px wide thumbnail, and fails with a
     * cast error if the drawable holds no bitmap.
     */
    private static int centreColour(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Raw bytes of a gallery asset, so copies and provider output can be compared byte for byte.
     */
    private byte[] asset(String name) throws IOException {
        try (InputStream in = this.app.getAssets().open("Gallery172988/gallery_0/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Requires exactly three bound rows, each showing a 96 px wide bitmap whose centre colour
     * matches COLOURS in order.
     */
    private static void assertThumbnailsShown(Device device) {
        RecyclerView grid = device.activity().findViewById(R.id.recycler);
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.thumbnail);
            assertEquals(96, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
            assertEquals(COLOURS[i], centreColour(thumbnail.getDrawable()));
        }
    }

    @Test
    public void theLauncherOpensTheGridOfThumbnailsAndUpReturnsToIt() {
        // The first opening waits a second before checking, while the reopened grid below is
        // checked with no wait.
        Device device = Device.start().tap("Photo Gallery").waitSeconds(1);
        assertTrue(device.screen(), device.screen().startsWith("== Gallery172988: \"Photo Gallery\" [Up]\n  1. (thumbnail)\n  2. (thumbnail)\n  3. (thumbnail)\n"));
        assertThumbnailsShown(device);

        device.up();
        assertEquals(MainActivity.class, device.activity().getClass());
        // Opened again, the grid shows the cached thumbnails at once.
        assertThumbnailsShown(device.tap("Photo Gallery"));
    }

    @Test
    public void tappingAThumbnailOpensItsFullPicture() {
        Device device = Device.open(Gallery172988.class).tap("2.");

        assertEquals(Gallery172988_Content.class, device.activity().getClass());
        // The full picture is the first child of the content view, 240 px wide against the 96 px
        // thumbnail, and its colour confirms that row 2 was opened.
        Drawable picture = ((ImageView) ((ViewGroup) device.activity().findViewById(android.R.id.content)).getChildAt(0)).getDrawable();
        assertEquals(240, picture.getIntrinsicWidth());
        assertEquals(COLOURS[1], centreColour(picture));
    }

    @Test
    public void setAsWallpaperAsksForStorageCopiesThePictureAndSetsItWhenNoAppTakesIt() throws IOException {
        // A long press on row 3 opens the context menu with its two actions.
        Device device = Device.open(Gallery172988.class).longPress("3.");
        assertTrue(device.screen(), device.screen().contains(MENU));

        device.choose("Set as wallpaper");
        assertTrue(device.screen(), device.screen().contains(PERMISSION_REQUEST));
        device.choose("Allow");

        // The screen is captured right after Allow, so the toast is checked as it appeared after
        // that choice.
        String screen = device.screen();
        assertArrayEquals(asset("quote3.png"), Files.readAllBytes(this.copy.toPath()));
        // The wallpaper's pixel at (120, 160) should carry the third picture's colour.
        assertEquals(COLOURS[2], HostWallpaper.wallpaper.getPixel(120, 160));
        assertTrue(screen, screen.contains("-- toast: Wallpaper set successfully\n"));
    }

    @Test
    public void setAsWallpaperOffersTheCopyToAnAppThatTakesIt() {
        // Registering an activity that accepts ATTACH_DATA for images, and granting storage
        // beforehand, makes the app hand the copy to that activity with no prompt.
        ComponentName setAs = new ComponentName("com.example.photos", "com.example.photos.SetAsActivity");
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(setAs);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(setAs, IntentFilter.create(Intent.ACTION_ATTACH_DATA, "image/*"));
        shadowOf(this.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Device device = Device.open(Gallery172988.class).longPress("1.").choose("Set as wallpaper");

        assertTrue(this.copy.exists());
        assertEquals("[android.intent.action.ATTACH_DATA image/* content://media/external/images/media/1 mimeType=image/*]", device.sent().toString());
        // Because another app took the picture, the wallpaper is never set directly.
        assertNull(HostWallpaper.wallpaper);
    }

    @Test
    public void aRefusedPermissionWritesNothingAndTheNextTryExplainsBeforeAsking() {
        // Denying the request must leave neither a copied file nor a wallpaper.
        Device device = Device.open(Gallery172988.class).longPress("1.").choose("Set as wallpaper").choose("Deny");
        assertFalse(this.copy.exists());
        assertNull(HostWallpaper.wallpaper);

        device.longPress("1.").choose("Set as wallpaper");
        // The second attempt shows an explanation dialog before asking; Cancel skips the request,
        // and OK goes on to it.
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  " + this.app.getString(R.string.file_save_permission_request) + "\n  [Cancel]\n  [OK]\n"));
        device.choose("Cancel");
        assertFalse(device.screen(), device.screen().contains(PERMISSION_REQUEST));

        device.longPress("1.").choose("Set as wallpaper").choose("OK");
        assertTrue(device.screen(), device.screen().contains(PERMISSION_REQUEST));
    }

    @Test
    public void aWallpaperThatFailsShowsTheFailureAndALaterChangeNoSuccess() {
        shadowOf(this.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Device device = Device.open(Gallery172988.class);
        // Failure is switched on after the screen is open, so only the wallpaper call fails.
        HostWallpaper.failing = true;
        String screen = device.longPress("2.").choose("Set as wallpaper").screen();
        assertTrue(screen, screen.contains("-- toast: Failed to set wallpaper\n"));

        // A wallpaper-changed broadcast arriving after the failure must not produce a late success
        // toast.
        this.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        screen = device.settle().screen();
        assertFalse(screen, screen.contains("-- toast"));
    }

    @Test
    public void shareSendsThePicturesContentUriAndTheProviderServesItsBytes() throws IOException {
        Device device = Device.open(Gallery172988.class).longPress("2.").choose("Share");

        String uri = "content://philosophy.quotes.dubapps.provider.FileAssetProvider/Gallery172988/gallery_0/quote2.png";
        // Share sends a JPEG type with a provider URI for the asset path, and that provider must
        // serve the asset's exact bytes.
        assertEquals("[android.intent.action.SEND image/jpeg STREAM=" + uri + "]", device.sent().toString());
        try (InputStream in = this.app.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertArrayEquals(asset("quote2.png"), in.readAllBytes());
        }
    }
}
