package philosophy.quotes.dubapps;

final class TrackInfoMetadataListener implements
        MetadataListener
{
    final Podcast_1587046070_29688cee84 activity;
    final AudioItem item;

    TrackInfoMetadataListener(Podcast_1587046070_29688cee84 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 and fills the track info fields, then shows dialog 2. Null metadata gives
     * empty artist, album and year rather than null. Shoutcast is always cleared.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        TrackMetadata trackMetadata = metadata;
        activity.removeDialog(3);
        activity.removePlayerMinimal();
        activity.infoTitle = item.title;
        if (trackMetadata != null)
        {
            activity.infoArtist = trackMetadata.artist;
            activity.infoAlbum = trackMetadata.album;
            activity.infoGenre = trackMetadata.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.storeTrackInfoToPreferences();
        // Set before showDialog(2).
        activity.trackInfoVisible = true;
        activity.savePausedState();
        activity.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
