package philosophy.quotes.dubapps;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Setup shared by the app's preference screens.
 */
public class PreferenceUtils {

    /**
     * Stores the default value of every podcast preference that has none yet, so screens that read
     * the settings before this one was opened see the same values it shows.
     */
    public static void setUp(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
