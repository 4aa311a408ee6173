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
		Podcast_1587046070_29688cee84.access$4800(podcast);
		// Unlike the metadata listener, this calls access$5000 before the fields are filled.
		Podcast_1587046070_29688cee84.access$5000(podcast);
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoGenre = "";
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast_1587046070_29688cee84.access$4500(podcast);
		podcast.trackInfoVisible = true;
		podcast.showDialog(2);
		Analytics.trackEvent(
				"Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
