/*
 * Robolectric tests drive the Philosophy Talks list and episode screens through the Device helper,
 * which taps, long-presses, picks menu entries and reads each screen back as text. Each test then
 * checks that text, the local broadcasts, toasts and sent intents, and the AudioService the
 * screens control. Before and after every test the two cache file names are reset, so no cached
 * map carries from one test to the next. Some tests rewrite the saved playlist file so that it
 * points at a HeldServer, whose download stalls until its release latch counts down. Listeners
 * must be registered before the action whose broadcasts they record.
 */
package philosophy.quotes.dubapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The podcast Philosophy Talks (Podcast34631): its episode list and episode screen, from the
 * launcher, with the feed and episodes on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast34631Test {
    /**
     * These are the three rows in feed order, each indented two spaces and numbered. Tests check
     * for them after the first fill, after a refresh and on return from an episode.
     */
    private static final String ROWS = "  1. The Examined Life\n  2. On Friendship\n  3. What Can We Know?\n";
    /**
     * Prefix of every episode URL in this feed. Adding "episodeN.mp3" gives the exact URL that
     * tests rewrite in the saved playlist or expect in share text.
     */
    private static final String EPISODES = "http://localhost:8089/podcasts/podcast34631/";
    /**
     * The listener strips this prefix, so the heard list holds short names such as
     * "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.";

    /** The cache maps live as long as the process, which here is every test. */
    @Before
    @After
    public void forgetCacheMaps() {
        // Because this runs both before and after each test, both cache file names are registered
        // with null at the start and end of every test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast34631_cache.dat", null);
    }

    private static Device openList() {
        // The two-second wait gives the feed time to be fetched and the list filled before a test
        // reads the screen.
        return Device.start().tap("Philosophy Talks").waitSeconds(2);
    }

    private static AudioService player() {
        // This is looked up on each call rather than kept in a field, so every assertion reads the
        // service as it is at that moment.
        return HostContext.service(AudioService.class);
    }

    /** Leaves the list, changes its saved playlist file and opens the list again, which loads it. */
    private static Device reopenWithSavedPlaylistChanged(Device device, String from, String to) throws Exception {
        // The saved JSON writes "/" as "\/", so both the search text and the replacement get the
        // same escaping, or a URL edit would not match. Titles without slashes pass through
        // unchanged. Leaving with back() first makes the next tap open the list again, which loads
        // the file.
        return device.back().editAppFile("Podcast34631_playlist.json", from.replace("/", "\\/"), to.replace("/", "\\/"))
                .tap("Philosophy Talks").waitSeconds(1);
    }

    /** Sets the Default play mode on the preferences screen, from the screen shown, and comes back. */
    private static Device choosePlayMode(Device device, String mode) {
        // Preferences is opened from the current screen's options menu, and back() returns to that
        // screen so the caller carries on where it was.
        return device.menu("Preferences").tap("Default play mode").choose(mode).back();
    }

    /** Hands on each local broadcast of the actions, after the screens already showing have had it. */
    private static void listen(Device device, Consumer<Intent> then, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so adding this
        // also admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so it keeps recording for the rest of the test.
        LocalBroadcastManager.getInstance(device.activity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                then.accept(intent);
            }
        }, filter);
    }

    /**
     * Reads the visibility of time_current four times, half a second apart, and keeps only the
     * distinct values. A steady clock gives {VISIBLE}; a blinking one gives {VISIBLE, INVISIBLE}.
     */
    private static Set<Integer> timeVisibilities(Device device) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            seen.add(device.waitSeconds(0.5).activity().findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void theListFillsFromTheFeedThenLoadsTheSavedCopyAndRefreshFetchesTheFeedAgain() throws Exception {
        // The launcher is started without opening the podcast, so the listener is in place before
        // the list's first load broadcasts anything.
        Device device = Device.start();
        List<String> heard = new ArrayList<>();
        listen(device, intent -> {
            String status = intent.getStringExtra("philosophy.quotes.dubapps.PlaylistManager.extra.STATUS");
            // Each entry is the short action name, followed by a space and the STATUS extra when
            // present, for example "PLAYLIST_NOT_LOADED NOT_FOUND".
            heard.add(intent.getAction().replace(MANAGER, "") + (status != null ? " " + status : ""));
        }, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", MANAGER + "ERROR");

        device.tap("Philosophy Talks").waitSeconds(2);
        assertTrue(device.screen(), device.screen().contains(ROWS) && !device.screen().contains("Listener Letters"));
        // On the first open there is no saved file, so the load reports NOT_FOUND, and the feed is
        // then expanded and saved, in exactly that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

        reopenWithSavedPlaylistChanged(device, "The Examined Life", "Saved Life");
        assertTrue(device.screen(), device.screen().contains("  1. Saved Life\n"));
        // subList(3, …) skips the three broadcasts from the first open, so this checks that the
        // reopen loaded the saved file without expanding the feed again.
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED") && !heard.subList(3, heard.size()).contains("PLAYLIST_EXPANDED"));

        device.menu("Refresh");
        // The Refresh item shows a spinner while the feed is being fetched. Two seconds later the
        // feed's rows have replaced the edited title and the spinner is gone.
        assertTrue(device.screen(), device.screen().contains("[Refresh (spinner)]"));
        device.waitSeconds(2);
        assertTrue(device.screen(), device.screen().contains(ROWS));
        assertFalse(device.screen(), device.screen().contains("(spinner)"));
    }

    @Test
    public void aTappedEpisodeOpensWithItsDetailsAndUpReturnsToTheList() {
        Device device = openList().tap("On Friendship");

        String screen = device.screen();
        assertTrue(screen, screen.startsWith("== Podcast34631_Episode: \"Philosophy Talks\" [Up]\n"));
        // The "2 of 3" line is the episode's position in the playlist; the date follows it.
        assertTrue(screen, screen.contains("  On Friendship\n  2 of 3\n  Jan 13, 2020\n"));
        assertTrue(screen, screen.contains("  1:02:03\n  Aristotle's three kinds of friendship.\n"));

        device.up().waitSeconds(1);
        // Up returns to the list activity itself, not only to a screen that looks like it.
        assertEquals(Podcast34631.class, device.activity().getClass());
        assertTrue(device.screen(), device.screen().contains(ROWS));
    }

    @Test
    public void playStreamsInStreamModeAndOtherwiseDownloadsFirstThenPlaysFromTheCache() throws Exception {
        Device device = openList().tap("On Friendship").tap("play").waitSeconds(2);
        String screen = device.screen();
        // The seekbar's maximum of 180000 ms matches the total shown, since 180000 / 1000 = 180 s
        // = 3:00. The elapsed time reads 0:01 after the two-second wait.
        assertTrue(screen, screen.contains("  Streaming\n  [pause]\n  0:01\n  seekbar 1") && screen.contains("/180000\n  3:00\n"));
        assertTrue(player().isStreaming());
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), timeVisibilities(device));

        device.tap("pause");
        assertTrue(device.screen(), device.screen().contains("  Paused\n  [play]\n"));
        assertTrue(player().isPaused());
        // While paused the elapsed time blinks, so sampling sees both visibilities; while
        // streaming it saw only VISIBLE.
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeVisibilities(device));

        // try-with-resources closes the held server even when an assertion fails.
        try (HeldServer server = new HeldServer()) {
            // Episode 3's URL is rewritten to the held server, so its download stops partway until
            // the latch is released.
            reopenWithSavedPlaylistChanged(device.up(), EPISODES + "episode3.mp3", server.url);
            choosePlayMode(device.tap("What Can We Know?"), "Download first, then play");
            List<String> shown = new ArrayList<>();
            // Because this receiver is registered after the episode screen's, each recorded text
            // already shows how that screen handled the same progress broadcast.
            listen(device, intent -> shown.add(device.screen()), "philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            device.tap("play").waitSeconds(1);
            // The first progress broadcast comes at half the file: 2.50 of 5.00 kB matches 2 of 4
            // steps on the progress bar. The play button is still shown at this point.
            assertTrue(shown.toString(), shown.get(0).contains("  Downloading 2.50 kB of 5.00 kB\n  progress 2/4\n  [play]\n"));

            // Releasing the latch lets the download finish. In this mode playback then starts from
            // the cached file, yet the current item's URI is still the server URL.
            server.release.countDown();
            device.waitSeconds(2);
            assertTrue(device.screen(), device.screen().contains("  Playing\n  [pause]\n"));
            assertEquals(server.url, player().getCurrentItem().uri);
            assertTrue(player().isPlaying() && player().isLocalPlayback());
        }
    }

    @Test
    public void theListsLongPressPlaysPausesRewindsStopsAndSharesAnEpisode() {
        // The list row adds the playback state after a " | " separator.
        Device device = openList().longPress("The Examined Life").choose("Stream").waitSeconds(2);
        assertTrue(device.screen(), device.screen().contains("  1. The Examined Life | Playing\n"));
        assertTrue(player().isStreaming());

        device.longPress("The Examined Life").choose("Pause");
        assertTrue(device.screen(), device.screen().contains("  1. The Examined Life | Paused\n"));
        device.longPress("The Examined Life").choose("Rewind");
        // Rewind seeks to position 0 even while the track is paused.
        assertEquals(0, player().getPosition());
        device.longPress("The Examined Life").choose("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());

        device.longPress("The Examined Life").choose("Share");
        // Sharing from the list's long-press menu gives the title, then podcast, author and date,
        // then the episode URL.
        assertEquals(Arrays.asList("android.intent.action.SEND text/plain TEXT=Listening to The Examined Life "
                + "(Philosophy Talks, The Philosophy Quotes Team, Jan 6, 2020) " + EPISODES + "episode1.mp3"), device.sent());
    }

    @Test
    public void theListsLongPressDownloadsPlaysFromTheCacheDeletesAndCancels() throws Exception {
        Device device = openList().longPress("On Friendship").choose("Download").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("  2. On Friendship | Downloaded\n"));

        device.longPress("On Friendship");
        // Once the file is downloaded, the menu offers Play and Delete instead of the download and
        // stream entries.
        assertEquals("Play Delete Share", titles(device.openMenu()));
        device.choose("Play").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("  2. On Friendship | Playing\n"));
        assertTrue(player().isLocalPlayback());

        device.longPress("On Friendship").choose("Stop").longPress("On Friendship").choose("Delete").waitSeconds(1);
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        // After deletion the menu goes back to the not-downloaded set of entries.
        assertEquals("Download and play Download Stream Share", titles(device.longPress("On Friendship").openMenu()));

        // back() first closes the menu that openMenu() left open on the line above.
        device.back().longPress("What Can We Know?").choose("Download and play").waitSeconds(2);
        assertTrue(device.screen(), device.screen().contains("  3. What Can We Know? | Playing\n"));
        assertTrue(player().isLocalPlayback() && player().getCurrentItem().title.equals("What Can We Know?"));

        try (HeldServer server = new HeldServer()) {
            // Episode 1 now points at the held server, so its download stays in Downloading until
            // it is cancelled.
            reopenWithSavedPlaylistChanged(device, EPISODES + "episode1.mp3", server.url);
            device.longPress("The Examined Life").choose("Download").waitSeconds(1);
            assertTrue(device.screen(), device.screen().contains("  1. The Examined Life | Downloading\n"));
            device.longPress("The Examined Life").choose("Cancel download").waitSeconds(1);
            assertTrue(device.screen(), device.screen().contains("  1. The Examined Life | Download cancelled\n"));
        }
    }

    @Test
    public void theEpisodesLongPressAndOptionsMenuDownloadDeleteRewindStopShareAndGoToTheCurrentTrack() throws Exception {
        // Long-pressing the buttons area opens the episode screen's context menu. Before a
        // download it has three entries and no Share.
        Device device = openList().tap("The Examined Life").longPress("buttons");
        assertEquals("Download and play Download Stream", titles(device.openMenu()));
        device.choose("Download").waitSeconds(1);
        // After a download the screen offers Delete instead of Download.
        assertTrue(device.screen(), device.screen().contains("  Downloaded\n") && device.screen().contains("[Delete]"));
        assertFalse(device.screen(), device.screen().contains("[Download]"));

        device.menu("Delete").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("  Deleted\n") && device.screen().contains("[Download]"));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        device.tap("play").waitSeconds(2).longPress("buttons").choose("Pause").longPress("buttons").choose("Rewind");
        // After Rewind the seekbar reads 0 out of the episode's 180000 ms.
        assertTrue(device.screen(), device.screen().contains("  Paused\n  [play]\n") && device.screen().contains("  seekbar 0/180000\n"));
        device.menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());

        device.menu("Share");
        // On the episode screen the share text puts the author before the podcast, the reverse of
        // the list's long-press share.
        assertEquals(Arrays.asList("android.intent.action.SEND text/plain TEXT=Listening to The Examined Life "
                + "(The Philosophy Quotes Team, Philosophy Talks, Jan 6, 2020) " + EPISODES + "episode1.mp3"), device.sent());

        // Episode 1 is left playing while episode 2 is shown, so "Go to current track" has to
        // switch the screen to episode 1.
        device.tap("play").waitSeconds(1).up().tap("On Friendship").menu("Go to current track");
        assertTrue(device.screen(), device.screen().contains("  The Examined Life\n  1 of 3\n"));
        device.menu("Preferences");
        assertEquals(PodcastPreferences.class, device.activity().getClass());

        try (HeldServer server = new HeldServer()) {
            // back() leaves the preferences screen and up() leaves the episode screen, so the
            // reopen starts from the list.
            reopenWithSavedPlaylistChanged(device.back().up(), EPISODES + "episode3.mp3", server.url);
            device.tap("What Can We Know?").menu("Download").waitSeconds(1);
            device.menu("Cancel download").waitSeconds(1);
            assertTrue(device.screen(), device.screen().contains("  Download cancelled\n") && device.screen().contains("[Download]"));
        }
    }

    @Test
    public void theListsOptionsMenuGoesToTheCurrentTrackStopsRepeatsSharesAndOpensThePreferences() {
        Device device = openList().menu("Share");
        // With nothing playing, the list's share text is only the podcast title.
        assertEquals(Arrays.asList("android.intent.action.SEND text/plain TEXT=Listening to Philosophy Talks"), device.sent());

        device.tap("On Friendship").tap("play").waitSeconds(1).up().waitSeconds(1);
        // The "Go to current track" item appears in the list's menu only once an episode is
        // playing.
        assertTrue(device.screen(), device.screen().contains("[Go to current track]") && device.screen().contains("  2. On Friendship | Playing\n"));
        device.menu("Go to current track");
        assertTrue(device.screen(), device.screen().contains("  On Friendship\n  2 of 3\n"));

        device.up().waitSeconds(1).menu("Share");
        // While an episode plays, the list's share text gives that episode's title and URL,
        // without podcast, author or date.
        assertEquals(Arrays.asList("android.intent.action.SEND text/plain TEXT=Listening to On Friendship " + EPISODES + "episode2.mp3"), device.sent());
        device.menu("Repeat").choose("Repeat all tracks");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // The repeat mode is stored by its enum name under REPEAT_MODE in the private preferences
        // file named after SoundBoardActivity.
        assertEquals("ALL_TRACKS", device.activity().getSharedPreferences("philosophy.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        device.menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        device.menu("Preferences");
        assertEquals(PodcastPreferences.class, device.activity().getClass());
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesTheListEmptyWithoutACrash() throws Exception {
        // The path is relative to the working directory. Renaming the file makes the feed fetch
        // fail.
        File feed = new File("stubs/www/podcasts/podcast34631/feed.xml");
        File hidden = new File(feed.getPath() + ".hidden");
        // The rename must succeed, or the test would pass with the feed still reachable.
        assertTrue(feed.renameTo(hidden));
        try {
            Device device = openList();
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast34631_PlaylistManager.getStatus(device.activity()));
            // No spinner and no numbered row: the list stays empty and loading has stopped.
            assertFalse(device.screen(), device.screen().contains("(spinner)") || device.screen().contains("1. "));
        } finally {
            // Restoring the file in finally keeps the feed in place for later tests even when an
            // assertion above fails.
            assertTrue(hidden.renameTo(feed));
        }
    }

    @Test
    public void aDownloadErrorShowsItsMessage() throws Exception {
        // Episode 1's URL is pointed at a file the server does not have, so its download fails
        // with 404.
        Device device = reopenWithSavedPlaylistChanged(openList(), EPISODES + "episode1.mp3", EPISODES + "missing.mp3");
        device.longPress("The Examined Life").choose("Download").waitSeconds(1);
        assertEquals("HTTP 404 File not found", ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen(), device.screen().contains("  1. The Examined Life | Error\n"));

        device.tap("The Examined Life").menu("Download").waitSeconds(1);
        // The episode screen shows the same error message after its status label.
        assertTrue(device.screen(), device.screen().contains("  Error: HTTP 404 File not found\n"));
    }

    @Test
    public void goToTheCurrentTrackShowsOnlyWhileTheListPlaysAndOtherwiseSaysThereIsNone() {
        Device device = openList();
        assertFalse(device.screen(), device.screen().contains("[Go to current track]"));
        // The item is hidden, so it cannot be tapped; the handler is called directly to reach the
        // "No track is playing" case.
        device.activity().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Joins the menu's titles in order with single spaces, for example "Play Delete Share". An
     * empty menu gives "".
     */
    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i > 0 ? " " : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }
}
