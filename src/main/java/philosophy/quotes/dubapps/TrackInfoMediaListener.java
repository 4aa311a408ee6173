package philosophy.quotes.dubapps;

/**
 * Passes the playback result for the item on to the activity.
 */
final class TrackInfoMediaListener implements
        MediaResolver.MediaListener
{
    final Podcast_1587046070_29688cee84 activity;
    final AudioItem item;

    TrackInfoMediaListener(Podcast_1587046070_29688cee84 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int returnCode)
    {
        // Only a missing or bad status page stores the uri. Other codes keep the previous value.
        if (returnCode == MediaResolver.ERROR_BAD_STATUS_PAGE 
            || returnCode == MediaResolver.ERROR_NO_STATUS_PAGE)
        {
            activity.lastBad7Html = uri;
        }
    }

    @Override
    public final void onResult(String uri, PlaybackResult result)
    {
        activity.displayTrackInfo(item, result);
    }
}
