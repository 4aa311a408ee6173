package philosophy.quotes.dubapps;

import android.widget.Toast;

/**
 * The runnable class used when the podcast track info cannot be shown.
 */
final class TrackInfoToastRunnable implements Runnable {
  final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.

  TrackInfoToastRunnable(Podcast_1587043532_d78a6628e4 podcast) {
    this.podcast = podcast;
  }
  
  /**
   * Only the wait dialog is removed. The track fields and trackInfoShown keep their earlier
   * values.
   */
  @Override
  public void run() {
    // Get rid of the wait... dialog now that we're done.
    podcast.removeDialog(3);
    
    // Tell the user that the track info is unavailable.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
