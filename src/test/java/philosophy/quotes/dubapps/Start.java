package philosophy.quotes.dubapps;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's run: the app on the device, given its steps in the system property
 * "steps" (one a line) and, with "open", the screen to start instead of the launcher. The screen
 * is printed at the start and after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() {
        String open = System.getProperty("open", "");
        Device device;
        if (open.isEmpty()) {
            device = Device.start();
        } else {
            String name = open.contains(".") ? open : "philosophy.quotes.dubapps." + open;
            device = Device.open(new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name)));
        }
        System.out.print(device.screen());
        for (String step : System.getProperty("steps", "").split("\n")) {
            if (!step.trim().isEmpty()) {
                System.out.println("\n> " + step.trim());
                System.out.print(device.step(step).screen());
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("\n" + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
