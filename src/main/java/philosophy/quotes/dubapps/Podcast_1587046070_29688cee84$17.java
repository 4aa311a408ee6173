package philosophy.quotes.dubapps;

final class Podcast_1587046070_29688cee84$17 implements Runnable {
	final Podcast_1587046070_29688cee84 podcast;
	final AudioItem item;
	Podcast_1587046070_29688cee84$17(Podcast_1587046070_29688cee84 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// Update UI
		podcast.removeDialog(3);
		podcast.removePlayerMinimal();
		// Unlike the metadata listener, this calls savePausedState before the fields are filled.
		podcast.savePausedState();
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoGenre = "";
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		podcast.storeTrackInfoToPreferences();
		podcast.trackInfoVisible = true;
		podcast.showDialog(2);
		Analytics.trackEvent(
				"Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
