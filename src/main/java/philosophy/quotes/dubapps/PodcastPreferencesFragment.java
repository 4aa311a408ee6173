/*
 * Builds the settings list from XML and keeps each list preference's summary showing the text of
 * its chosen entry. The change listener is registered on resume and removed on pause, so summaries
 * update only while the screen is visible.
 */
package philosophy.quotes.dubapps;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
    implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceUtils.setUp(this);
        
        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Set here because the listener only reports changes made after it is registered.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so such changes are skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    
    
}
