/*
 * When track info cannot be read, closes the download progress dialog and opens the track info
 * dialog filled only from the item's own title and description. It clears the lookup and pending
 * item first, uses empty strings for the other fields, and logs an analytics event.
 */
package philosophy.quotes.dubapps;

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
        activity.removeDialog(Podcast_1587046070_29688cee84.DIALOG_DOWNLOAD_TRACK_INFO);
        activity.forgetLookup();
        activity.forgetPendingItem();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.trackInfoVisible = true;
        activity.showDialog(Podcast_1587046070_29688cee84.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
