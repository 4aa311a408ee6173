package philosophy.quotes.dubapps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds a screen's title resource: the label it has in the manifest.
 */
public class ResourceLookup {

    /**
     * The title resource of the calling screen.
     */
    public static int getTitleResId(Context context) {
        return getResourceId(context, context.getClass().getName());
    }

    /**
     * The title resource of the screen with the given class name, or 0 when it has none.
     */
    public static int getResourceId(Context context, String activityClassName) {
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, activityClassName), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The display name behind a title resource.
     */
    public static String getPodcastName(Context context, int id) {
        return context.getString(id);
    }
}
