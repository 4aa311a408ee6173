package philosophy.quotes.dubapps;

/**
 * Fallback that shows the same dialog with only title and description. Artist, album, year and
 * shoutcast are empty.
 */
final class TrackInfoErrorRunnable implements
        Runnable
{
    final Podcast_1587046070_29688cee84 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Podcast_1587046070_29688cee84 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removePlayerMinimal();
        activity.savePausedState();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.storeTrackInfoToPreferences();
        activity.trackInfoVisible = true;
        activity.showDialog(2);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
