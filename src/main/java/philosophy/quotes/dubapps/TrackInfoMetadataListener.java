package philosophy.quotes.dubapps;

final class TrackInfoMetadataListener implements
        MetadataListener
{
    final PodcastActivity activity;
    final AudioItem item;

    TrackInfoMetadataListener(PodcastActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 and fills the track info fields, then shows dialog 2. Null metadata gives
     * empty artist, album and year rather than null. Shoutcast is always cleared.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        TrackMetadata trackMetadata = metadata;
        activity.removeDialog(3);
        PodcastActivity.access$4800(activity);
        activity.trackInfoTitle = item.title;
        if (trackMetadata != null)
        {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        PodcastActivity.access$4500(activity);
        // Set before showDialog(2).
        activity.showingTrackInfo = true;
        PodcastActivity.access$5000(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
