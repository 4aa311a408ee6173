/*
 * Checks the preferences screen against what it stores. On a fresh app the default play mode is
 * STREAM. Choosing "Download first, then play" stores the enum name DOWNLOAD under
 * DEFAULT_PLAY_MODE, after which getDefaultPlayMode returns DOWNLOAD and the row shows the entry's
 * label. Up then closes the screen, leaving no activity.
 */
package philosophy.quotes.dubapps;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingThePlayModeStoresItsNameAndShowsItsEntry() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        Device device = Device.open(PodcastPreferences.class);
        assertTrue(device.screen(), device.screen().startsWith("== PodcastPreferences: \"Preferences\" [Up]\n  1. Default play mode | Stream\n"));

        device.tap("Default play mode").choose("Download first, then play");

        // The stored value is the enum name, not the label shown in the list.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(device.activity()).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(device.activity()));
        assertTrue(device.screen(), device.screen().contains("1. Default play mode | Download first, then play\n"));
        device.up();
        assertEquals(null, device.activity());
    }
}
