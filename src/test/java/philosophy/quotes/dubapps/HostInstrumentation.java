package philosophy.quotes.dubapps;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The device's part in starting activities: a chooser for an intent that no app on the device
 * takes fails with ActivityNotFoundException instead of offering an empty list.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())
                && who.getPackageManager().resolveActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT), 0) == null) {
            throw new ActivityNotFoundException("No app takes " + intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }
}
