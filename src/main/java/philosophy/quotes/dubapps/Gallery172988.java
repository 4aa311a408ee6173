/*
 * Shows the gallery's bundled asset photos as a grid of square thumbnails. Tapping a cell opens a
 * separate content activity at that index. Long-pressing a cell offers "set as wallpaper" and
 * "share". The wallpaper path runs in this order: storage permission check, then setWallpaper,
 * then either streaming the asset straight into WallpaperManager, or copying it into shared
 * Pictures, resolving a MediaStore URI and offering an attach-data chooser. The selectedPosition
 * field carries the chosen index across the asynchronous permission request. The wallpaperPending
 * flag links a wallpaper request to the change receiver, which is registered in onCreate and
 * unregistered in onDestroy.
 */
package philosophy.quotes.dubapps;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements PhotoClickListener so the adapter's view holders can report taps back to onItemClick
 * with the adapter position.
 */
public class Gallery172988 extends AndromoActivity implements PhotoClickListener {
    /**
     * Shared by every instance; only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Both flags are static, so the nested view holders read them directly to decide whether a
     * context menu is built at all. wallpaperEnabled is fixed once, when the class is loaded.
     */
    private static boolean shareEnabled = true;
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    PhotoAdapter adapter;
    /**
     * -1 means the title resource has not been looked up yet.
     */
    int titleResId = -1;
    private int lastIndex = -1;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * 1 selects the grid layout in onCreate; 0 or any other value selects a vertical list.
     */
    private int layoutType = 1;
    private int columnCount = 0;
    /**
     * Set to 2 before a permission request, so the rationale dialog's request and
     * onRequestPermissionsResult agree on the same code.
     */
    int permissionRequestCode;
    protected RecyclerView recyclerView;
    /**
     * Holds the long-pressed index while the permission request is pending, because the result
     * callback receives no position of its own.
     */
    private int selectedPosition;
    /**
     * Side length in pixels of each square thumbnail, computed in onCreate from the display size.
     */
    private int thumbSize = 0;
    /**
     * True only between starting a wallpaper write here and the next wallpaper-changed broadcast,
     * so the success toast is shown for this activity's own requests.
     */
    private boolean wallpaperPending = false;
    /**
     * One final instance, so the receiver registered in onCreate is the same object unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Turns each name in the index string array into a square thumbnail cell, loading images
     * through the shared ImageCache.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Forwards a tap as the holder's adapter position and builds the long-press menu for that
         * position.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            private PhotoClickListener clickListener;
            ImageView thumbnail = null;

            /**
             * The context menu listener is attached only when at least one of wallpaper or share
             * is enabled, so with both off a long press opens no menu. The thumbnail is forced to
             * a thumbPixels square.
             */
            public PhotoViewHolder(View view, int thumbPixels, PhotoClickListener listener) {
                super(view);
                this.clickListener = listener;
                view.setOnClickListener(this);
                if (Gallery172988.wallpaperEnabled || Gallery172988.shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbPixels, thumbPixels));
                }
            }

            @Override
            public final void onClick(View v) {
                if (this.clickListener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION when the holder has no
                    // current position, and that value is passed on unchanged.
                    this.clickListener.onItemClick(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu item id carries the position and the group id carries the action, 1 for
                // wallpaper and 3 for share. onContextItemSelected switches on these and screens
                // out NO_POSITION.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery172988.wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery172988.shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        private PhotoClickListener clickListener;
        private LayoutInflater inflater;
        private ImageCache imageCache = null;
        String[] photoFiles;
        int photoArrayId = R.array.Gallery172988_photo_index_files;
        Resources resources;
        private int thumbSize;

        /**
         * The file name array is read once here; its length is the item count for the adapter's
         * whole life.
         */
        public PhotoAdapter(Context context, int thumbPixels, PhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = this.resources.getStringArray(this.photoArrayId);
            this.thumbSize = thumbPixels;
            this.clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null && photoHolder.thumbnail != null) {
                // Asset path of the cell, for example "Gallery172988/gallery_0/" followed by the
                // array entry at this position.
                String photoPath = "Gallery172988/gallery_0/" + this.photoFiles[position];
                ImageLoadCallback imageLoadCallback = new ImageLoadCallback(photoHolder.thumbnail, photoPath);
                // The view is tagged with the path it is waiting for. When the cache returns a
                // drawable immediately, the tag is cleared below.
                photoHolder.thumbnail.setTag(photoPath);
                // A cached drawable is shown at once; otherwise the callback fills the view later
                BitmapDrawable value = this.imageCache.loadDrawable(photoPath, imageLoadCallback);
                if (value != null) {
                    photoHolder.thumbnail.setImageDrawable(value);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder receives the same thumbSize and listener, so all cells are equal
            // squares that report to the activity.
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false), this.thumbSize, this.clickListener);
        }
    }

    /**
     * Reacts to any wallpaper-changed broadcast, but shows the success toast only while a request
     * from this activity is pending. It then clears the flag, so there is one toast per request.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery172988.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery172988.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. An IOException is printed and
     * rethrown, so the caller can delete the partial file. Closing the buffered output stream in
     * finally flushes the last chunk to disk.
     */
    private static void copyAsset(AssetFileDescriptor asset, File out) throws IOException {
        InputStream in = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(asset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(out));
            while (true) {
                int length = in.read(buffer);
                if (length == -1) {
                    break;
                }
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Accepts null, so it can run in a finally block even when opening the stream failed. Close
     * errors are ignored.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Maps an index in R.array.Gallery172988_photo_files to its asset path under the gallery
     * folder, or returns "" otherwise.
     */
    private String getPhotoPath(int index) {
        String filename = getResources().getStringArray(R.array.Gallery172988_photo_files)[index];
        if (filename != "") {
            return "Gallery172988/gallery_0/" + filename;
        }
        return "";
    }

    private static String uniqueFileUri(String dir, String baseName, String extension) {
        int counter = 0;
        String fileName = baseName + extension;
        File out = new File(dir, fileName);
        while (out.exists()) {
            fileName = baseName + (counter + 1) + extension;
            out = new File(dir, fileName);
            counter++;
        }
        return "file://" + dir + File.separator + fileName;
    }

    /**
     * Looks up the image's MediaStore row by its _data path. When found, it builds the content URI
     * from the _id, so id 42 gives EXTERNAL_CONTENT_URI/42. Otherwise it inserts a new row for an
     * existing file, or returns null when the file is absent. The cursor is closed by
     * try-with-resources.
     */
    private static Uri findMediaUri(Context context, File mediaFile) {
        String filePath = mediaFile.getAbsolutePath();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            }
        }
        if (!mediaFile.exists()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", filePath);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Copies an asset into the shared Pictures/Philosophy Quotes folder under an unused name and
     * asks the media scanner to index it. It returns the file URI of the copy, or null on failure.
     * With asWallpaper, "sunset.png" is saved as wallpaper.png, then wallpaper1.png next time.
     */
    private Uri copyAssetToPictures(int assetIndex, boolean asWallpaper) {
        String assetPath = getPhotoPath(assetIndex);
        File destination = null;
        if (assetPath != "") {
            Uri sourceUri = Uri.parse(assetPath);
            if (sourceUri != null) {
                String baseName = sourceUri.getLastPathSegment();
                // The extension keeps its dot: "sunset.png" gives ".png".
                String extension = baseName.substring(baseName.lastIndexOf("."));
                if (asWallpaper) {
                    if (baseName != null && !"".equals(baseName)) {
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (baseName == null || "".equals(baseName)) {
                    baseName = "image";
                    extension = ".jpg";
                }
                File picturesDir;
                // From FROYO onward the platform's public Pictures directory is used; older builds
                // build the same path under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Philosophy Quotes");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Philosophy Quotes");
                }
                // mkdirs creates any missing parent folders as well. Its result is not checked; a
                // failure shows up later as an IOException from the copy.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                String destinationPath = picturesDir.getAbsolutePath();
                if (destinationPath != null) {
                    destinationPath = uniqueFileUri(destinationPath, baseName, extension);
                }
                Uri destinationUri;
                if (destinationPath != null) {
                    destinationUri = Uri.parse(destinationPath);
                    if (destinationUri != null) {
                        destination = new File(destinationUri.getPath());
                    }
                } else {
                    destinationUri = null;
                }
                if (destination != null) {
                    try {
                        // openFd throws for an asset stored compressed in the package, and that
                        // IOException lands in the catch below.
                        copyAsset(getResources().getAssets().openFd(assetPath), destination);
                        // The scan request lets the copy appear in MediaStore, which findMediaUri
                        // queries next.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial copy is removed, and null makes setPictureAs show the
                        // failure toast.
                        destination.delete();
                        return null;
                    }
                }
                return destinationUri;
            }
        }
        return null;
    }

    /**
     * Before GINGERBREAD, and unless WallpaperHelper prefers the chooser, it streams the asset
     * straight into WallpaperManager. Otherwise it hands off to setPictureAs, which lets the user
     * pick an app.
     */
    private void setWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isChooserPreferred()) {
                InputStream in = null;
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // Set before setStream so the receiver already sees a pending request when
                        // the change broadcast arrives.
                        this.wallpaperPending = true;
                        in = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(in);
                        getActivityTitleForAnalytics();
                        // Two events are logged: one labelled with the asset path and one with no
                        // label.
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException ioe) {
                        // Cleared on failure so a later unrelated wallpaper change shows no
                        // success toast.
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        closeQuietly(in);
                    }
                }
            } else {
                setPictureAs(index);
            }
        }
    }

    /**
     * Offers the photo to other apps through an attach-data chooser. If no app can take it, it
     * falls back to WallpaperHelper's fallback or, failing that, a direct WallpaperManager write.
     */
    private void setPictureAs(int index) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                // asWallpaper is true here because this branch runs only when wallpaperEnabled
                // holds, so the copy is named wallpaper plus the asset's extension.
                Uri copyUri = copyAssetToPictures(index, wallpaperEnabled);
                if (copyUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri mediaUri = findMediaUri(this, new File(copyUri.getPath()));
                if (mediaUri != null) {
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(mediaUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // The chosen app may open the media URI.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // NEW_TASK is added to the chooser so the picked app starts in a task of its
                    // own.
                    Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set picture as", photoPath);
                    Analytics.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // ActivityNotFoundException means no app accepts the picture.
                        // WallpaperHelper's fallback takes precedence when available.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                            return;
                        }
                        // No app can take the picture, so set it as wallpaper directly
                        InputStream in = null;
                        try {
                            if (photoPath != "") {
                                try {
                                    this.wallpaperPending = true;
                                    in = getResources().getAssets().open(photoPath);
                                    WallpaperManager.getInstance(this).setStream(in);
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                                    Analytics.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException ioe) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e2) {
                        } finally {
                            closeQuietly(in);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the content activity by name at run time; if that class is absent, a tap does
     * nothing.
     */
    @Override
    public final void onItemClick(int position) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("philosophy.quotes.dubapps.Gallery172988_Content");
        } catch (ClassNotFoundException e) {
        }
        if (clazz != null) {
            Intent intent = new Intent(this, clazz);
            // An existing content activity in the task is brought back instead of another being
            // stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The content activity reads index_position to open at the tapped photo.
            intent.putExtra("index_position", position);
            IntentLauncher.launch(this, intent);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery172988_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper for the "material"
        // style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the photo position set in onCreateContextMenu, and the group id chooses the
     * action. NO_POSITION and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int targetIndex = item.getItemId();
        if (targetIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (!wallpaperEnabled) {
                    return true;
                }
                // Code 2 must match the case handled in onRequestPermissionsResult.
                this.permissionRequestCode = 2;
                this.selectedPosition = targetIndex;
                // The wallpaper path writes a copy into shared Pictures, so it needs external
                // storage write access first.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    // When the platform asks for an explanation, a dialog is shown first, and the
                    // request follows only if the user taps OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        String message = getString(R.string.file_save_permission_request);
                        // Asks for the permission once the user accepts the explanation
                        final DialogInterface.OnClickListener permissionOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both dialog buttons. Only the positive
                                // button goes on to request the permission.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery172988.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                }
                            }
                        };
                        // Cancel uses the same listener but, not being the positive button, ends
                        // without a request.
                        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, permissionOnClickListener).setNegativeButton(android.R.string.cancel, permissionOnClickListener).create().show();
                    } else {
                        // The literal 2 equals permissionRequestCode, so both request routes land
                        // in the same result case.
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                    }
                } else {
                    // With the permission already held, the wallpaper is set at once for the
                    // stored position.
                    setWallpaper(this.selectedPosition);
                }
                return true;
            // Group 2 is consumed without any action.
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        String photoPath = getPhotoPath(targetIndex);
                        if (photoPath != "") {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://philosophy.quotes.dubapps.provider.FileAssetProvider/" + photoPath));
                            shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The wallpaper receiver is registered before anything else, and onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(this.wallpaperReceiver, wallpaperFilter);
        // titleResId starts at -1 and is looked up at most once per instance.
        if (this.titleResId == -1) {
            this.titleResId = ResourceLookup.getTitleResId(this);
        }
        setToolbarTitle(R.string.Gallery172988_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (this.recyclerView != null) {
            // Fit whole square thumbnails across the screen width
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Worked example on a 1000x1800 display: min(333, 600) gives a thumb of 333. That
            // makes 1000/333 = 3 columns, but 3 < 3.003, so the column count becomes 4 and the
            // final thumb is 1000/4 = 250.
            this.thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            this.columnCount = display.getWidth() / this.thumbSize;
            // The extra column is added whenever integer division left a remainder, so the
            // recomputed thumb size never exceeds the first estimate.
            if (((double) this.columnCount) < ((double) display.getWidth()) / ((double) this.thumbSize)) {
                this.columnCount++;
            }
            // Recomputed so the columns exactly fill the width, apart from integer rounding.
            this.thumbSize = display.getWidth() / this.columnCount;
            this.recyclerView.setHasFixedSize(true);
            switch (this.layoutType) {
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    this.layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.adapter = new PhotoAdapter(this, this.thumbSize, this);
            if (this.layoutType == 1) {
                // Spacing of 4.0 is added only between grid cells; the list layout gets none.
                this.recyclerView.addItemDecoration(new SpacingDecoration(this, 4.0f));
            }
            this.recyclerView.setAdapter(this.adapter);
        }
        // The ad is loaded into contentAdLayout here, and again in onDelayedAdLoad for a later
        // attempt.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only code 2, the wallpaper permission, is handled here; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array means the request was interrupted. Only an explicit grant
                // continues to the wallpaper.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(this.selectedPosition);
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the recycler and the ad container that onCreate looks up.
        setContentView(R.layout.photo_index_main);
    }
}
