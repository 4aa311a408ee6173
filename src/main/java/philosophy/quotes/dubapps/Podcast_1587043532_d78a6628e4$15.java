package philosophy.quotes.dubapps;

/**
 * The event listener class used to display a podcast track info dialog.
 */
final class Podcast_1587043532_d78a6628e4$15 implements MediaResolver.MediaListener {
  final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.
  final AudioItem item; // The AudioItem that has been prepared.

  Podcast_1587043532_d78a6628e4$15(Podcast_1587043532_d78a6628e4 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  /**
   * Only error codes -3 and -1 record the path. Any other code is ignored, and no error leads to a
   * dialog or toast here.
   */
  @Override
  public void onError(String path, int errorCode) {
    // Remember the path of the media that could not be prepared.
    if ((errorCode == -3) || (errorCode == -1))
      podcast.failedMediaPath = path;
  }

  @Override
  public void onResult(String uri, PlaybackResult player) {
    podcast.displayTrackInfo(item, player);
  }
}
