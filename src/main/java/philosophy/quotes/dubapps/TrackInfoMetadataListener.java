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
     * Dismisses the progress dialog and fills the track info fields, then shows the track info
     * dialog. Null metadata gives empty artist, album and year rather than null. Shoutcast is always
     * cleared.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(Podcast_1587046070_29688cee84.DIALOG_DOWNLOAD_TRACK_INFO);
        activity.forgetLookup();
        activity.infoTitle = item.title;
        if (metadata != null)
        {
            activity.infoArtist = metadata.artist;
            activity.infoAlbum = metadata.album;
            activity.infoYear = metadata.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.resetTrackInfoScroll();
        // Set before the track info dialog is shown.
        activity.trackInfoVisible = true;
        activity.forgetPendingItem();
        activity.showDialog(Podcast_1587046070_29688cee84.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
