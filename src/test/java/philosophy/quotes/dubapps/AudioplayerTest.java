/*
 * Drives the audio player from the launcher through Device and checks both the printed screen and
 * AudioService's state. Each test opens the player by tapping its launcher entry. Several tests
 * leave the player, edit the playlist file it saved and open it again, so the second start reads
 * the edited file. Screen assertions compare text as Device.screen prints it, with list rows
 * numbered and their lines joined by " | ". Playback position, state and track come from the
 * service held by HostContext.
 */
package philosophy.quotes.dubapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The audio player's jobs, from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerTest {
    /**
     * The playlist as Device prints a list: a two-space indent, the 1-based position, then the
     * row's text.
     */
    private static final String ROWS = "  1. Morning Bell\n  2. Evening Bell\n  3. A Lecture on Stoicism\n  4. Philosophy Radio\n";

    private static Device openPlayer() {
        // The two-second wait lets the list load and be saved before a test looks at it.
        return Device.start().tap("Audio Player").waitSeconds(2);
    }

    private static AudioService service() {
        return HostContext.service(AudioService.class);
    }

    /** Leaves the player, changes its saved playlist file and opens the player again. */
    private static Device reopenWithSavedPlaylistChanged(Device device, String from, String to) throws Exception {
        // back leaves the player first. editAppFile then waits a second for the saved file and
        // replaces every occurrence of from, so the reopened player starts from the edited file.
        return device.back().editAppFile("Audioplayer_1586518118_9ffe18f4bd_playlist.json", from, to).tap("Audio Player").waitSeconds(1);
    }

    @Test
    public void listsTheTracksWithTheStationExpandedIntoItsLiveStream() {
        Device device = openPlayer();

        assertTrue(device.screen(), device.screen().contains(ROWS));
        // Index 3 is the fourth row, the station, which must have been turned into a live stream
        // source.
        AudioItem station = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getCurrentPlaylist().getItem(3);
        assertEquals("http://localhost:8089/audio/station/live.wav", station.uri);
        assertTrue(station.source.isLive());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.readStatus(device.activity()));
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylistAndRefreshExpandsItAgain() throws Exception {
        // "Saved Bell" exists only in the edited file, so seeing it proves that the second start
        // read the saved playlist.
        Device device = reopenWithSavedPlaylistChanged(openPlayer(), "Morning Bell", "Saved Bell");
        assertTrue(device.screen(), device.screen().contains("  1. Saved Bell\n"));

        device.menu("Refresh");
        // While the list is being refreshed, the Refresh item carries an action view, which Device
        // prints as "(spinner)". Once the list is rebuilt, the spinner is gone.
        assertTrue(device.screen(), device.screen().contains("[Refresh (spinner)]"));
        device.waitSeconds(2);
        assertTrue(device.screen(), device.screen().contains(ROWS));
        assertFalse(device.screen(), device.screen().contains("(spinner)"));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() {
        Device device = openPlayer().tap("Morning Bell").waitSeconds(2);
        String screen = device.screen();
        assertTrue(screen, screen.contains("  Morning Bell\n  0:01\n  seekbar 1"));
        // Device.MEDIA_DURATION of 180000 ms is the seek bar's maximum and shows as 3:00.
        assertTrue(screen, screen.contains("/180000\n  3:00\n") && screen.contains("[pause]") && !screen.contains("[play]"));
        assertTrue(screen, screen.contains("  1. Morning Bell | Playing\n"));

        // seek(90) sets the progress to 90000, so the service's position must be at least 90
        // seconds and the clock must read 1:30.
        device.seek(90);
        assertTrue(service().getPosition() >= 90000);
        assertTrue(device.screen(), device.screen().contains("  1:30\n"));

        device.tap("pause");
        assertTrue(service().isPaused());
        assertTrue(device.screen(), device.screen().contains("[play]") && device.screen().contains("  1. Morning Bell | Paused\n"));

        device.tap("next").waitSeconds(1);
        assertEquals("Evening Bell", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        device.tap("prev").waitSeconds(1);
        assertEquals("Morning Bell", service().getTrackTitle());

        device.menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(device.screen(), device.screen().contains("  No track\n") && device.screen().contains("[play]"));
    }

    @Test
    public void aTrackThatCannotBePlayedReportsItAndStops() throws Exception {
        // The saved track file name is changed to one the stub server has no file for, so playback
        // of Morning Bell fails.
        Device device = reopenWithSavedPlaylistChanged(openPlayer(), "morning_bell.wav", "missing.wav").tap("Morning Bell").waitSeconds(1);

        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(device.screen(), device.screen().contains("  Unable to play Morning Bell\n") && device.screen().contains("[play]"));
    }

    @Test
    public void shuffleAndRepeatChangeWithToastsAreRememberedAndDecideWhatPlaysNext() {
        Device device = openPlayer().tap("indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        device.tap("indicator_repeat");
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        // Seeking to 179.5 s of 180 leaves half a second. After two more seconds, repeating the
        // current track must have restarted it, so the position is back under 3 seconds.
        device.tap("Morning Bell").waitSeconds(1).seek(179.5).waitSeconds(2);
        assertEquals("Morning Bell", service().getCurrentItem().title);
        assertTrue(service().isPlaying() && service().getPosition() < 3000);

        List<AudioItem> order = service().getPlaylist().shuffledItems;
        int position = order.indexOf(service().getCurrentItem());
        device.tap("next").waitSeconds(1);
        // With shuffle on, next follows shuffledItems: the item after the current one, or Morning
        // Bell when the current one is last in that order.
        assertEquals(position + 1 < order.size() ? order.get(position + 1).title : "Morning Bell", service().getCurrentItem().title);

        device.menu("Repeat all tracks");
        SharedPreferences preferences = device.activity().getSharedPreferences("philosophy.quotes.dubapps.AudioActivity", Context.MODE_PRIVATE);
        // Both preferences are checked in one string; after "Repeat all tracks" they must read
        // SHUFFLE and ALL_TRACKS.
        assertEquals("SHUFFLE ALL_TRACKS", preferences.getString("PLAYLIST_MODE", null) + " " + preferences.getString("REPEAT_MODE", null));

        // The player is stopped, left and reopened, and the remembered modes must show as checked
        // items in the Repeat and Shuffle submenus.
        device.menu("Stop").back().tap("Audio Player").waitSeconds(1).menu("Repeat");
        Menu repeat = device.openMenu();
        assertTrue(repeat.findItem(R.id.repeat_mode_all).isChecked());
        device.back().menu("Shuffle");
        assertTrue(device.openMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfAFileShowsItsTitleAndDescription() {
        Device device = openPlayer().longPress("Morning Bell").choose("Track info").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  Track info\n  Morning Bell\n  Description\n  A bell to begin the day's reading.\n  [OK]\n"));

        device.choose("OK").longPress("A Lecture on Stoicism").choose("Track info").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  Track info\n  A Lecture on Stoicism\n  Description\n  What is in our power, and what is not.\n  [OK]\n"));
    }

    @Test
    public void trackInfoOfTheStationShowsItsStatusUnlessItHasNoStatusPage() throws Exception {
        Device device = openPlayer().longPress("Philosophy Radio").choose("Track info").waitSeconds(1);
        String screen = device.screen();
        assertTrue(screen, screen.contains("  Philosophy Radio\n\nPhilosophy Radio\n  Station\n  Online\nListeners: 12 (30 unique)\n"));
        assertTrue(screen, screen.contains("Bitrate: 128 kbps\n  Description\n  Talks and readings, live.\n"));

        // Slashes appear escaped in the saved JSON, hence "\\/" in these literals. Dropping the
        // station path segment leaves a stream without a status page, so the dialog shows only the
        // description.
        device = reopenWithSavedPlaylistChanged(device.choose("OK"), "\\/station\\/live.wav", "\\/live.wav");
        device.longPress("Philosophy Radio").choose("Track info").waitSeconds(1);
        assertTrue(device.screen(), device.screen().contains("-- dialog\n  Track info\n  Philosophy Radio\n  Description\n  Talks and readings, live.\n  [OK]\n"));
    }

    @Test
    public void aPlayerMadeAgainWhileItsListStillLoadsShowsTheTrackInfoItWasFetching() {
        Device device = openPlayer();
        AudioItem bell = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getCurrentPlaylist().getItem(0);
        // The manager is still loading the list, so the player made again has none yet.
        device.activity().getSharedPreferences("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // This bundle is given to setup as the saved instance state, with the item that was being
        // fetched put under "GettingTrackInfo".
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", bell);

        // Android shows the progress dialog that was showing again, which fetches the info anew.
        Robolectric.buildActivity(Audioplayer_1586518118_9ffe18f4bd.class).setup(state).get().showDialog(3);
        device.waitSeconds(1);
        // The description has to be found inside the dialog's own view tree, not in the
        // activity's.
        assertTrue(device.find(device.dialog().getWindow().getDecorView(), "A bell to begin the day's reading.") != null);
    }
}
