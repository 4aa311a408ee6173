package philosophy.quotes.dubapps;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's part in an activity's managed dialogs, as Android does them where Robolectric alone
 * does not: showDialog prepares a dialog each time it is shown, not only when it is created, and
 * removeDialog dismisses the dialog before it forgets it.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, this.activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
