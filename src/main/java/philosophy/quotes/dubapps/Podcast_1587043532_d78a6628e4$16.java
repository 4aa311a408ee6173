package philosophy.quotes.dubapps;

/**
 * The metadata listener class used to display a podcast track info dialog.
 */
final class Podcast_1587043532_d78a6628e4$16 implements MetadataListener {

  final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.
  final AudioItem item;   // The AudioItem that has metadata.
  
  Podcast_1587043532_d78a6628e4$16(Podcast_1587043532_d78a6628e4 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * With null metadata, artist, album and year are set to empty strings so values from an earlier
   * track are not shown. Genre is always cleared. The fields are stored before dialog 2 is shown.
   */
  @Override
  public void onMetadataLoaded(TrackMetadata metadata) {
    // Get rid of the wait... dialog now that we're done.
    podcast.removeDialog(3);

    // Show the track metadata properties.
    podcast.removePlayerMinimal();
    podcast.trackTitle = item.title;
    if (metadata != null) {
      podcast.trackArtist = metadata.artist;
      podcast.trackAlbum = metadata.album;
      podcast.trackYear = metadata.year;
    }
    else {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackGenre = "";
    podcast.trackDescription = item.description;
    podcast.storeTrackInfoToPreferences();
    podcast.trackInfoShown = true;
    podcast.savePausedState();
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
