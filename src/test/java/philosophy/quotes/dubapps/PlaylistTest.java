/*
 * Tests Playlist directly, without screens. It covers how advance and previous move through the
 * list under each repeat and shuffle mode, and how the builder turns each track type into items,
 * including feeds and station files fetched from the stub server. It also covers how the playlist
 * manager service accepts or rejects a saved playlist by its file age, which it reports through
 * local broadcasts.
 */
package philosophy.quotes.dubapps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the playlists rest on: playing order, expansion of each track type, the saved
 * playlist's age check.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String SERVER = "http://localhost:8089/";

    /**
     * Builds a three-track list of remote items a, b and c with the given modes, starting on the
     * middle track so that both ends are one step away.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = {"a", "b", "c"};
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(files, files, files, new String[] {"remote", "remote", "remote"}).build();
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void repeatDecidesWhatFollowsTheEndsOfTheList() {
        // From index 1, automatic advance reaches 2; a second advance returns false and stays on
        // 2, and previous at 0 stays at 0.
        Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertTrue(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // With all tracks repeated the ends wrap: advance from 2 gives 0, and previous from 0
        // gives 2.
        Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        // Repeating one track keeps automatic advance on index 1, but a manual advance still moves
        // on to 2.
        Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // A fixed shuffled order of items 2, 1, 0 replaces the random one; from item 1, advance
        // goes to item 0, wraps to item 2, then returns to 1, giving 0, 2, 1.
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(playlist.getItem(2), playlist.getItem(1), playlist.getItem(0)));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(Arrays.asList(0, 2, 1), order);
        // Previous also follows the shuffled order: before item 1 comes item 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // With no shuffled order and no current track, advance must build a new order of all three
        // items; the size check stops the loop after three tracks, since with all tracks repeated
        // advance keeps returning true.
        playlist.shuffledItems = null;
        playlist.setCurrentIndex(-1);
        List<String> played = new ArrayList<>();
        while (played.size() < 3 && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            played.add(playlist.getCurrentItem().uri);
        }
        assertEquals(3, playlist.shuffledItems.size());
        assertTrue(played.containsAll(Arrays.asList("a", "b", "c")));
    }

    @Test
    public void eachTrackTypeBecomesItsTracks() {
        StubServer.ensureRunning();
        // Six entries give seven items: the podcast feed becomes two episodes, and each station
        // file becomes one live item for the stream it lists.
        String[] files = {"bell.wav", SERVER + "audio/lecture.wav", SERVER + "audio/station/live.wav",
                SERVER + "podcasts/sample_feed.xml", SERVER + "audio/station/listen.pls", SERVER + "audio/station/listen.m3u"};
        String[] titles = {"Bell", "Lecture", "Live", "Feed", "Radio", "Radio m3u"};
        String[] types = {"asset", "remote", "live", "podcast", "station", "station"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen/playlist_1", "Screen");
        builder.className = "philosophy.quotes.dubapps.Screen_Episode";
        Playlist playlist = builder.addTracks(files, titles, titles, types).build();

        assertEquals("Screen/playlist_1", playlist.folder);
        // The suffix is the class name after the package prefix.
        assertEquals("Screen_Episode", playlist.classNameSuffix);
        assertEquals(7, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("bell.wav", playlist.getItem(0).uri);
        assertTrue(playlist.getItem(1).isDownloadable() && !playlist.getItem(1).source.isLive());
        assertTrue(playlist.getItem(2).source.isLive());

        AudioItem episode = playlist.getItem(3);
        assertEquals(Arrays.asList("First talk", "On virtue.", "Mon, 02 Mar 2020 10:00:00 +0000", SERVER + "audio/lecture.wav", "Sample Author", "Sample Talks"),
                Arrays.asList(episode.title, episode.description, episode.pubDate, episode.uri, episode.artist, episode.album));
        assertEquals(3723, episode.duration);
        AudioItem second = playlist.getItem(4);
        assertEquals(Arrays.asList("Second talk", "Guest", 95), Arrays.asList(second.title, second.artist, second.duration));
        assertFalse(second.source.isLive());

        // Items 5 and 6 come from the .pls and .m3u files; both keep the station titles, titles[4]
        // and titles[5], and point at the same live stream.
        for (int i = 5; i < 7; i++) {
            assertEquals(SERVER + "audio/station/live.wav", playlist.getItem(i).uri);
            assertEquals(titles[i - 1], playlist.getItem(i).title);
            assertTrue(playlist.getItem(i).source.isLive());
        }
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audioplayer_1586518118_9ffe18f4bd_track_types,
                R.array.Audioplayer_1586518118_9ffe18f4bd_track_files));
    }

    @Test
    public void anExpansionThatCannotBeFetchedGivesNoPlaylist() {
        StubServer.ensureRunning();
        String[] files = {SERVER + "podcasts/missing.xml"};
        // A feed that cannot be fetched makes build return null rather than a playlist without it.
        assertNull(new Playlist.PlaylistBuilder("x", "x").addTracks(files, files, files, new String[] {"podcast"}).build());
    }

    @Test
    public void theManagerLoadsASavedPlaylistOnlyWhileItIsYoungerThanTheMaximumAge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String fileName = "Audioplayer_1586518118_9ffe18f4bd_playlist.json";
        Device device = Device.open(MainActivity.class);
        // The saved three-track playlist is written now, so its age starts near zero.
        new Playlist.PlaylistFile(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).write(context, fileName);
        final List<String> heard = new ArrayList<>();
        String prefix = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Each entry is the action without its prefix plus the STATUS extra, so a
                // broadcast without that extra reads as null.
                heard.add(intent.getAction().replace(prefix, "") + " " + intent.getStringExtra("philosophy.quotes.dubapps.PlaylistManager.extra.STATUS"));
            }
        }, filter);

        // The maximum age is one day in milliseconds; HostContext posts the start to the main
        // looper, so the broadcasts are only checked after the wait.
        context.startService(Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.createLoadIntent(context, fileName)
                .putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        device.waitSeconds(1);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), heard);
        assertEquals(3, Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getCurrentPlaylist().size());

        // Backdating the file by two days, twice the maximum age, makes the next load report STALE
        // instead of loading.
        context.getFileStreamPath(fileName).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        context.startService(Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.createLoadIntent(context, fileName)
                .putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        device.waitSeconds(1);
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(1));
    }
}
