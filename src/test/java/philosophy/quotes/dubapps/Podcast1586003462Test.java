/*
 * Drives the podcast Podcast_1586003462_b6ce74561e through Device from the launcher screen, and
 * checks the rendered screen text and the AudioService instance that HostContext keeps. Each test
 * opens the list, which fills from the feed the stub server serves, then acts on rows, the episode
 * screen and the menus. Assertions match exact screen text, so row numbers, indentation and
 * newlines are part of each expected string.
 */
package philosophy.quotes.dubapps;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the podcast Podcast_1586003462_b6ce74561e (downloads and share off), from the
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast1586003462Test {
    /**
     * The three list rows in feed order as screen() renders them, with two spaces of indent each.
     */
    private static final String ROWS = "  1. Heraclitus and the River\n  2. Epicurus on Pleasure\n  3. Hume's Fork\n";

    private static Device openList() {
        return Device.start().tap("Thinkers in Brief").waitSeconds(2);
    }

    /**
     * The service that HostContext created for the app, or null when none runs.
     */
    private static AudioService service() {
        return HostContext.service(AudioService.class);
    }

    private static void assertShows(Device device, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in\n" + device.screen(), device.screen().contains(text));
        }
    }

    @Test
    public void theListFillsFromTheFeedIsSavedReloadedAndRefreshedFromTheFeed() throws Exception {
        Device device = openList();
        assertShows(device, ROWS);
        // Item 1 is the second row; its duration 3900 is the 1:05:00 that the episode screen
        // shows.
        AudioItem episode = Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist().getItem(1);
        assertEquals("http://localhost:8089/podcasts/podcast86/episode2.mp3 3900 Thinkers in Brief",
                episode.uri + " " + episode.duration + " " + episode.album);
        assertEquals(PlaylistStatus.SAVED, Podcast_1586003462_b6ce74561e_PlaylistManager.readStatus(device.activity()));

        // Editing the saved JSON and reopening the list shows the edited title, so the list comes
        // from the saved file, not the feed.
        device.back().editAppFile("Podcast_1586003462_b6ce74561e_playlist.json", "Hume's Fork", "Saved Fork").tap("Thinkers in Brief").waitSeconds(1);
        assertShows(device, "  3. Saved Fork\n");

        // Refresh fetches the feed again: the menu item shows a spinner until the fetch ends, and
        // afterwards the original titles replace the edit.
        device.menu("Refresh");
        assertShows(device, "[Refresh (spinner)]");
        device.waitSeconds(2);
        assertShows(device, ROWS);
        assertFalse(device.screen(), device.screen().contains("(spinner)"));
    }

    @Test
    public void aTappedEpisodeOpensItsScreenAndUpReturnsToTheList() {
        Device device = openList().tap("Epicurus on Pleasure");
        assertTrue(device.activity() instanceof Podcast_1586003462_b6ce74561e_Episode);
        assertShows(device, "  Epicurus on Pleasure\n  2 of 3\n  Apr 8, 2020\n", "  1:05:00\n  The quiet pleasures of friendship, bread and water.\n");

        // Up returns to the podcast list, not to the launcher.
        device.up();
        assertTrue(device.activity() instanceof Podcast_1586003462_b6ce74561e);
        assertShows(device, ROWS);
    }

    @Test
    public void theEpisodeStreamsPausesRewindsAndStops() {
        Device device = openList().tap("Epicurus on Pleasure").tap("play").waitSeconds(2);
        assertTrue(service().isPlaying() && service().isStreaming());
        assertEquals("Epicurus on Pleasure", service().getCurrentItem().title);
        // The expected position is split in two because the milliseconds after the leading 1 vary;
        // the served file lasts 180000 ms, or 3:00, not the feed's 1:05:00.
        assertShows(device, "  Streaming\n  [pause]\n  0:01\n  seekbar 1", "/180000\n  3:00\n");

        device.tap("pause");
        assertTrue(service().isPaused());
        assertShows(device, "  Paused\n  [play]\n");
        device.tap("play");
        assertTrue(service().isPlaying());
        assertShows(device, "  Streaming\n  [pause]\n");

        // A long press on the play button opens the track menu, here with Pause, Stop and Rewind
        // because the episode is playing.
        device.longPress("pause");
        assertShows(device, "-- menu: Track\n  1. Pause\n  2. Stop\n  3. Rewind\n");
        device.choose("Rewind");
        assertTrue(service().getPosition() < 1000);
        assertShows(device, "  0:00\n  seekbar 0/180000\n");

        device.menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void inDownloadModeStreamStreamsAndPlayDownloadsTheEpisodeThenPlaysTheFile() {
        // With download-first as the default, a long press offers Stream as the first choice, and
        // a plain tap on play downloads the episode before playing the file.
        Device device = openList().tap("Hume's Fork").menu("Preferences").tap("Default play mode")
                .choose("Download first, then play").back().longPress("play");
        assertShows(device, "-- menu: Track\n  1. Stream\n");
        device.choose("Stream").waitSeconds(1);
        assertTrue(service().isPlaying() && service().isStreaming());

        device.menu("Stop").tap("play").waitSeconds(3);
        assertTrue(service().isPlaying() && service().isLocalPlayback());
        assertEquals("Hume's Fork", service().getCurrentItem().title);
        assertShows(device, "  Playing\n  [pause]\n");

        // Once the episode is downloaded, the track menu offers Play and Delete instead of Stream.
        device.menu("Stop").longPress("play");
        assertShows(device, "-- menu: Track\n  1. Play\n  2. Delete\n");
        device.choose("Play").waitSeconds(2).menu("Rewind");
        assertTrue(service().isLocalPlayback() && service().getPosition() < 1000);

        // The list row menu for the same episode adds Delete to the playback choices while the
        // file exists.
        device.up().longPress("3.");
        assertShows(device, "-- menu: Hume's Fork\n  1. Pause\n  2. Stop\n  3. Rewind\n  4. Delete\n");
        device.choose("Stop").longPress("3.");
        assertShows(device, "-- menu: Hume's Fork\n  1. Play\n  2. Delete\n");
        device.choose("Play").waitSeconds(1);
        assertTrue(service().isPlaying() && service().isLocalPlayback());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeFromTheListAndFromAnotherEpisode() {
        // Going up while an episode plays marks its row with | Playing.
        Device device = openList().tap("Epicurus on Pleasure").tap("play").waitSeconds(1).up().waitSeconds(1);
        assertShows(device, "  2. Epicurus on Pleasure | Playing\n");

        device.menu("Go to current track");
        assertShows(device, "  Epicurus on Pleasure\n  2 of 3\n");

        // Go to current track from another episode's screen also opens the playing episode, whose
        // button shows pause.
        device.up().tap("Heraclitus and the River").menu("Go to current track");
        assertShows(device, "  Epicurus on Pleasure\n  2 of 3\n", "[pause]");
    }

    @Test
    public void theRowMenuStreamsPausesRewindsAndStopsAndTheListMenuSetsRepeatAndOpensPreferences() {
        Device device = openList().longPress("1.");
        assertShows(device, "-- menu: Heraclitus and the River\n  1. Stream\n");
        device.choose("Stream").waitSeconds(2);
        assertTrue(service().isPlaying() && service().isStreaming());
        assertShows(device, "  1. Heraclitus and the River | Playing\n");

        device.longPress("1.").choose("Pause");
        assertTrue(service().isPaused());
        device.longPress("1.").choose("Rewind");
        // Rewind from the row menu puts a paused stream back at exactly 0.
        assertEquals(0, service().getPosition());
        device.longPress("1.").choose("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());

        device.longPress("2.").choose("Stream").waitSeconds(1).menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());

        device.menu("Repeat all tracks");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // The repeat mode is also stored by name under REPEAT_MODE in the SoundBoardActivity
        // preferences.
        assertEquals("ALL_TRACKS", device.activity().getSharedPreferences("philosophy.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        device.menu("Preferences");
        assertTrue(device.activity() instanceof PodcastPreferences);
    }
}
