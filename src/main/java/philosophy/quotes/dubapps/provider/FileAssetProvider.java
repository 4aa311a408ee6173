/*
 * Read-only provider that maps a content URI's path to an app asset and returns its descriptor.
 * getType guesses the MIME type from the file-name extension. The query and write methods change
 * nothing: they return null or 0.
 */
package philosophy.quotes.dubapps.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's assets to other apps: content://philosophy.quotes.dubapps.provider.FileAssetProvider/PATH
 * reads assets/PATH. The gallery shares its photos through it.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // substring(1) drops the leading slash, so the path "/photos/a.jpg" opens the asset
            // "photos/a.jpg". openFd works only on assets stored uncompressed and throws
            // otherwise.
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            // openAssetFile may only throw FileNotFoundException, so the IOException is rewrapped,
            // keeping the uri in the message.
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null when the extension is unknown.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
