package philosophy.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's media store as an app that targets SDK 28 sees it (legacy storage): one table of
 * files whose _data column, the file's path, apps may query and set. Robolectric's own media
 * provider follows the later scoped storage, which refuses _data.
 */
public class HostMediaStore extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        this.database = SQLiteDatabase.create(null);
        this.database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return this.database.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, this.database.insert("files", null, values));
    }

    @Override
    public String getType(Uri uri) {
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
