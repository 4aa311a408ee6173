/*
 * Checks that a play request for a playlist the service does not hold loads that list first and
 * then plays the requested track. The test writes a playlist file and starts AudioService with a
 * PLAY intent. The intent carries a track index, the playlist id and a pending intent that loads
 * the file. The test then waits a second and reads the service's state.
 */
package philosophy.quotes.dubapps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playingATrackOfAListItDoesNotHoldLoadsTheListFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opening MainActivity builds a fresh Device, whose constructor clears HostContext before
        // the service is started.
        Device device = Device.open(MainActivity.class);
        String fileName = "Audioplayer_1586518118_9ffe18f4bd_playlist.json";
        Playlist playlist = new Playlist.PlaylistBuilder(context).withResources(context, R.array.Audioplayer_1586518118_9ffe18f4bd_track_files,
                R.array.Audioplayer_1586518118_9ffe18f4bd_track_titles, R.array.Audioplayer_1586518118_9ffe18f4bd_track_descriptions,
                R.array.Audioplayer_1586518118_9ffe18f4bd_track_types).build();
        // The PLAY extras and the assertions refer to this id, and the load intent below is
        // created with the same file name.
        playlist.id = "saved list";
        playlist.folder = "Audioplayer_1586518118_9ffe18f4bd/playlist_8";
        new Playlist.PlaylistFile(playlist).write(context, fileName);

        // Track index 1 is the second track, which the assertion expects to be "Evening Bell".
        Intent play = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", 1)
                .putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_ID", "saved list")
                .putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(),
                        Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.createLoadIntent(context, fileName), 0));
        context.startService(play);
        // The service works asynchronously; waitSeconds gives it one second of real time and
        // main-looper time.
        device.waitSeconds(1);

        AudioService service = HostContext.service(AudioService.class);
        assertEquals("saved list", service.getPlaylist().id);
        assertEquals("Evening Bell", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
