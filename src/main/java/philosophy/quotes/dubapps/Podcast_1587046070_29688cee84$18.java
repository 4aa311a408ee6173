package philosophy.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1587046070_29688cee84$18 implements Runnable {
	final Podcast_1587046070_29688cee84 podcast;
	Podcast_1587046070_29688cee84$18(Podcast_1587046070_29688cee84 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		
		// Update UI
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
