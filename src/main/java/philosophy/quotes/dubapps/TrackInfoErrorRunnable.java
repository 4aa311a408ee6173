package philosophy.quotes.dubapps;

/**
 * Fallback that shows the same dialog with only title and description. Artist, album, year and
 * shoutcast are empty.
 */
final class TrackInfoErrorRunnable implements
        Runnable
{
    final PodcastActivity activity;
    final AudioItem item;

    TrackInfoErrorRunnable(PodcastActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        PodcastActivity.access$4800(activity);
        PodcastActivity.access$5000(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        PodcastActivity.access$4500(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
