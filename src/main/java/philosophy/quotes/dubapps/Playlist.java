package philosophy.quotes.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks, its current track, and the order its tracks play in under the repeat and
 * shuffle modes.
 *
 * A screen's tracks are given by four string arrays of one entry per track: file, title,
 * description and type. The type words:
 * - "asset": a file bundled with the app, at assets/<playlist id>/<file>;
 * - "remote": the address of an audio file;
 * - "live": the address of a live stream;
 * - "podcast": the address of a podcast's RSS feed; it expands into one track per item that has
 *   an enclosure;
 * - "station": the address of a station's playlist file (.pls or .m3u); it expands into the live
 *   stream the file names first, under the entry's title and description.
 * A list with an entry that expands goes through its screen's PlaylistManager, which expands it
 * on its worker thread and saves it.
 */
public class Playlist {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PODCAST = "podcast";
    static final String TYPE_STATION = "station";

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL: the listener asks for the next track. AUTOMATIC: the current track has ended, so
     * repeating one track plays it again.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public enum ExpandMode {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String website;
    public String category;
    public String language;
    public String options;
    /**
     * The assets folder of the bundled tracks.
     */
    public String folder;
    /**
     * The screen a track of this list opens in, and its simple name.
     */
    public String className;
    public String classNameSuffix;
    /**
     * The audio service keeps this up to date while it plays the list, so that rows show it.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The playing order while shuffling.
     */
    public List<AudioItem> shuffledItems;
    private int currentIndex = -1;

    /**
     * True when one of the tracks expands, so that the list goes through the PlaylistManager.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if ((TYPE_PODCAST.equals(types[i]) || TYPE_STATION.equals(types[i])) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a list is compared with the service's; there is nothing to prepare.
     */
    public static void reset() {
    }

    public int size() {
        return this.items.size();
    }

    /**
     * The track at index, or null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == this.currentIndex && isValidIndex(index);
    }

    /**
     * The index of the track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).uri != null && this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of this very track, or -1.
     */
    public int indexOf(AudioItem item) {
        return this.items.indexOf(item);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Builds a new shuffled order.
     */
    public void shuffle() {
        this.shuffledItems = new ArrayList<>(this.items);
        Collections.shuffle(this.shuffledItems);
    }

    /**
     * The tracks in playing order.
     */
    private List<AudioItem> order() {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return this.items;
        }
        if (this.shuffledItems == null || this.shuffledItems.size() != this.items.size()) {
            shuffle();
        }
        return this.shuffledItems;
    }

    /**
     * The current track's place in the playing order, or -1.
     */
    private int position(List<AudioItem> order) {
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).isSameAs(getCurrentItem())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the track before the current one in playing order current: the last one when all
     * tracks repeat, else the first one stays.
     */
    public void previous() {
        List<AudioItem> order = order();
        if (order.isEmpty()) {
            return;
        }
        int position = position(order) - 1;
        if (position < 0) {
            position = this.repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        this.currentIndex = indexOf(order.get(position).uri);
    }

    /**
     * Makes the next track in playing order current (after the last one, the first one when all
     * tracks repeat); an ended track that repeats stays current. False, with nothing changed, when
     * there is no next track.
     */
    public boolean advance(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        List<AudioItem> order = order();
        int position = position(order) + 1;
        if (position >= order.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = indexOf(order.get(position).uri);
        return true;
    }

    /**
     * The same list, maybe in another copy: the ids agree. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * This very list, as the screen and the service share it: a copy read again from its file
     * does not know which track is current, so it is not equal.
     */
    public boolean equalsPlaylist(Playlist other) {
        return this == other;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * Makes a list from the screen's track arrays. addTracks runs on a playlist manager's worker
     * thread and may be cancelled from the main thread.
     */
    public static class PlaylistBuilder {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /**
         * The list's id, which also names its assets folder.
         */
        public String name;
        public String title;
        public String className;
        public ExpandMode type = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String website;
        public String options;
        public String artwork;
        public String category;
        public String language;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile int phase = PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the arrays that need no expanding.
         */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
        }

        /**
         * Adds the tracks of the arrays, fetching the entries that expand. When one cannot be
         * fetched or read, build() gives no list.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return addTracks(files, titles, descriptions, types, true);
        }

        private PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            this.phase = RUNNING;
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                try {
                    if (TYPE_ASSET.equals(types[i])) {
                        this.items.add(new AudioItem(AudioItem.Source.ASSET, files[i], titles[i], descriptions[i]));
                    } else if (TYPE_REMOTE.equals(types[i])) {
                        this.items.add(new AudioItem(AudioItem.Source.REMOTE, files[i], titles[i], descriptions[i]));
                    } else if (TYPE_LIVE.equals(types[i])) {
                        this.items.add(new AudioItem(AudioItem.Source.LIVE, files[i], titles[i], descriptions[i]));
                    } else if (TYPE_PODCAST.equals(types[i]) && expand) {
                        addFeed(files[i]);
                    } else if (TYPE_STATION.equals(types[i]) && expand) {
                        addStation(files[i], titles[i], descriptions[i]);
                    }
                } catch (IOException | XmlPullParserException e) {
                    this.failed = true;
                }
            }
            this.phase = DONE;
            return this;
        }

        /**
         * One track per item of the feed that has an enclosure.
         */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            try (InputStream in = FileFetcher.openConnection(url, null, null, 30000, 30000).getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String podcastName = null;
                String podcastAuthor = null;
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.hasUri()) {
                            item.album = podcastName;
                            item.artist = item.artist != null ? item.artist : podcastAuthor;
                            this.items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem(AudioItem.Source.REMOTE, null, "", "");
                    } else if (item == null) {
                        if ("title".equals(tag) && podcastName == null) {
                            podcastName = parser.nextText().trim();
                        } else if ("author".equals(tag)) {
                            podcastAuthor = parser.nextText().trim();
                        }
                    } else if ("enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        item.pubDate = parser.nextText().trim();
                    } else if ("author".equals(tag)) {
                        item.artist = parser.nextText().trim();
                    } else if ("duration".equals(tag)) {
                        item.duration = parseDuration(parser.nextText());
                    }
                }
            }
        }

        /**
         * Seconds from "h:mm:ss", "m:ss" or "s"; 0 when unreadable.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * The first stream that a .pls ("File1=address") or .m3u (one address a line) file names.
         */
        private void addStation(String url, String title, String description) throws IOException {
            String text;
            try (InputStream in = FileFetcher.openConnection(url, null, null, 30000, 30000).getInputStream()) {
                text = read(in);
            }
            for (String line : text.split("\n")) {
                line = line.trim();
                String stream = line.matches("(?i)file\\d+=.*") ? line.substring(line.indexOf('=') + 1).trim() : line;
                if (!line.startsWith("#") && stream.contains("://")) {
                    this.items.add(new AudioItem(AudioItem.Source.LIVE, stream, title, description));
                    return;
                }
            }
            throw new IOException("no stream in " + url);
        }

        /**
         * The list, or null when an expansion failed.
         */
        public Playlist build() {
            if (this.failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.name;
            playlist.folder = this.name;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.artwork = this.artwork;
            playlist.author = this.author;
            playlist.website = this.website;
            playlist.category = this.category;
            playlist.language = this.language;
            playlist.options = this.options;
            playlist.className = this.className;
            playlist.classNameSuffix = this.className != null ? this.className.substring(this.className.lastIndexOf('.') + 1) : null;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.items.addAll(this.items);
            return playlist;
        }

        public boolean isPending() {
            return this.phase == PENDING;
        }

        public boolean isRunning() {
            return this.phase == RUNNING;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's files folder.
     */
    public static class PlaylistFile {
        public enum CancellationState {
            CANCELLED
        }

        /**
         * Set from the main thread to cancel.
         */
        public volatile CancellationState state;
        /**
         * When the opened file was written, in ms.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean started;
        private volatile boolean done;
        private boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; hasFailed() tells when it holds no list.
         */
        public void open(Context context, String fileName) throws IOException {
            this.started = true;
            try (InputStream in = context.openFileInput(fileName)) {
                this.timestamp = context.getFileStreamPath(fileName).lastModified();
                this.json = new JSONObject(read(in));
            } catch (JSONException e) {
                this.failed = true;
            } finally {
                this.done = true;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist playlist = new Playlist();
                playlist.id = this.json.optString("id", null);
                playlist.title = this.json.optString("title", null);
                playlist.description = this.json.optString("description", null);
                playlist.artwork = this.json.optString("artwork", null);
                playlist.author = this.json.optString("author", null);
                playlist.website = this.json.optString("website", null);
                playlist.category = this.json.optString("category", null);
                playlist.language = this.json.optString("language", null);
                playlist.options = this.json.optString("options", null);
                playlist.folder = this.json.optString("folder", null);
                playlist.className = this.json.optString("className", null);
                playlist.classNameSuffix = this.json.optString("classNameSuffix", null);
                playlist.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
                JSONArray items = this.json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(entry.getString("source")), entry.optString("uri", null),
                            entry.optString("title", null), entry.optString("description", null));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.pubDate = entry.optString("pubDate", null);
                    item.duration = entry.optInt("duration");
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist", e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            this.started = true;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                Playlist p = this.playlist;
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("pubDate", item.pubDate).put("duration", item.duration));
                }
                JSONObject json = new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
                        .put("artwork", p.artwork).put("author", p.author).put("website", p.website).put("category", p.category)
                        .put("language", p.language).put("options", p.options).put("folder", p.folder).put("className", p.className)
                        .put("classNameSuffix", p.classNameSuffix).put("repeatMode", p.repeatMode.name())
                        .put("shuffleMode", p.shuffleMode.name()).put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                this.done = true;
            }
        }

        public boolean isCancelled() {
            return this.state == CancellationState.CANCELLED;
        }

        /**
         * True when the opened file holds no list.
         */
        public boolean hasFailed() {
            return this.failed;
        }

        public boolean isPending() {
            return !this.started;
        }

        public boolean isRunning() {
            return this.started && !this.done;
        }
    }
}
