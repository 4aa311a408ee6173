/*
 * Robolectric tests open "Stoic Readings" from the launcher and check the whole flow through the
 * AudioService the screens drive. They cover the feed-filled and saved episode list, reloading an
 * edited saved file and refreshing, and streaming, pausing, seeking and rewinding through the
 * episode screen's menus. They also cover download mode and resume points across episodes,
 * switching between this podcast and "Letters on Ethics", and the track info dialog. Each test
 * starts again from Device.start.
 */
package philosophy.quotes.dubapps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the podcast Podcast_1587043532_d78a6628e4 ("Stoic Readings"), from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast_1587043532_d78a6628e4Test {
    /**
     * These are the three rows in feed order, indented two spaces and numbered.
     */
    private static final String ROWS = "  1. Meditations, Book One\n  2. On the Shortness of Life\n  3. The Handbook\n";

    private static Device openPodcast() {
        // The two-second wait gives the feed time to be fetched and the list filled.
        return Device.start().tap("Stoic Readings").waitSeconds(2);
    }

    private static AudioService service() {
        // The service is looked up on each call, so assertions read its current state.
        return HostContext.service(AudioService.class);
    }

    @Test
    public void theEpisodeListFillsFromTheFeedAndIsSaved() {
        Device device = openPodcast();

        assertTrue(device.screen(), device.screen().contains(ROWS));
        // getItem is zero-based, so index 2 is the third row, The Handbook.
        AudioItem handbook = Podcast_1587043532_d78a6628e4_PlaylistManager.getCurrentPlaylist().getItem(2);
        assertEquals("http://localhost:8089/podcasts/podcast43/episode3.mp3", handbook.uri);
        // For this same episode the seekbar later reads 0/750000, a thousand times this value.
        assertEquals(750, handbook.duration);
        // SAVED means the expanded feed was written to the playlist file after the list filled.
        assertEquals(PlaylistStatus.SAVED, Podcast_1587043532_d78a6628e4_PlaylistManager.readStatus(device.activity()));
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylistAndRefreshExpandsTheFeedAgain() throws Exception {
        // Going back to the launcher before editing means the next tap opens the list again and
        // loads the edited file rather than the feed.
        Device device = openPodcast().back().editAppFile("Podcast_1587043532_d78a6628e4_playlist.json", "The Handbook", "Saved Handbook");
        device.tap("Stoic Readings").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("  3. Saved Handbook\n"));

        device.menu("Refresh");
        assertTrue(device.screen(), device.screen().contains("[Refresh (spinner)]"));
        device.waitSeconds(2);
        assertTrue(device.screen(), device.screen().contains(ROWS));
        assertFalse(device.screen(), device.screen().contains("(spinner)"));
    }

    @Test
    public void aTappedEpisodeOpensStreamsPausesSeeksAndItsMenusControlIt() {
        Device device = openPodcast().tap("On the Shortness of Life");
        assertEquals(Podcast_1587043532_d78a6628e4_Episode.class, device.activity().getClass());
        // "2 of 3" is the episode's position in the playlist, followed by its date.
        assertTrue(device.screen(), device.screen().contains("  On the Shortness of Life\n  2 of 3\n  Apr 8, 2020\n"));
        assertTrue(device.screen(), device.screen().contains("  25:05\n  Seneca: life is long enough, if we know how to use it.\n"));

        device.longPress("play").choose("Stream").waitSeconds(2);
        assertEquals("http://localhost:8089/podcasts/podcast43/episode2.mp3", service().getCurrentItem().uri);
        assertTrue(service().isPlaying() && service().isStreaming());
        device.seek(60);
        // Positions are in milliseconds, so a seek to 60 s must leave the position at 60000 or
        // later.
        assertTrue(service().getPosition() >= 60000);
        device.longPress("pause").choose("Pause");
        assertTrue(service().isPaused());
        // While paused, the elapsed time shows the sought position, 60000 ms = 1:00.
        assertTrue(device.screen(), device.screen().contains("[play]") && device.screen().contains("  1:00\n"));

        device.tap("play").waitSeconds(1);
        // Resuming keeps the position rather than starting from zero.
        assertTrue(service().isPlaying() && service().getPosition() >= 60000);
        assertTrue(device.screen(), device.screen().contains("[pause]"));
        device.tap("pause").longPress("play").choose("Rewind");
        assertEquals(0, service().getPosition());
        device.menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());

        device.menu("Preferences");
        assertEquals(PodcastPreferences.class, device.activity().getClass());
    }

    @Test
    public void inDownloadModeAnEpisodeIsDownloadedFirstAndThenPlaysFromTheFile() {
        // The play mode is changed from the episode screen's menu, and back() returns to that
        // episode.
        Device device = openPodcast().tap("The Handbook").menu("Preferences").tap("Default play mode")
                .choose("Download first, then play").back();

        // Three seconds covers the download and the start of local playback.
        device.tap("play").waitSeconds(3);
        assertTrue(service().isPlaying() && service().isLocalPlayback());
        assertEquals("The Handbook", service().getTrackTitle());
        assertTrue(device.screen(), device.screen().contains("[pause]"));

        // Delete is reached through the play button's long-press menu once playback is paused.
        device.tap("pause").longPress("play").choose("Delete").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("  Deleted\n"));
    }

    @Test
    public void aDownloadThatEndsWhileAnotherEpisodePlaysKeepsItsOwnResumePoint() {
        // Episode 2 is streamed and sought to 60 s before The Handbook is downloaded and played in
        // download mode.
        Device device = openPodcast().tap("On the Shortness of Life").tap("play").waitSeconds(1).seek(60).back().tap("The Handbook")
                .menu("Preferences").tap("Default play mode").choose("Download first, then play").back();
        device.tap("play").waitSeconds(3).menu("Stop").back().tap("The Handbook");
        // The Handbook's seekbar starts at 0 of its 750000 ms, so episode 2's 60 s position was
        // not carried over to it.
        assertTrue(device.screen(), device.screen().contains("  seekbar 0/750000\n"));
    }

    /** Also for the episode screen of Podcast_1587046070_29688cee84 ("Letters on Ethics"). */
    @Test
    public void anotherPodcastMovingToItsNextEpisodeLeavesTheShownEpisode() {
        // Seeking to 170 s and waiting nine seconds lets playback move on to the next episode of
        // "Letters on Ethics", while this podcast's The Handbook is the episode on screen.
        Device device = Device.start().tap("Letters on Ethics").waitSeconds(2).tap("The Morning Rule").tap("play").waitSeconds(1).seek(170)
                .back().back().tap("Stoic Readings").waitSeconds(1).tap("The Handbook").waitSeconds(9);
        assertEquals("What Is Up to Us", service().getCurrentItem().title);
        // The screen keeps showing The Handbook even though the player has moved to the other
        // podcast's episode.
        assertTrue(device.screen(), device.screen().contains("  The Handbook\n  3 of 3\n"));

        // The same check in reverse: this podcast's first episode plays on into its second while
        // the other podcast's episode is shown.
        device.back().tap("Meditations, Book One").tap("play").waitSeconds(1).seek(170).back().back().tap("Letters on Ethics").waitSeconds(1)
                .tap("The Morning Rule").waitSeconds(9);
        assertEquals("On the Shortness of Life", service().getCurrentItem().title);
        assertTrue(device.screen(), device.screen().contains("  The Morning Rule\n  1 of 2\n"));
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleDescriptionAndTheTagsOfItsFile() {
        Device device = openPodcast().longPress("Meditations, Book One").choose("Track info").waitSeconds(1);
        // The dialog lists the Artist, Album and Year read from the file's tags before the
        // episode's description.
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  Track info\n  Meditations, Book One\n  Artist\n  Marcus Aurelius\n"
                + "  Album\n  Stoic Readings\n  Year\n  2020\n  Description\n  Marcus Aurelius on what he learned from each of his teachers.\n  [OK]\n"));

        // The row is found by its "3." prefix. That file has no tag rows, so the description
        // follows the title directly.
        device.choose("OK").longPress("3.").choose("Track info").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  Track info\n  The Handbook\n  Description\n"
                + "  Epictetus on what is up to us, and what is not.\n  [OK]\n"));
    }
}
