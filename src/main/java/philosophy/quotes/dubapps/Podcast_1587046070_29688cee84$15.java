package philosophy.quotes.dubapps;

// Listener for AudioItem resolution
final class Podcast_1587046070_29688cee84$15 implements MediaResolver.MediaListener {
	final Podcast_1587046070_29688cee84 podcast;
	final AudioItem item;
	Podcast_1587046070_29688cee84$15(Podcast_1587046070_29688cee84 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	/**
	 * Other error codes are dropped here, and mediaErrorMessage keeps its previous value.
	 */
	@Override
	public final void onError(String description, int errorCode) {
		// Keep the message of these error codes
		if (errorCode == -3 || errorCode == -1) {

			// Capture to present to user
			podcast.mediaErrorMessage = description;
		}
	}
	
	@Override
	public final void onResult(String uri, PlaybackResult result) {
		// Hands the result back together with the item this listener was created for.
		podcast.displayTrackInfo(item, result);
	}
}
