/*
 * Robolectric tests open "Letters on Ethics" from the launcher and check its two-episode list,
 * which is filled from the feed and saved, then reloaded after a file edit and refreshed. They
 * also cover streaming, pausing, seeking and rewinding on the episode screen, download-first
 * playback, and "Go to current track". A corrupted saved file has to end its load with
 * ERROR_LOADING. Leaving a paused episode must stop its blinking clock, and the track info dialog
 * is checked as well. Playback state is read from the AudioService through service().
 */
package philosophy.quotes.dubapps;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the podcast "Letters on Ethics" (Podcast_1587046070_29688cee84), from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Podcast_1587046070_29688cee84Test {
    /**
     * These are the two rows in feed order, indented and numbered.
     */
    private static final String ROWS = "  1. The Morning Rule\n  2. What Is Up to Us\n";
    /**
     * This URL is compared with getItem(1), the second entry, because the index is zero-based.
     */
    private static final String EPISODE_2 = "http://localhost:8089/podcasts/podcast46/episode2.mp3";

    private static Device openPodcast() {
        // The two-second wait gives the feed time to be fetched and the list filled.
        return Device.start().tap("Letters on Ethics").waitSeconds(2);
    }

    private static AudioService service() {
        return HostContext.service(AudioService.class);
    }

    @Test
    public void theEpisodeListFillsFromTheFeed() {
        Device device = openPodcast();

        assertTrue(device.screen(), device.screen().contains(ROWS));
        AudioItem episode = Podcast_1587046070_29688cee84_PlaylistManager.getCurrentPlaylist().getItem(1);
        assertEquals(EPISODE_2, episode.uri);
        // This is the second episode's duration as parsed from the feed.
        assertEquals(754, episode.duration);
        assertEquals(PlaylistStatus.SAVED, Podcast_1587046070_29688cee84_PlaylistManager.readStatus(device.activity()));
    }

    @Test
    public void aSecondStartLoadsTheSavedListAndRefreshExpandsTheFeedAgain() throws Exception {
        // Leaving first means the next tap opens the list again and loads the edited saved file.
        Device device = openPodcast().back().editAppFile("Podcast_1587046070_29688cee84_playlist.json", "The Morning Rule", "Saved Rule");
        device.tap("Letters on Ethics").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("  1. Saved Rule\n"));

        device.menu("Refresh");
        assertTrue(device.screen(), device.screen().contains("[Refresh (spinner)]"));
        device.waitSeconds(2);
        assertTrue(device.screen(), device.screen().contains(ROWS));
        assertFalse(device.screen(), device.screen().contains("(spinner)"));
    }

    @Test
    public void aTappedEpisodeOpensItsScreenAndStreamsPausesAndSeeks() {
        Device device = openPodcast().tap("What Is Up to Us");
        assertEquals(Podcast_1587046070_29688cee84_Episode.class, device.activity().getClass());
        // Before any download, the screen shows "Not downloaded" and a play button.
        assertTrue(device.screen(), device.screen().contains("  What Is Up to Us\n  2 of 2\n  Feb 10, 2020\n  Not downloaded\n  [play]\n"));

        device.tap("play").waitSeconds(2);
        assertTrue(service().isStreaming());
        assertTrue(device.screen(), device.screen().contains("  Streaming\n  [pause]\n"));
        device.seek(60);
        // Positions are in milliseconds, so a seek to 60 s gives at least 60000.
        assertTrue(service().getPosition() >= 60000);
        device.tap("pause");
        assertTrue(service().isPaused());
        // The paused clock shows the sought position, 60000 ms = 1:00.
        assertTrue(device.screen(), device.screen().contains("  Paused\n  [play]\n  1:00\n"));
    }

    @Test
    public void inTheOtherPlayModePlayDownloadsTheEpisodeFirstThenPlaysIt() {
        // The play mode is changed from the episode screen's menu, and back() returns to that
        // episode.
        Device device = openPodcast().tap("The Morning Rule").menu("Preferences").tap("Default play mode").choose("Download first, then play").back();
        // Three seconds covers the download and the start of playback from the file.
        device.tap("play").waitSeconds(3);
        assertTrue(device.screen(), device.screen().contains("  Playing\n  [pause]\n"));
        assertTrue(service().isPlaying() && service().isLocalPlayback());
    }

    @Test
    public void theEpisodesMenusStopRewindAndGoToTheCurrentTrack() {
        Device device = openPodcast().tap("The Morning Rule").tap("play").waitSeconds(2).seek(30);
        device.longPress("pause").choose("Pause");
        assertTrue(service().isPaused());
        device.longPress("play").choose("Rewind");
        // Rewind goes back to 0 from the sought 30 s while paused.
        assertEquals(0, service().getPosition());

        // The Morning Rule is still the current track, so "Go to current track" switches away from
        // the episode shown.
        device.back().tap("What Is Up to Us").menu("Go to current track");
        assertTrue(device.screen(), device.screen().contains("  The Morning Rule\n  1 of 2\n"));
        device.menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void aSavedListThatCannotBeReadEndsTheLoadWithAnError() {
        // A double quote is placed inside the saved title.
        Device device = openPodcast().back().editAppFile("Podcast_1587046070_29688cee84_playlist.json", "The Morning Rule", "The Morning \"Rule");
        // The load service is started directly with the file name rather than by reopening the
        // list, so only the load's status is checked.
        device.activity().startService(Podcast_1587046070_29688cee84_PlaylistManager.createLoadIntent(device.activity(), "Podcast_1587046070_29688cee84_playlist.json"));
        device.waitSeconds(1);
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast_1587046070_29688cee84_PlaylistManager.readStatus(device.activity()));
    }

    @Test
    public void leavingAPausedEpisodeStopsItsTimeBlinking() {
        Device device = openPodcast().tap("The Morning Rule").tap("play").waitSeconds(2).tap("pause");
        // The view is kept after leaving so its visibility can still be read once the screen is
        // gone.
        View time = device.activity().findViewById(R.id.time_current);
        device.back().waitSeconds(1);
        int visibility = time.getVisibility();
        device.waitSeconds(0.5);
        // Two readings half a second apart must match, so the paused clock no longer toggles after
        // the screen is left.
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleDescriptionAndTags() {
        Device device = openPodcast().longPress("What Is Up to Us").choose("Track info").waitSeconds(1);
        // This file's tags give an Artist and a Year but no Album.
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  Track info\n  What Is Up to Us\n  Artist\n  Epictetus\n  Year\n  2021\n"
                + "  Description\n  Epictetus on the things we control and the things we do not.\n  [OK]\n"));

        device.choose("OK").longPress("The Morning Rule").choose("Track info").waitSeconds(1);
        // The first episode's file gives no tag rows, so the description follows the title
        // directly.
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  Track info\n  The Morning Rule\n  Description\n"
                + "  Marcus Aurelius on meeting the day's difficult people.\n  [OK]\n"));
    }
}
