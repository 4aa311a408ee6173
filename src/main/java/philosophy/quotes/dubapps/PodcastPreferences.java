/*
 * Shows the podcast settings screen: a preferences fragment under a toolbar with an up button,
 * with screen views recorded by Analytics. getDefaultPlayMode reads the play mode that this
 * screen's fragment stores in the default shared preferences.
 */
package philosophy.quotes.dubapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{

    protected Toolbar toolbar;
    
    public static PlayMode getDefaultPlayMode(Context context)
    {
        // STREAM is used when the key is absent. A stored string that is not a PlayMode name makes
        // valueOf throw.
        PlayMode result = PlayMode.STREAM;

        // PodcastPreferencesFragment looks up this same key, so both places must match.
        String defPlayModeKey = "DEFAULT_PLAY_MODE";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            String playMode = prefs.getString(defPlayModeKey, PlayMode.STREAM.name());
            result = PlayMode.valueOf(playMode);
        }
        
        return result;    
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Analytics.init(this);
        
        setContentView(R.layout.podcast_preferences_layout);
        // Add Preferences Fragment to layout
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);        
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            // Hides the app icon so that only the up arrow shows.
            ab.setDisplayShowHomeEnabled(false);
    
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            
            ab.setTitle(R.string.options_menu_preferences);
        }
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Up closes this activity and returns to whatever started it.
        if (id == android.R.id.home)
        {
            finish();
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onStart()
    {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Ends the ad and analytics work that was running while the screen was visible.
        AdLoader.onStop(this);
        Analytics.stopTracking(this);
    }

    
    
}
