/*
 * Robolectric tests that drive AudioCacheService as the screens do: start intents, binding through
 * ServiceBinder, and local broadcasts recorded in received. Tests wait by polling received through
 * waitFor, which advances the Device in 0.1-second steps. heldDownload keeps a download half
 * finished, so the cancel and file-switch cases act on a running download. forgetCacheMaps clears
 * the registered maps before and after every test.
 */
package philosophy.quotes.dubapps;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache as the screens use it: AudioCacheService started, bound and sent its
 * intents, with FileDownloader fetching from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * CACHE_FILE is the file startCache selects. OTHER_CACHE_FILE is switched to mid-download, to
     * check where the entry is recorded.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OTHER_CACHE_FILE = "Podcast34631_cache.dat";
    /**
     * The file behind EPISODE is also read from stubs/www on disk, to get the expected size.
     */
    private static final String EPISODE = "http://localhost:8089/cache/episode1.mp3";
    private static final String PAGE = "http://localhost:8089/cache/not-audio.html";
    private static final String MISSING = "http://localhost:8089/cache/missing.mp3";
    /**
     * These prefixes are joined with names such as "DOWNLOAD" or "FROM_URI", so they must match
     * the strings the service and downloader use.
     */
    private static final String ACTION = "philosophy.quotes.dubapps.AudioCache.action.";
    private static final String BROADCAST = "philosophy.quotes.dubapps.AudioCache.broadcast.";
    private static final String EXTRA = "philosophy.quotes.dubapps.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast registered through listen, in arrival order. find returns the earliest
     * match.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Created once per test, by startCache or directly. waitFor needs it set.
     */
    private Device device;
    private ServiceConnection connection;
    private AudioCacheService cache;

    /** The registered maps live as long as the process, which here is every test. */
    @Before
    @After
    public void forgetCacheMaps() {
        // Registering null under each name drops maps left by another test.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache(OTHER_CACHE_FILE, null);
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndPlaysWhenAsked() throws Exception {
        startCache();
        List<Notification> shown = new ArrayList<>();
        // A notification snapshot is taken on each PROGRESS broadcast, so the last one shows the
        // final progress before the notification is removed.
        listen("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS", (context, intent) -> shown.add(downloadNotification()));
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new Receiver((context, intent) -> played.add(intent)), new IntentFilter("test.PLAY"));

        // The PendingIntent broadcasts "test.PLAY" once the download finishes, and played counts
        // it.
        download(EPISODE, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));
        Intent downloaded = await(BROADCAST + "DOWNLOADED", EPISODE);

        long size = new File("stubs/www/cache/episode1.mp3").length();
        String path = cache.getFilePath(EPISODE);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(cache.getCachePath() + "/"));
        assertEquals(size, new File(path).length());
        assertEquals(path, cache.getFilePath(cache.getItem(EPISODE).fileName));
        assertTrue(cache.isDownloaded(EPISODE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getState(EPISODE));
        // The exact sequence is required, so an extra or missing STATUS_CHANGE fails the test.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(EPISODE).toString());
        assertEquals(1, played.size());

        Notification progress = shown.get(shown.size() - 1);
        // Progress and maximum both equal the full byte count of the file.
        assertEquals(size, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(size, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Downloading", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(downloadNotification());
    }

    @Test
    public void downloadingAgainAnswersAlreadyInCache() {
        startCacheAndDownloadEpisode();

        // The second request must be answered from the cache: no second DOWNLOADED, and the state
        // is READY.
        download(EPISODE, null);
        Intent again = await(BROADCAST + "ALREADY_IN_CACHE", EPISODE);

        assertEquals(cache.getFilePath(EPISODE), again.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, count(BROADCAST + "DOWNLOADED"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getState(EPISODE));
        assertTrue(cache.isDownloaded(EPISODE));
        assertNull(downloadNotification());
    }

    @Test
    public void aDownloadRequestedBeforeACacheFileIsSelectedIsKeptInIt() {
        // The download is requested before any cache file is selected. When startCache selects
        // CACHE_FILE later, the finished entry must be found there.
        device = Device.start();
        // Only DOWNLOADED is recorded here. startCache registers its listeners only when device is
        // still null, and it is set by then.
        listen(BROADCAST + "DOWNLOADED", null);
        download(EPISODE, null);
        await(BROADCAST + "DOWNLOADED", EPISODE);

        startCache();
        device.settle();

        assertTrue(cache.isDownloaded(EPISODE));
    }

    @Test
    public void aPageOrAMissingFileEndsInAnErrorWithItsMessage() {
        startCache();
        // PAGE is refused for its content type and MISSING gets a 404. Both must end in ERROR with
        // no file at the entry's path.
        download(PAGE, null);
        Intent refused = await(BROADCAST + "ERROR", PAGE);
        download(MISSING, null);
        Intent missing = await(BROADCAST + "ERROR", MISSING);

        assertEquals("Unacceptable content-type.", refused.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("HTTP 404 File not found", missing.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        for (String uri : new String[] {PAGE, MISSING}) {
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getState(uri));
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertEquals(0, count(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancellingARunningDownloadStopsItAndDropsThePartialFile() throws Exception {
        startCache();
        try (HeldServer server = heldDownload(null)) {
            assertTrue(server.request, server.request.contains("\nAccept: audio/*\n"));
            File partial = new File(cache.getFilePath(server.url));
            assertTrue(partial.exists());

            // The download is cancelled while the server is still holding it. Only after release
            // does the downloader finish, so the removal of the partial file is polled for.
            cache.cancelDownload(server.url);
            await("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED", server.url);
            server.release.countDown();
            waitFor("the partial file removed", () -> !partial.exists());

            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getState(server.url));
            assertTrue(statuses(server.url).contains(CacheItem.CacheStatus.CANCELLED));
            assertFalse(cache.isDownloaded(server.url));
            assertEquals(0, count(BROADCAST + "DOWNLOADED"));
        }
    }

    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownload() throws Exception {
        startCache();
        try (HeldServer server = heldDownload(null)) {
            // A FileDownloader cancel with no FROM_URI must still stop the one running download.
            app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
            await("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED", server.url);

            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getState(server.url));
        }
    }

    @Test
    public void aDownloadCancelledAfterTheScreenChoseAnotherCacheFileEndsItsNotification() throws Exception {
        startCache();
        try (HeldServer server = heldDownload(null)) {
            // The file switch happens before the cancel. The entry must still leave the pending
            // state and the notification must be removed.
            cache.selectFile(OTHER_CACHE_FILE);
            app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url));
            await("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED", server.url);
            device.settle();

            assertFalse(cache.isPending(server.url));
            assertNull(downloadNotification());
        }
    }

    @Test
    public void cancellingAQueuedDownloadDoesNotTurnItIntoAnError() throws Exception {
        startCache();
        try (HeldServer server = heldDownload(null)) {
            // EPISODE waits as QUEUED behind the held download.
            download(EPISODE, null);
            device.settle();
            assertEquals(CacheItem.CacheStatus.QUEUED, cache.getState(EPISODE));

            // Cancelling the queued entry must not produce an ERROR. Once the held download is
            // released, EPISODE still downloads.
            cache.cancelDownload(EPISODE);
            device.settle();
            server.release.countDown();
            await(BROADCAST + "DOWNLOADED", EPISODE);
            // Waits until HostContext reports no FileDownloader instance, so a late ERROR would
            // already have been recorded.
            waitFor("the downloader done", () -> HostContext.service(FileDownloader.class) == null);

            assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getState(EPISODE));
            assertNull(find(BROADCAST + "ERROR", EPISODE));
        }
    }

    @Test
    public void aFullCacheDropsItsOldestEntryWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of 1 means adding a second key evicts the first. The callback records key,
        // path and whether the delete succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File file = new File(map.createFilePath(EPISODE));
        // Both calls must succeed, so the file really exists before eviction.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setPath(EPISODE, file.getPath());
        map.setDownloaded(EPISODE, true);

        // Setting a status on the new key PAGE is what triggers the eviction of EPISODE and its
        // file.
        map.setStatus(PAGE, CacheItem.CacheStatus.QUEUED);

        assertFalse(map.contains(EPISODE));
        assertFalse(file.exists());
        assertEquals("[" + EPISODE + " " + file + " true]", deleted.toString());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        startCacheAndDownloadEpisode();
        String path = cache.getFilePath(EPISODE);

        // After DELETE the entry stays in the map: it is READY and no longer downloaded.
        app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", EPISODE));
        Intent deleted = await(BROADCAST + "DELETED", EPISODE);

        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(EPISODE));
        assertEquals(CacheItem.CacheStatus.READY, cache.getState(EPISODE));
    }

    @Test
    public void deletingWhatCannotBeDeletedReportsTheError() throws Exception {
        startCacheAndDownloadEpisode();
        // deleteCache refuses a uri this test never downloaded.
        assertFalse(cache.deleteCache(PAGE));
        File file = new File(cache.getFilePath(EPISODE));
        // Replacing the file with a non-empty directory makes the delete fail. deleteCache still
        // returns true, the failure arrives as an ERROR broadcast, and the entry stays downloaded.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());

        assertTrue(cache.deleteCache(EPISODE));
        Intent error = await(BROADCAST + "ERROR", EPISODE);

        assertEquals("Unable to delete file " + file, error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(0, count(BROADCAST + "DELETED"));
        assertTrue(cache.isDownloaded(EPISODE));
    }

    @Test
    public void theCacheSurvivesARestart() {
        startCacheAndDownloadEpisode();
        String path = cache.getFilePath(EPISODE);
        // SAVE_CACHE writes the map to its file. SAVED is awaited for any uri.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        await(BROADCAST + "SAVED", null);

        // The service is fully stopped and the maps are forgotten, so the entry can only come back
        // from the saved file. received is cleared so the LOADED await sees only the new
        // broadcast.
        app.unbindService(connection);
        app.stopService(new Intent(app, AudioCacheService.class));
        device.settle();
        assertNull(HostContext.service(AudioCacheService.class));
        forgetCacheMaps();
        received.clear();

        startCache();
        await(BROADCAST + "LOADED", null);
        assertTrue(cache.isDownloaded(EPISODE));
        assertEquals(path, cache.getFilePath(EPISODE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getState(EPISODE));
        assertTrue(new File(path).exists());
    }

    @Test
    public void aDownloadEndingAfterTheScreenChoseAnotherCacheFileIsMarkedInItsOwnFile() throws Exception {
        startCache();
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new Receiver((context, intent) -> played.add(intent)), new IntentFilter("test.PLAY"));
        try (HeldServer server = heldDownload(PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0))) {
            cache.selectFile(OTHER_CACHE_FILE);
            server.release.countDown();
            Intent downloaded = await(BROADCAST + "DOWNLOADED", server.url);

            // The finished download must be recorded in CACHE_FILE on disk, not in the newly
            // selected map. A fresh map with capacity 1024 and no callback reads that file.
            AudioCacheMap saved = new AudioCacheMap(1024, null);
            saved.readFrom(app.getFileStreamPath(CACHE_FILE));
            assertTrue(saved.isDownloaded(server.url));
            assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getFilePath(server.url));
            assertTrue(new File(saved.getFilePath(server.url)).exists());
            assertFalse(cache.isDownloaded(server.url));
            assertEquals(1, played.size());
        }
    }

    // ---- the screens' side ----

    /** Starts and binds the service and selects the shared cache file, as the screens do. */
    private void startCache() {
        // Listeners are registered only on the first call, so the restart in
        // theCacheSurvivesARestart does not record each broadcast twice.
        if (device == null) {
            device = Device.start();
            for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
                listen(BROADCAST + action, null);
            }
            listen("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS", null);
            listen("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED", null);
        }
        // The service is started before binding. cache is reset to null so that waitFor waits for
        // this new connection, not a previous one.
        app.startService(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        connection = new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
                // Every test's bound cache selects the same file, inside the connection callback,
                // before waitFor returns.
                cache.selectFile(CACHE_FILE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cache = null;
            }
        };
        cache = null;
        app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        waitFor("the bound service", () -> cache != null);
    }

    private void startCacheAndDownloadEpisode() {
        startCache();
        download(EPISODE, null);
        await(BROADCAST + "DOWNLOADED", EPISODE);
    }

    /** Starts a download from a HeldServer and waits until its first half has arrived. */
    private HeldServer heldDownload(PendingIntent autoplay) throws Exception {
        HeldServer server = new HeldServer();
        download(server.url, autoplay);
        // Returns once the first PROGRESS for the server's url has arrived.
        await("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS", server.url);
        return server;
    }

    private Notification downloadNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the notification posted under R.id.audio_download_notification, or null once it is
        // gone.
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
        // The autoplay extras are added only when an intent to fire is given.
        if (autoplay != null) {
            intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
    }

    /** Records each local broadcast of the action, and hands it on to then when given. */
    private void listen(String action, Receiver.Then then) {
        IntentFilter filter = new IntentFilter(action);
        // The service's broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new Receiver((context, intent) -> {
            received.add(intent);
            if (then != null) {
                then.onReceive(context, intent);
            }
        }), filter);
    }

    /** Waits for the action's broadcast about the uri (or any, for null) and gives it. */
    private Intent await(String action, String uri) {
        waitFor(action + " " + uri, () -> find(action, uri) != null);
        return find(action, uri);
    }

    private Intent find(String action, String uri) {
        for (Intent intent : received) {
            // A null uri matches any broadcast of the action. Otherwise it is compared with the
            // FROM_URI extra.
            if (intent.getAction().equals(action) && (uri == null || uri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            count += intent.getAction().equals(action) ? 1 : 0;
        }
        return count;
    }

    private List<CacheItem.CacheStatus> statuses(String uri) {
        List<CacheItem.CacheStatus> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // STATUS_CHANGE names its entry in the FILE extra, not FROM_URI.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(CacheItem.CacheStatus.valueOf(intent.getStringExtra(EXTRA + "STATUS")));
            }
        }
        return statuses;
    }

    private void waitFor(String what, BooleanSupplier condition) {
        // Polls at most 100 times at 0.1 seconds each, so about 10 seconds in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            device.waitSeconds(0.1);
        }
        // The condition is checked once more, so a timeout fails with the name of what was
        // awaited.
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    private static class Receiver extends BroadcastReceiver {
        interface Then {
            void onReceive(Context context, Intent intent);
        }

        private final Then then;

        Receiver(Then then) {
            this.then = then;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.then.onReceive(context, intent);
        }
    }
}
