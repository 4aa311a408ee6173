/*
 * Each operation passes its URI through table(), so a URI that matches none of the four patterns
 * fails with IllegalArgumentException. query narrows channels/<id> to that one row and orders
 * entries and videos when the caller gives no order. insert, update and delete write through the
 * helper built in onCreate and then notify the same URI, which is the URI that query registers its
 * cursors on, so open cursors hear of the write.
 */
package philosophy.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feeds' channels and their entries, and the YouTube channels' videos (YouTubeContract), kept
 * in SQLite and served as a ContentProvider. A channel is known by its link: inserting one that
 * exists returns its row. Entries and videos come newest first, and whoever queries them hears of
 * each change.
 */
public class FeedContract extends ContentProvider {
    static final String AUTHORITY = "philosophy.quotes.dubapps.provider.FeedContract";

    public static final class Channel {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Entry {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }

    /**
     * CHANNELS and CHANNEL map to the same table; they differ only in that query filters CHANNEL
     * by the id segment.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ENTRIES = 3;
    private static final int VIDEOS = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "channels", CHANNELS);
        // "#" matches only a numeric segment, so channels/abc gets NO_MATCH and table() throws.
        MATCHER.addURI(AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(AUTHORITY, "entries", ENTRIES);
        MATCHER.addURI(AUTHORITY, "videos", VIDEOS);
    }

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        // The helper opens nothing here; the tables are created on the first getReadableDatabase
        // or getWritableDatabase call.
        this.database = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link UNIQUE backs the lookup in insert: SQLite itself rejects a second row with
                // the same link.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, summary TEXT,"
                        + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate INTEGER, _data TEXT, thumb TEXT)");
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT,"
                        + " description TEXT, pubdate INTEGER, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case ENTRIES:
                return "entries";
            case VIDEOS:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == CHANNEL) {
            // Any selection the caller passed is replaced, so channels/7 yields the row with _id 7
            // or no row.
            selection = "_id = ?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        String table = table(uri);
        // Rows with equal pubdate fall back to ascending _id, which AUTOINCREMENT keeps in
        // insertion order; channels get no default order.
        if (sortOrder == null && !table.equals("channels")) {
            sortOrder = "pubdate DESC, _id";
        }
        Cursor cursor = this.database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the query URI, the same URI that writes through it notify.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        String table = table(uri);
        if (table.equals("channels")) {
            Cursor existing = db.query(table, new String[] {"_id"}, "link = ?", new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (existing.moveToFirst()) {
                    // A known link returns the existing row's URI and skips both the insert and
                    // notifyChange; inserting link L twice gives the same channels/<id> both
                    // times.
                    return ContentUris.withAppendedId(Channel.CONTENT_URI, existing.getLong(0));
                }
            } finally {
                existing.close();
            }
        }
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that -1 becomes the
        // id in the returned URI.
        long id = db.insert(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed and notifies even when that number is 0.
        int count = this.database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = this.database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
