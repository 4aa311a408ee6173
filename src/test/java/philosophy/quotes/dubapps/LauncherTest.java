/*
 * Starts the app and checks that MainActivity lists, numbered from 1, each activity named in the
 * launcher_classes array by its manifest label. It then taps each label in turn and checks that
 * the named activity opened before going back.
 */
package philosophy.quotes.dubapps;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startsOnTheListOfTopLevelScreensAndOpensTheOneTapped() throws Exception {
        Device device = Device.start();
        assertEquals(MainActivity.class, device.activity().getClass());
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        String[] classNames = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.launcher_classes);
        String screen = device.screen();
        // The i-th class must appear as row i + 1, so an array of three gives rows 1. to 3., each
        // ending in a newline.
        for (int i = 0; i < classNames.length; i++) {
            CharSequence label = packageManager.getActivityInfo(new ComponentName(device.activity(), classNames[i]), 0).loadLabel(packageManager);
            assertTrue(screen, screen.contains((i + 1) + ". " + label + "\n"));
        }
        for (int i = 0; i < classNames.length; i++) {
            CharSequence label = packageManager.getActivityInfo(new ComponentName(device.activity(), classNames[i]), 0).loadLabel(packageManager);
            device.tap(label.toString());
            assertEquals(classNames[i], device.activity().getClass().getName());
            // Going back returns to the list, so the next label can be tapped.
            device.back();
        }
    }
}
