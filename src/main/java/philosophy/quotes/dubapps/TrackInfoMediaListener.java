package philosophy.quotes.dubapps;

/**
 * Passes the playback result for the item on to the activity.
 */
final class TrackInfoMediaListener implements
        MediaRequest.MediaListener
{
    final PodcastActivity activity;
    final AudioItem item;

    TrackInfoMediaListener(PodcastActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int returnCode)
    {
        // Only codes -3 and -1 store the html. Other codes keep the previous value.
        if (returnCode == -3 
            || returnCode == -1)
        {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(PlaybackResult result)
    {
        PodcastActivity.access$2700(activity, item, result);
    }
}
