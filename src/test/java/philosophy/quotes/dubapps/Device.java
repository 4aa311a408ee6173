/*
 * Runs the app's activities under Robolectric as a person at a device would, and prints what is on
 * screen as text for assertions. Each Device keeps its own stack of activity controllers, with the
 * top last. handle turns each started intent into a new or reused controller, or into a line in
 * sent when no activity of this app resolves it. Every step acts on the top activity, its latest
 * dialog or the menu held in openMenu, then calls settle. settle idles the main looper and lets
 * sync launch newly started activities and pop finished ones until nothing changes. screen then
 * walks the top window, dialog, open menu, pending permission request, notifications, a new toast
 * and the sent intents.
 */
package philosophy.quotes.dubapps;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device: starts the app's screens under Robolectric, performs a user's steps on them and
 * prints what the screen shows. Activities that the app starts are created and stacked as a
 * device would (CLEAR_TOP and singleTop honoured), finished ones are popped, services run through
 * HostContext, every media source plays for three minutes, the stub server's audio files have
 * the tags written in them, and the stub server is started when it isn't running. Intents for
 * other apps are printed as sent; one other app takes shares, and the media store is that of
 * legacy storage (HostMediaStore). A permission request shows as the system's, answered with
 * Allow or Deny.
 */
public class Device {
    /**
     * The duration in milliseconds that every media source reports, 3:00 on the player's clock;
     * tests compare the seek bar's maximum against it.
     */
    static final int MEDIA_DURATION = 180000;
    /**
     * Controllers of the live activities in launch order; the last one is shown. Only handle and
     * sync push or pop entries.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Descriptions of intents that no activity of this app resolved. screen prints them once and
     * then empties the list.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * The context menu or submenu the user has open, or null. choose picks from it first, back
     * closes it, and launching an activity clears it.
     */
    private Menu openMenu;
    /**
     * A permission-request intent that handle caught instead of launching; choosing Allow or Deny
     * answers it and clears it.
     */
    private Intent permissionRequest;
    /**
     * The header printed above the open menu.
     */
    private CharSequence openMenuTitle;
    /**
     * How many toasts screen has already reported, so each toast is printed only by the first
     * screen call after it shows.
     */
    private int toastCount;

    /**
     * Clears HostContext and HostWallpaper, then prepares the simulated device: mounted external
     * storage, the stub server, media timing, tags read from the stub files, and the media store
     * provider. start and open build every Device, so each test begins from this state. Every data
     * source reports 180000 ms as its duration and a 300 ms preparation delay.
     */
    private Device() {
        HostContext.clear();
        HostWallpaper.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.ensureRunning();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 300));
        // Each file's tags are registered under the base joined with its path below stubs/www; for
        // example, stubs/www/audio/a.wav is registered under the base plus /audio/a.wav.
        readTags(new File("stubs/www"), "http://localhost:8089");
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        // One other app is installed: it takes shares of any type.
        ComponentName shareApp = new ComponentName("com.example.share", "com.example.share.ShareActivity");
        // Robolectric's package manager has no such activity at first. The wildcard ACTION_SEND
        // filter makes share intents resolve to it, and because its package is not the app's,
        // handle records those intents in sent.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(shareApp);
        packages.addIntentFilterForActivity(shareApp, IntentFilter.create(Intent.ACTION_SEND, "*/*"));
    }

    /**
     * The tags that a media metadata retriever reads from each of the stub server's files, at its
     * address: the text frames of an ID3v2 tag (title, artist, album, year, genre).
     */
    private static void readTags(File file, String url) {
        // A directory recurses into each child, extending the address by the child's name, so
        // nested files keep their path.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                readTags(child, url + "/" + child.getName());
            }
            return;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A file shorter than the 10-byte tag header, or one without the ID3 marker at its start,
        // gets no metadata.
        if (data.length < 10 || !new String(data, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3")) {
            return;
        }
        // frames and keys are parallel: the index of a frame id in frames picks the retriever key
        // at the same index.
        List<String> frames = Arrays.asList("TIT2", "TPE1", "TALB", "TYER", "TCON");
        int[] keys = {android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST,
                android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR,
                android.media.MediaMetadataRetriever.METADATA_KEY_GENRE};
        // The tag size in header bytes 6 to 9 is syncsafe and excludes the 10-byte header, so end
        // is the offset just past the frames and padding.
        int end = 10 + syncsafe(data, 6);
        // Each frame starts with a 10-byte header: a 4-byte id, a 4-byte size and 2 flag bytes.
        // The loop stops when fewer than 10 bytes remain or when a zero byte starts the padding.
        for (int at = 10; at + 10 <= end && data[at] != 0; ) {
            // data[3] is the tag's major version. Version 4 stores frame sizes syncsafe; other
            // versions store them as a plain big-endian int.
            int size = data[3] == 4 ? syncsafe(data, at + 4) : ByteBuffer.wrap(data, at + 4, 4).getInt();
            int frame = frames.indexOf(new String(data, at, 4, StandardCharsets.ISO_8859_1));
            // size counts the encoding byte plus the text, so a size of 1 or less holds no text.
            // Frames not in the list are skipped but still stepped over.
            if (frame != -1 && size > 1) {
                // The byte at at+10 selects the encoding: 3 is UTF-8, 0 is ISO-8859-1, and
                // anything else is decoded as UTF-16. The text starts one byte later, and trim
                // removes trailing NULs and spaces.
                String text = new String(data, at + 11, size - 1, data[at + 10] == 3 ? StandardCharsets.UTF_8
                        : data[at + 10] == 0 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16);
                ShadowMediaMetadataRetriever.addMetadata(url, keys[frame], text.trim());
            }
            // For example, a frame at offset 10 with size 13 puts the next frame at 10 + 10 + 13 =
            // 33.
            at += 10 + size;
        }
    }

    /**
     * Decodes a 4-byte syncsafe integer, which uses 7 bits per byte with the top bit dropped. The
     * bytes 00 00 02 01 give 2 << 7 | 1 = 257.
     */
    private static int syncsafe(byte[] data, int at) {
        return (data[at] & 0x7f) << 21 | (data[at + 1] & 0x7f) << 14 | (data[at + 2] & 0x7f) << 7 | (data[at + 3] & 0x7f);
    }

    /** Starts the app on its launcher. */
    public static Device start() {
        // Constructing the Device resets the shared state before the package's launcher intent
        // goes through the same launch path as any other start.
        Device device = new Device();
        Application app = RuntimeEnvironment.getApplication();
        device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return device;
    }

    /** Starts the given screen by its intent, as a device's am start would. */
    public static Device open(Intent intent) {
        // The fresh Device is built first, so its reset happens before the intent reaches handle.
        Device device = new Device();
        device.launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return device;
    }

    public static Device open(Class<? extends Activity> activityClass) {
        return open(new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public Activity activity() {
        // Returns null once every activity has been popped. screen reports that as a closed app;
        // the steps call methods on the result and need it to be non-null.
        return this.stack.isEmpty() ? null : this.stack.get(this.stack.size() - 1).get();
    }

    /** Intents sent to other apps, described, oldest first. */
    public List<String> sent() {
        // This is the live list that screen empties after printing, so its content depends on when
        // screen was last called.
        return this.sent;
    }

    public Menu openMenu() {
        // Null unless a long-press, a submenu or choose left a menu open.
        return this.openMenu;
    }

    /**
     * Declares a test's own screen class in the manifest, with the label and theme given, and
     * opens it from the current screen.
     */
    public Device openDeclared(Class<? extends Activity> activityClass, int labelRes, int theme) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = activityClass.getName();
        info.theme = theme;
        info.labelRes = labelRes;
        // Without this manifest entry, handle's getActivityInfo would throw NameNotFoundException
        // and record the intent in sent instead of launching it. startActivity is only queued
        // here; the new screen appears at the next step's settle.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        activity().startActivity(new Intent(activity(), activityClass));
        return this;
    }

    /** The screens as they were when each global broadcast of the action (category DEFAULT) arrived. */
    public List<String> screensOn(String action) {
        List<String> screens = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the application and appends to the returned list as
        // broadcasts arrive, so the list grows while later steps run. Each entry is a full screen
        // printout, which also consumes any new toast and the sent intents.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screens.add(screen());
            }
        }, filter);
        return screens;
    }

    // ---- steps ----

    /** Performs one step, "verb argument", as the start command takes it. */
    public Device step(String step) {
        // Splits on the first run of whitespace only, so "tap Morning Bell" gives the verb tap and
        // the argument "Morning Bell". A bare verb such as "back" gets an empty argument.
        String[] parts = step.trim().split("\\s+", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": return tap(argument);
            case "long": return longPress(argument);
            case "choose": return choose(argument);
            case "menu": return menu(argument);
            case "up": return up();
            case "back": return back();
            case "swipe": return swipe(argument);
            // wait and seek take decimal seconds, such as "seek 179.5"; an argument that is not a
            // number throws NumberFormatException.
            case "wait": return waitSeconds(Double.parseDouble(argument));
            case "seek": return seek(Double.parseDouble(argument));
            case "shot": return shot(new File(argument));
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    public Device tap(String text) {
        View view = find(root(), text);
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap: " + text);
        }
        // click climbs from the matched label to the clickable row or list item before acting.
        click(view);
        return settle();
    }

    public Device longPress(String text) {
        View view = find(root(), text);
        // Walks up from the matched view to the nearest long-clickable ancestor, so a label inside
        // a long-clickable row opens the row's context menu.
        while (view != null && !view.isLongClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing to long-press: " + text);
        }
        // The context menu is built by asking the view to fill a ContextMenuBuilder. If it stays
        // empty, openMenu is left as it was and no menu is printed.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        view.createContextMenu(menu);
        if (menu.size() > 0) {
            this.openMenu = menu;
            this.openMenuTitle = menu.getHeaderTitle();
        }
        return settle();
    }

    /**
     * Picks Allow or Deny on a permission request, an item of the open menu, or a button or row
     * of the open dialog.
     */
    public Device choose(String text) {
        // A pending permission request captures only Allow and Deny; any other text falls through
        // to the menu or the dialog.
        if (this.permissionRequest != null && (text.equals("Allow") || text.equals("Deny"))) {
            return answerPermissionRequest(text.equals("Allow"));
        }
        if (this.openMenu != null) {
            MenuItem item = findItem(this.openMenu, text);
            if (item == null) {
                throw new IllegalArgumentException("no menu item: " + text);
            }
            Menu menu = this.openMenu;
            // The menu is closed before the item acts. A submenu then replaces it, and any other
            // item leaves no menu open.
            this.openMenu = null;
            if (item.hasSubMenu()) {
                this.openMenu = item.getSubMenu();
                this.openMenuTitle = item.getTitle();
            } else if (menu instanceof ContextMenuBuilder) {
                // A context-menu item is routed through the activity as a context-menu selection,
                // so the activity's onContextItemSelected handles it.
                activity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
            } else {
                selectOption(menu, item);
            }
            return settle();
        }
        Dialog dialog = dialog();
        // Only the latest showing dialog is searched. With no dialog, or no match inside it, the
        // step throws.
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("nothing to choose: " + text);
        }
        click(view);
        return settle();
    }

    /** Selects an options-menu item by its title or id name. */
    public Device menu(String text) {
        Menu menu = optionsMenu();
        MenuItem item = menu == null ? null : findItem(menu, text);
        // Hidden or disabled items count as absent, since a user could not pick them.
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new IllegalArgumentException("no options menu item: " + text);
        }
        // A submenu is only opened into openMenu; picking inside it takes a later choose step.
        if (item.hasSubMenu()) {
            this.openMenu = item.getSubMenu();
            this.openMenuTitle = item.getTitle();
        } else {
            selectOption(menu, item);
        }
        return settle();
    }

    /**
     * Answers the system's permission request as the user: Allow grants the permissions, Deny
     * refuses them, after which the app is told to explain before it asks again. The app gets the
     * answer as from the system's permission screen.
     */
    private Device answerPermissionRequest(boolean allow) {
        Intent request = this.permissionRequest;
        this.permissionRequest = null;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, all the same value, so a single answer covers every
        // permission in the request.
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Application app = RuntimeEnvironment.getApplication();
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            for (String name : names) {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
            }
        }
        // The answer arrives as the activity result for the request intent with RESULT_OK. The
        // names and results arrays are in the same order.
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return settle();
    }

    public Device up() {
        // Imitates the action bar's home button with a RoboMenuItem carrying android.R.id.home,
        // sent straight to onMenuItemSelected.
        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        return settle();
    }

    public Device back() {
        // Order matters: an open menu is dismissed first, then the latest dialog. Only then does
        // the activity handle back, which may finish it; sync pops it during settle.
        Dialog dialog = dialog();
        if (this.openMenu != null) {
            this.openMenu = null;
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else {
            activity().onBackPressed();
        }
        return settle();
    }

    /** Drags a finger across the middle of the screen: "left" shows the next page, "right" the one before. */
    public Device swipe(String direction) {
        View root = root();
        float y = root.getHeight() / 2f;
        // For a root 1000 pixels wide, "left" drags from x 900 to 100 and any other direction from
        // 100 to 900, always at half the height.
        float from = root.getWidth() * (direction.equals("left") ? 0.9f : 0.1f);
        float to = root.getWidth() - from;
        long start = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves at 10 ms intervals, with the last one reaching the end point, then the up
        // event at 100 ms.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, to, y, 0));
        // The one-second wait lets the scroll that follows the gesture run on the main looper
        // before the next step.
        return waitSeconds(1);
    }

    /** Replaces text in one of the app's own files, once what the app writes has been written. */
    public Device editAppFile(String fileName, String from, String to) {
        // Waits first so that what the app writes is on disk before the text is read.
        waitSeconds(1);
        java.nio.file.Path path = RuntimeEnvironment.getApplication().getFileStreamPath(fileName).toPath();
        try {
            String text = new String(Files.readAllBytes(path), java.nio.charset.StandardCharsets.UTF_8);
            // Throws when from is absent, so an edit that matches nothing fails the test. replace
            // changes every occurrence, not just the first.
            if (!text.contains(from)) {
                throw new IllegalArgumentException(fileName + " holds no " + from);
            }
            // Neither settles nor reopens anything; callers such as the test's reopen helper tap
            // the app again afterwards.
            Files.write(path, text.replace(from, to).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Lets time pass: the main thread runs what falls due while background threads work. */
    public Device waitSeconds(double seconds) {
        // Runs in 100 ms steps: 1.5 seconds gives 15 steps, 0.05 gives one, and 0 gives none but
        // still settles.
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            try {
                // The real sleep gives background threads real time to work, while idleFor moves
                // the paused main looper's clock forward by the same 100 ms, so posted delays and
                // background work advance together.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // sync after each step launches or pops the activities the app started or finished
            // during it.
            sync();
        }
        return settle();
    }

    /** Drags the shown seek bar to the given second (its unit is a millisecond), as a finger would. */
    public Device seek(double seconds) {
        SeekBar bar = seekBar(root());
        if (bar == null) {
            throw new IllegalArgumentException("no seek bar");
        }
        // The touch callbacks are called by reflection around a progress change made with fromUser
        // true, which is the sequence a listener sees from a finger. For example, seek(90) sets
        // the progress to 90000.
        ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, (int) (seconds * 1000)),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
        return settle();
    }

    /**
     * Searches depth-first and returns the first shown SeekBar, or null when none is shown.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar && view.isShown()) {
            return (SeekBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Device shot(File file) {
        View root = root();
        // Bitmap.createBitmap rejects a zero width or height, so a root that has not been laid out
        // is drawn at 1 by 1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    // ---- the activity stack ----

    private void launch(Intent intent) {
        // handle creates the controller, and settle then runs whatever the new activity posts or
        // starts during setup.
        handle(intent);
        settle();
    }

    /** Runs the main thread until nothing more is due now, following the activities. */
    public Device settle() {
        // Runs at most 100 rounds, so an app that keeps posting immediate work cannot hang a test.
        // Each round idles the looper and then calls sync. It stops once sync changed nothing and
        // the looper has nothing due.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!sync() && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        return this;
    }

    private boolean sync() {
        boolean changed = false;
        HostContext.destroyStopped();
        Intent next;
        // Drains, in order, every intent the app started since the last call; each one may push a
        // controller or add a line to sent.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            handle(next);
            changed = true;
        }
        // Pops finished activities from the top down, taking each through pause, stop and destroy.
        // The activity below is brought back with restart and resume.
        while (activity() != null && activity().isFinishing()) {
            ActivityController<? extends Activity> finished = this.stack.remove(this.stack.size() - 1);
            finished.pause().stop().destroy();
            if (!this.stack.isEmpty()) {
                this.stack.get(this.stack.size() - 1).restart().resume();
            }
            changed = true;
        }
        // true tells settle that another round may be needed.
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void handle(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        // Permission requests are held for choose rather than launched, so the screen shows them
        // until they are answered.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            this.permissionRequest = intent;
            return;
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser is replaced by the intent it wraps, so a share resolves directly without a
            // chooser screen.
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        Class<? extends Activity> activityClass = null;
        ActivityInfo info = null;
        try {
            // Only components in this app's package become controllers. Unresolved or foreign
            // intents, or classes the package manager does not know, fall through to sent.
            if (component != null && component.getPackageName().equals(context.getPackageName())) {
                activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
                info = context.getPackageManager().getActivityInfo(component, 0);
            }
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            activityClass = null;
        }
        if (activityClass == null) {
            this.sent.add(describe(intent));
            return;
        }
        // singleTop comes either from the manifest's launch mode or from the intent's flag.
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // existing ends as the highest stack index holding this class, the instance nearest the
        // top.
        int existing = -1;
        for (int i = 0; i < this.stack.size(); i++) {
            if (this.stack.get(i).get().getClass() == activityClass) {
                existing = i;
            }
        }
        // With CLEAR_TOP and an existing instance, everything above it is destroyed. For a stack A
        // B C, starting B destroys C; a singleTop B then gets newIntent, otherwise B is destroyed
        // and a new B is built.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing >= 0) {
            while (this.stack.size() > existing + 1) {
                this.stack.remove(this.stack.size() - 1).pause().stop().destroy();
            }
            if (singleTop) {
                this.stack.get(existing).newIntent(intent).restart().resume();
                return;
            }
            this.stack.remove(existing).destroy();
        } else if (singleTop && existing >= 0 && existing == this.stack.size() - 1) {
            this.stack.get(existing).pause().newIntent(intent).resume();
            return;
        }
        // The outgoing top is paused and stopped unless it is finishing, because sync tears down
        // finishing activities itself.
        if (activity() != null && !activity().isFinishing()) {
            this.stack.get(this.stack.size() - 1).pause().stop();
        }
        // Opening a screen drops any menu that was open over the previous one.
        this.openMenu = null;
        // On the stack before it is set up: what its first moments start may already report back.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        this.stack.add(controller);
        controller.setup();
    }

    private static String describe(Intent intent) {
        // Prints the action, type, data and extras with the standard extra prefix removed, for
        // example "android.intent.action.SEND text/plain TEXT=hello". A null action prints as
        // "null".
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            text.append(' ').append(intent.getType());
        }
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(' ').append(key.replace("android.intent.extra.", "")).append('=').append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    // ---- menus, dialogs and views ----

    private Menu optionsMenu() {
        // A Toolbar's own menu is used as it is. Otherwise a new menu is built through the
        // activity's create and prepare callbacks on every call, so it reflects the current state.
        Toolbar toolbar = findToolbar(root());
        if (toolbar != null) {
            return toolbar.getMenu();
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        activity().onCreateOptionsMenu(menu);
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    private void selectOption(Menu menu, MenuItem item) {
        // Built menus and RoboMenuItems are not attached to any bar, so the activity receives them
        // directly. A toolbar menu goes through performIdentifierAction, so the toolbar's own item
        // handling runs.
        if (menu instanceof ContextMenuBuilder || item instanceof RoboMenuItem) {
            activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        } else {
            menu.performIdentifierAction(item.getItemId(), 0);
        }
    }

    private static MenuItem findItem(Menu menu, String text) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches an item by its title or by its resource id entry name. The search is
            // depth-first, so items inside a submenu are checked before the items that follow its
            // parent.
            if (text.equals(String.valueOf(item.getTitle())) || text.equals(idName(item.getItemId()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem inner = findItem(item.getSubMenu(), text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The latest dialog that is still showing, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // ShadowDialog lists every dialog that has been shown. Searching from the end returns the
        // newest one that is still showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View root() {
        return activity().getWindow().getDecorView();
    }

    /**
     * The shown view whose text, or id name, is text; failing that, whose text contains it. "N."
     * is row N of the list, as printed.
     */
    public View find(View root, String text) {
        // "2." selects the second printed row: 2 - 1 gives adapter position 1.
        if (text.matches("\\d+\\.")) {
            return row(root, Integer.parseInt(text.substring(0, text.length() - 1)) - 1);
        }
        // The exact pass runs first, so a view whose whole text matches wins over an earlier view
        // whose longer text merely contains it.
        View exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static View find(View view, String text, boolean exact) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = String.valueOf(((TextView) view).getText());
            // The contains pass ignores empty texts, and id names are compared only in the exact
            // pass.
            if (exact ? shown.equals(text) : !shown.isEmpty() && shown.contains(text)) {
                return view;
            }
        }
        if (exact && text.equals(idName(view.getId()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(View view, int position) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) view).findViewHolderForAdapterPosition(position);
            // A RecyclerView returns no holder for a position that is not bound to a view, so such
            // a row gives null.
            return holder == null ? null : holder.itemView;
        }
        if (view instanceof AbsListView) {
            // A list's children are only its visible rows, so the position is offset by the first
            // visible one; a position out of that range gives null.
            return ((AbsListView) view).getChildAt(position - ((AbsListView) view).getFirstVisiblePosition());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), position);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View view) {
        View row = view;
        // Climbs from the matched view to the first clickable ancestor. It stops early at a direct
        // child of a RecyclerView or an AdapterView.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            if (row.isClickable() || row.getParent() instanceof RecyclerView) {
                break;
            }
            row = (View) row.getParent();
        }
        // A row of an AdapterView gets performItemClick with its position and id, so the list's
        // item-click listener fires; any other view gets performClick.
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String idName(int id) {
        // Views and items without an id have an id of 0 or less. An id that belongs to no resource
        // makes getResourceEntryName throw; both cases give null.
        if (id <= 0) {
            return null;
        }
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- the printed screen ----

    /** What the screen shows now, as text. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        if (activity == null) {
            // With an empty stack only this line is returned, so a pending toast and the sent
            // intents are kept for a later call.
            return "== (no screen: the app is closed)\n";
        }
        out.append("== ").append(activity.getClass().getSimpleName());
        CharSequence title = activity.getTitle();
        boolean up = false;
        // The action bar's title replaces the activity's title, and "[Up]" is printed when
        // home-as-up is set.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            title = bar.getTitle();
            up = (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        }
        out.append(": \"").append(title).append('"').append(up ? " [Up]" : "").append('\n');
        Toolbar toolbar = findToolbar(root());
        // Visible toolbar items go on one menu line. An item with an action view gets " (spinner)"
        // after its title.
        if (toolbar != null && toolbar.getMenu().hasVisibleItems()) {
            out.append("  menu:");
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                MenuItem item = toolbar.getMenu().getItem(i);
                if (item.isVisible()) {
                    out.append(" [").append(item.getTitle() != null ? item.getTitle() : idName(item.getItemId()))
                            .append(item.getActionView() != null ? " (spinner)" : "").append(']');
                }
            }
            out.append('\n');
        }
        // The body is printed from the decor view's first child. The toolbar is passed along so it
        // is not printed a second time.
        print(((ViewGroup) root()).getChildAt(0), out, "  ", toolbar);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            print(dialog.getWindow().getDecorView(), out, "  ", null);
        }
        if (this.openMenu != null) {
            out.append("-- menu").append(this.openMenuTitle != null ? ": " + this.openMenuTitle : "").append('\n');
            for (int i = 0; i < this.openMenu.size(); i++) {
                MenuItem item = this.openMenu.getItem(i);
                if (item.isVisible()) {
                    // Numbers are the index plus one among all items, hidden ones included, so the
                    // printed numbers can skip.
                    out.append("  ").append(i + 1).append(". ").append(item.getTitle())
                            .append(item.isChecked() ? " (checked)" : "").append('\n');
                }
            }
        }
        if (this.permissionRequest != null) {
            out.append("-- permission request: ")
                    .append(String.join(", ", this.permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)))
                    .append("\n  [Allow]\n  [Deny]\n");
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.append("-- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            out.append(text != null ? " - " + text : "").append('\n');
        }
        // Only a toast newer than the previous screen call is printed, and only once.
        if (ShadowToast.shownToastCount() > this.toastCount) {
            this.toastCount = ShadowToast.shownToastCount();
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (String intent : this.sent) {
            out.append("-- sent: ").append(intent).append('\n');
        }
        // Each sent intent is printed by exactly one screen call. When a test calls screen twice,
        // once for the message and once for the check, only the first call shows them.
        this.sent.clear();
        return out.toString();
    }

    private static void print(View view, StringBuilder out, String indent, Toolbar toolbar) {
        // Gone or invisible views and their subtrees are skipped, as is the toolbar already
        // printed on the menu line.
        if (view == null || view.getVisibility() != View.VISIBLE || view == toolbar) {
            return;
        }
        // Only the ViewPager page currently in view is printed.
        if (view.getParent() instanceof ViewPager && pagePosition(view) != ((ViewPager) view.getParent()).getCurrentItem()) {
            return; // a page beside the one in view
        }
        // Each laid-out child is printed into its own buffer and appended after its 1-based
        // position with its lines joined by " | ". A row showing "Morning Bell" and "Playing" thus
        // becomes "  1. Morning Bell | Playing".
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                int position = view instanceof RecyclerView
                        ? ((RecyclerView) view).getChildAdapterPosition(child)
                        : ((AbsListView) view).getPositionForView(child);
                StringBuilder row = new StringBuilder();
                print(child, row, "", null);
                out.append(indent).append(position + 1).append(". ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        String line = describe(view);
        if (line != null) {
            out.append(indent).append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out, indent, toolbar);
            }
        }
    }

    /** The page that a child of a ViewPager holds (ViewPager.LayoutParams keeps it package-private). */
    private static int pagePosition(View page) {
        try {
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(page.getLayoutParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(View view) {
        // Order matters: CompoundButton comes before Button, and both before TextView, which they
        // extend. SeekBar likewise comes before ProgressBar.
        if (view instanceof CompoundButton) {
            return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText();
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text view prints nothing; print still visits the children of groups on its
            // own.
            if (text.length() == 0) {
                return null;
            }
            return view instanceof android.widget.Button ? "[" + text + "]" : text.toString();
        }
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            // A web view shows data it loaded as HTML as plain text with its lines joined by " |
            // ". Otherwise it shows the last URL it loaded.
            return "web: " + (page == null ? shadowOf((WebView) view).getLastLoadedUrl()
                    : Html.fromHtml(page.data).toString().trim().replaceAll("\\s*\n\\s*", " | "));
        }
        if (view instanceof SeekBar) {
            // Prints progress over maximum, for example "seekbar 90000/180000" after seeking to 90
            // seconds of a track.
            return "seekbar " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
        }
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            return bar.isIndeterminate() ? "(spinner)" : "progress " + bar.getProgress() + "/" + bar.getMax();
        }
        // Images are printed only when they are clickable, as a button named by their id name or
        // "image", or when they have an id.
        if (view instanceof ImageView && (view.isClickable() || view.getId() > 0)) {
            String name = idName(view.getId());
            return view.isClickable() ? "[" + (name != null ? name : "image") + "]" : "(" + name + ")";
        }
        return null;
    }
}
