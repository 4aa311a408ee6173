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
    public final void onError(String html, int returnCode)
    {
        // Only codes -3 and -1 store the html. Other codes keep the previous value.
        if (returnCode == -3 
            || returnCode == -1)
        {
            activity.mediaErrorMessage = html;
        }
    }

    @Override
    public final void onResult(String uri, PlaybackResult result)
    {
        activity.displayTrackInfo(item, result);
    }
}
