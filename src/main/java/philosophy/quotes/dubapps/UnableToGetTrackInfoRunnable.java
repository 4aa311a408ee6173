/*
 * Closes the track info download dialog and shows a long toast saying the info could not be
 * fetched. Unlike TrackInfoErrorRunnable, it leaves the lookup and pending item untouched.
 */
package philosophy.quotes.dubapps;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements
        Runnable
{
    final Podcast_1587046070_29688cee84 activity;

    UnableToGetTrackInfoRunnable(Podcast_1587046070_29688cee84 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Podcast_1587046070_29688cee84.DIALOG_DOWNLOAD_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
