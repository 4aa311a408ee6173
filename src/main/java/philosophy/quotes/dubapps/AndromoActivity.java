package philosophy.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through the setContentView()
 * hook, then its support Toolbar (R.id.toolbar) as action bar, with Up when a parent screen can be
 * reached. Up finishes a detail screen, so that it returns to the list that opened it, and opens
 * the parent of any other screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Navigation checks shared by the screens.
     */
    public static class ActivityHelper {

        /**
         * True when one of the activity's parent screens exists in this app and is not the
         * activity itself. Every screen asks with the style "material", the only one there is.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent((AndromoActivity) activity) != null;
        }
    }

    private static String findParent(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            if (className.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                Class.forName(className);
                return className;
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views are in place when the toolbar colours are
     * handed on. No swatch is taken from artwork, so both colours are -1: the screens then keep
     * their own toolbar colour and derive the text colour from R.attr.toolbar_theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(0xffffffff, 0xffffffff);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called when ads may load after onCreate; the subclasses load their banner again.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its own menu: the menu shows
     * when show is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                startActivity(new Intent().setClassName(this, findParent(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
