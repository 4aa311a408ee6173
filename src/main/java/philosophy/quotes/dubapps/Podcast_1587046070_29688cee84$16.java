package philosophy.quotes.dubapps;

// Listener for loaded track metadata
final class Podcast_1587046070_29688cee84$16 implements MetadataListener {
	final Podcast_1587046070_29688cee84 podcast;
	final AudioItem item;
	Podcast_1587046070_29688cee84$16(Podcast_1587046070_29688cee84 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		
		// Update UI
		podcast.removeDialog(3);
		podcast.removePlayerMinimal();
		podcast.infoTitle = item.title;
		// Null metadata blanks artist, album and genre, so values from a previous track are not
		// shown.
		if (metadata != null) {
			podcast.infoArtist = metadata.artist;
			podcast.infoAlbum = metadata.album;
			podcast.infoGenre = metadata.genre;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoGenre = "";
		}
		// The comment field is always cleared, whether or not metadata arrived.
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		podcast.storeTrackInfoToPreferences();
		podcast.trackInfoVisible = true;
		podcast.savePausedState();
		// Dialog 3 is removed first, and dialog 2 is shown only after all fields are set.
		podcast.showDialog(2);
		Analytics.trackEvent(
				"Podcast", "Show Track Info", "MediaMetadata");
	}
}
