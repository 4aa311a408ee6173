package philosophy.quotes.dubapps;

/**
 * The runnable class used to display a podcast track info dialog without metadata.
 */
final class TrackInfoLoadFailedRunnable implements Runnable {
  final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.
  final AudioItem item; // The AudioItem that has been prepared.

  TrackInfoLoadFailedRunnable(Podcast_1587043532_d78a6628e4 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  /**
   * Unlike the metadata listener, this saves the paused state before filling in the fields. Every
   * metadata field is cleared because none was loaded.
   */
  @Override
  public void run() {
    // Get rid of the wait... dialog now that we're done.
    podcast.removeDialog(3);
    podcast.removePlayerMinimal();
    podcast.savePausedState();
    
    // Show the track metadata properties.
    podcast.trackTitle = item.title;
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackGenre = "";
    podcast.trackDescription = item.description;
    podcast.storeTrackInfoToPreferences();
    podcast.trackInfoShown = true;
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
