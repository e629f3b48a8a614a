/*
 * Robolectric tests drive AudioCacheService and the services it starts, through intents and direct
 * calls, then check the local broadcasts, cache files and in-memory maps that result. setUp
 * registers one receiver for every AudioCache broadcast action and collects what it hears, in
 * order, in received; last and count query that list. Started services never run on their own
 * here, so runNextService takes the next start request, creates that service and invokes its
 * onHandleIntent, then idles the main looper so the broadcasts arrive. Download tests use a local
 * HttpServer whose reply body is the request path, and it logs the Accept header of each request
 * so a test can count requests.
 */
package com.brivimex.bacaanassudaismp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the names used here: actions are P + "AudioCache.action." + name,
     * broadcasts are P + "AudioCache.broadcast." + name, and extras are P + "extra." + name.
     */
    private static final String P = "com.brivimex.bacaanassudaismp3offline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in delivery order; JUnit builds a new test instance for
     * each test, so this starts empty each time.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Kept so that tearDown can destroy the service that setUp created.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Accept header of each request the local server handled, in order, so its size is the number
     * of downloads actually fetched.
     */
    private final List<String> acceptHeaders = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // One filter covers all nine broadcast names, so a test can check any mix of them in a
        // single list.
        for (String name : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent matches only if the filter holds all of the intent's categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTask background work then runs at once on the calling thread, which leaves only
        // what is posted to the main looper for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only onCreate runs; tests then call onStartCommand and the service's methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only tests that called startServer have a server; stop(0) closes it without waiting for
        // open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * LocalBroadcastManager hands out broadcasts through a main-looper handler, so nothing reaches
     * received until the queued tasks are run here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the code started, as Android would: created, then its work handled. */
    private Service runNextService() throws Exception {
        // Each call takes one request off the shadow's queue, so repeated calls run the started
        // services in the order they were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("a service was started", intent);
        // The class comes from the request's component, so any service type the code starts can be
        // run this way.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service started = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod finds only a method that the class itself declares, and setAccessible
        // lets a protected one be invoked; the call runs the service's work synchronously on the
        // test thread.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // Idling delivers the broadcasts that the work sent before the test reads received.
        idle();
        return started;
    }

    /**
     * Scans the whole list and keeps the latest match, or returns null when the action was never
     * heard.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Number of broadcasts with the given action so far; tests compare it before and after a step
     * to see what that one step sent.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            n += (P + "AudioCache.broadcast." + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Sends one action with one string extra through onStartCommand, always with start id 1, then
     * idles so its broadcasts arrive.
     */
    private Intent command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    /**
     * Reads a cache file from the app's files directory into a new map of the default capacity, so
     * a test sees what was written to disk.
     */
    private AudioCacheMap readCache(String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.read(app.getFileStreamPath(fileName));
        return map;
    }

    /**
     * Writes a cache file holding one flagged item whose file name is old.mp3 and whose status is
     * the one given, ready for a loader to read.
     */
    private void writeCache(String fileName, String key, CacheItem.ItemStatus status) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setItemFileName(key, "old.mp3");
        map.setItemFlagged(key, true);
        map.setItemStatus(key, status);
        map.write(app.getFileStreamPath(fileName));
    }

    /**
     * Creates a one-byte file in the service's cache directory, making the directory first because
     * it may not exist yet, then puts the name on the live map and flags the item through the
     * service.
     */
    private File cachedFile(String key, String name) throws IOException {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        service.cacheMap.setItemFileName(key, name);
        service.setItemFlagged(key, true);
        return file;
    }

    private String startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // The body is the path without its leading slash, so a request for /one.mp3 returns
            // the 7 bytes of one.mp3 and tests can predict file contents and sizes.
            byte[] body = path.substring(1).getBytes("UTF-8");
            // Paths ending in .html are served as text/html; every other path is served as
            // audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Any path that contains missing gets a 404, with the same kind of body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void switchTo(String fileName) {
        // The loader started here is only checked, never run, and the check takes its request off
        // the queue, so the next runNextService runs whatever is started after the switch.
        service.switchCache(fileName, false);
        // switchCache starts the loader for a cache not registered yet; here the file is new
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void everyServiceHasItsManifestEntry() throws Exception {
        // getServiceInfo throws when a component is missing from the manifest, which fails the
        // test; the name check then ties each entry to its class.
        for (Class<?> type : new Class<?>[] {AudioCacheService.class, AudioCacheLoader.class, AudioCacheSaver.class,
                AudioCacheUpdater.class, FileDownloader.class, Audioplayer_1583480540_2983e7fb74_PlaylistManager.class,
                AudioService.class}) {
            assertEquals(type.getName(), app.getPackageManager().getServiceInfo(new ComponentName(app, type), 0).name);
        }
    }

    @Test
    public void boundClientUsesItemCallsAndHearsStatusChanges() {
        // onBind returns a ServiceBinder whose getService gives this same service object, as a
        // client in the same process would receive it.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        bound.setItemStatusListener((key, status) -> heard.add(key + "=" + status));

        // Setting QUEUED twice, then the flag, then the order, should notify only once; only the
        // later switch to DOWNLOADED counts as a second change.
        bound.setItemOrderAndStatus("http://h/a.mp3", 3, CacheItem.ItemStatus.QUEUED);
        bound.setItemStatus("http://h/a.mp3", CacheItem.ItemStatus.QUEUED);
        bound.setItemFlagged("http://h/a.mp3", true);
        bound.setItemOrder("http://h/a.mp3", 4);
        // The file name goes onto the map directly, so isFileCached and getItemPath can answer
        // once the status is DOWNLOADED.
        service.cacheMap.setItemFileName("http://h/a.mp3", "a.mp3");
        bound.setItemStatus("http://h/a.mp3", CacheItem.ItemStatus.DOWNLOADED);
        idle();

        CacheItem item = bound.getItem("http://h/a.mp3");
        assertEquals(4, item.order);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(bound.hasItem("http://h/a.mp3") && bound.isFileCached("http://h/a.mp3"));
        assertEquals("a.mp3", bound.getItemFileName("http://h/a.mp3"));
        assertEquals(new File(bound.getCacheDirectory(), "a.mp3").getAbsolutePath(), bound.getItemPath("http://h/a.mp3"));
        // An unknown key gives back an item with an empty key rather than null, and that key is
        // neither present nor cached.
        assertEquals("", bound.getItem("http://h/none").key);
        assertFalse(bound.hasItem("http://h/none") || bound.isFileCached("http://h/none"));
        // a status set twice is one change
        assertEquals(Arrays.asList("http://h/a.mp3=QUEUED", "http://h/a.mp3=DOWNLOADED"), heard);
        // Each status change is also a STATUS_CHANGE broadcast, with the new status name and the
        // item's key in its extras.
        assertEquals(2, count("STATUS_CHANGE"));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals("http://h/a.mp3", last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void switchCacheLoadsTheFileMergedWithChangesMadeMeanwhile() throws Exception {
        // The file on disk holds old.mp3 as downloaded; the change to new.mp3 is made after the
        // switch but before the loader runs.
        writeCache("switched.cache", "http://h/old.mp3", CacheItem.ItemStatus.DOWNLOADED);
        service.switchCache("switched.cache", true);
        service.setItemStatus("http://h/new.mp3", CacheItem.ItemStatus.QUEUED);

        // Running the loader merges the file into the map, so both the loaded item and the later
        // change are present afterwards.
        runNextService();

        assertEquals("switched.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isFileCached("http://h/old.mp3"));
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("http://h/new.mp3").status);
        // The map registered under the file name is the service's live map, not a second copy.
        assertSame(service.cacheMap, AudioCacheService.getCache("switched.cache"));
    }

    @Test
    public void loadCacheReportsMissingAndUnreadableFiles() throws Exception {
        // A file that does not exist gives one ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "missing.cache");
        runNextService();
        assertEquals(1, count("ERROR"));

        try (OutputStream out = app.openFileOutput("unreadable.cache", Context.MODE_PRIVATE)) {
            // This is valid JSON of the wrong shape, so the file is found but reading it fails.
            out.write("{\"items\": 3}".getBytes("UTF-8"));
        }
        command("LOAD_CACHE", "FILENAME", "unreadable.cache");
        runNextService();
        assertEquals(2, count("ERROR"));
        // A failed load registers no map for the name and sends no LOADED.
        assertNull(AudioCacheService.getCache("unreadable.cache"));
        assertEquals(0, count("LOADED"));
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        service.setItemOrderAndStatus("http://h/a.mp3", 2, CacheItem.ItemStatus.QUEUED);
        command("SAVE_CACHE", "FILENAME", "saved.cache");
        // The saver runs in the foreground, so it leaves a foreground notification behind.
        Service saver = runNextService();

        assertEquals("saved.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals(2, readCache("saved.cache").getItem("http://h/a.mp3").order);

        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "saved.cache").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Nothing has changed since the save, so no saver is started at all.
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // A short pause makes the next change fall later in time than the save that was just made.
        Thread.sleep(5);
        service.setItemStatus("http://h/a.mp3", CacheItem.ItemStatus.ERROR);
        // After the change the same request starts a saver, which gives a second SAVED and writes
        // the new status to the file.
        service.onStartCommand(onlyIfChanged, 0, 3);
        runNextService();
        assertEquals(2, count("SAVED"));
        assertEquals(CacheItem.ItemStatus.ERROR, readCache("saved.cache").getItem("http://h/a.mp3").status);
    }

    @Test
    public void downloadFetchesItemsThenAnswersAlreadyInCacheAndSavesTheMap() throws Exception {
        String base = startServer();
        switchTo("downloads.cache");
        // An immutable broadcast PendingIntent with its own action, so its firing shows up among
        // the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "one.mp3")
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(download, 0, 1);
        // downloadItem queues a second download, reports true and marks the item QUEUED before
        // anything is fetched.
        assertTrue(service.downloadItem(base + "two.mp3"));
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(base + "two.mp3").status);

        runNextService();
        // the second download still runs: its foreground notification shows the first one's progress
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The progress maximum is the reply length, 7 bytes for one.mp3, and the text is the file
        // name.
        assertEquals("one.mp3".length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("one.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, count("DOWNLOADED"));
        runNextService();

        assertEquals(2, count("DOWNLOADED"));
        assertEquals(Arrays.asList("audio/*", "audio/*"), acceptHeaders);
        assertEquals("one.mp3", AudioCacheMap.readText(new File(service.getItemPath(base + "one.mp3"))));
        assertEquals("two.mp3", AudioCacheMap.readText(new File(service.getItemPath(base + "two.mp3"))));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(base + "two.mp3").status);
        // The autoplay PendingIntent given with the first download has sent its broadcast.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service's foreground ends once both queued downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Running the next started service writes downloads.cache, and the file on disk then lists
        // one.mp3 as cached.
        runNextService();
        assertTrue(readCache("downloads.cache").isFileCached(base + "one.mp3"));

        // Repeating the first download finds it cached: it sends an ALREADY_IN_CACHE broadcast,
        // starts no service and makes no third request.
        service.onStartCommand(download, 0, 2);
        idle();
        assertEquals(base + "one.mp3", last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, acceptHeaders.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsAndCancelLeaveNoFileAndEndTheForeground() throws Exception {
        String base = startServer();
        switchTo("failed.cache");
        // Three downloads are queued: an HTML page, a 404 and one that will be cancelled.
        service.downloadItem(base + "page.html");
        service.downloadItem(base + "missing.mp3");
        service.downloadItem(base + "stopped.mp3");

        runNextService();
        runNextService();
        // The 404 reply is reported with its code in the error message; the HTML reply is refused
        // as well, so both items end in ERROR.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(base + "page.html").status);
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(base + "missing.mp3").status);
        // The third download is still queued, so the foreground stays.
        assertFalse(shadowOf(service).isForegroundStopped());

        Intent stopped = shadowOf(app).getNextStartedService();
        // The downloader is destroyed before its work is handled, so it treats the download as
        // cancelled.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, stopped).create().destroy().get();
        downloader.onHandleIntent(stopped);
        idle();

        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(base + "stopped.mp3").status);
        // No partial file remains; list returns null when the directory was never made, and that
        // counts as zero.
        String[] left = new File(service.getCacheDirectory()).list();
        assertEquals(0, left == null ? 0 : left.length);
        assertTrue(shadowOf(service).isForegroundStopped());
        // With the queue empty the foreground ends, and the next start request carries
        // failed.cache as its file name.
        assertEquals("failed.cache", shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void downloaderKeepsAnExistingFileUnlessOverwrite() throws Exception {
        String base = startServer();
        // An existing target that holds the single byte k.
        File target = new File(app.getFilesDir(), "kept.mp3");
        try (OutputStream out = new FileOutputStream(target)) {
            out.write('k');
        }
        Intent request = new Intent().putExtra(P + "extra.FROM_URI", base + "new.mp3")
                .putExtra(P + "extra.TO_PATH", target.getPath());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();

        // Without OVERWRITE the file is kept and the server is never asked.
        downloader.onHandleIntent(request);
        assertEquals("k", AudioCacheMap.readText(target));
        assertTrue(acceptHeaders.isEmpty());

        // putExtra changes the same intent, so this second run has OVERWRITE set and replaces the
        // file with the reply body.
        downloader.onHandleIntent(request.putExtra(P + "extra.OVERWRITE", true));
        assertEquals("new.mp3", AudioCacheMap.readText(target));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception {
        String base = startServer();
        switchTo("earlier.cache");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The download is requested while earlier.cache is current; its start request is taken off
        // the queue before the switch so that it can run afterwards.
        service.download(base + "five.mp3", false, true, autoplay);
        Intent downloaderIntent = shadowOf(app).getNextStartedService();
        switchTo("later.cache");

        // The download finishes after the switch, so the downloader itself sends no DOWNLOADED.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, downloaderIntent).create().get();
        downloader.onHandleIntent(downloaderIntent);
        idle();
        assertEquals(0, count("DOWNLOADED"));
        // The service started next records the result in the foreground, and only after it runs do
        // DOWNLOADED and the autoplay broadcast appear.
        Service updater = runNextService();

        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertEquals(base + "five.mp3", last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The earlier cache file now lists five.mp3 as downloaded under its own name, while the
        // current map never gained the item.
        AudioCacheMap old = readCache("earlier.cache");
        assertTrue(old.isFileCached(base + "five.mp3"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, old.getItem(base + "five.mp3").status);
        assertEquals("five.mp3", old.getItemFileName(base + "five.mp3"));
        assertFalse(service.hasItem(base + "five.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Has the machine offline: a cached file is deleted all the same. */
    @Implements(NetworkUtil.class)
    public static class ShadowOfflineNetworkUtil {
        @Implementation
        protected static boolean isOnline() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowOfflineNetworkUtil.class)
    public void deleteRemovesTheFileOrReportsTheOneItCannotDelete() throws Exception {
        // A real file for six.mp3 is deleted, the DELETED broadcast carries its absolute path, and
        // the item is no longer cached.
        File file = cachedFile("http://h/six.mp3", "six.mp3");
        command("DELETE", "FROM_URI", "http://h/six.mp3");

        assertFalse(file.exists());
        assertEquals(file.getAbsolutePath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isFileCached("http://h/six.mp3"));

        // A non-empty directory where the file should be makes the delete fail, which gives an
        // ERROR with the formatted message and leaves the item cached.
        File folder = cachedFile("http://h/dir.mp3", "dir.mp3");
        folder.delete();
        new File(folder, "inside").mkdirs();
        command("DELETE", "FROM_URI", "http://h/dir.mp3");

        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isFileCached("http://h/dir.mp3"));
    }

    @Test
    public void loaderWithMergeAndDeleteMergesAnOldCacheFileIntoTheCurrentMap() throws Exception {
        switchTo("current.cache");
        // The current map holds both.mp3 as QUEUED before the merge.
        service.setItemStatus("http://h/both.mp3", CacheItem.ItemStatus.QUEUED);
        // The old cache file has both.mp3 with a different status, plus old.mp3, which only it
        // holds.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setItemStatus("http://h/both.mp3", CacheItem.ItemStatus.ERROR);
        old.setItemFlagged("http://h/old.mp3", true);
        old.write(app.getFileStreamPath("old.cache"));

        // The request goes straight to the loader with MERGE_AND_DELETE set and is then run.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "old.cache").putExtra(P + "extra.MERGE_AND_DELETE", true));
        runNextService();

        // After the merge old.mp3 joins the current map, the current status wins for both.mp3, and
        // the map stays registered as current.cache.
        assertEquals("old.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isFileCached("http://h/old.mp3"));
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("http://h/both.mp3").status);
        assertSame(service.cacheMap, AudioCacheService.getCache("current.cache"));
        // The old file is neither registered nor kept on disk, and a notfound_ preference for its
        // name is set in the AudioCacheService preferences.
        assertNull(AudioCacheService.getCache("old.cache"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheEldestItemAndDeletesItsFile() throws Exception {
        // Two file-backed items come first: eldest with a real file, and stuck with a non-empty
        // directory in place of its file, so deleting it fails.
        File eldest = cachedFile("http://h/eldest.mp3", "eldest.mp3");
        File stuck = cachedFile("http://h/stuck.mp3", "stuck.mp3");
        stuck.delete();
        new File(stuck, "inside").mkdirs();
        // Capacity minus two more keys fill the map to exactly its capacity N, since 2 + (N - 2) =
        // N, so nothing is dropped yet.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; i++) {
            service.setItemOrder("http://h/" + i, i);
        }
        idle();
        assertTrue(service.hasItem("http://h/eldest.mp3"));
        assertEquals(0, count("DELETED"));

        // Two more keys make N + 2, so the two entries added first go: eldest's file is deleted
        // with a DELETED broadcast, and stuck's directory gives an ERROR.
        service.setItemOrder("http://h/next", 0);
        service.setItemOrder("http://h/last", 0);
        idle();

        assertFalse(service.hasItem("http://h/eldest.mp3"));
        assertFalse(eldest.exists());
        assertEquals(eldest.getAbsolutePath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getAbsolutePath()),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Keys added after those two are kept.
        assertTrue(service.hasItem("http://h/0"));
    }

    @Test
    public void generatedFileNamesAvoidFilesAndNamesInUse() throws Exception {
        // x.mp3 is a name the map already uses, and y.mp3 is a file already on disk.
        cachedFile("http://h/taken", "x.mp3");
        new File(service.getCacheDirectory(), "y.mp3").createNewFile();

        // Either clash adds -1 before the extension; a query string is ignored, and a URL with no
        // file name gives audio.
        assertEquals("x-1.mp3", service.cacheMap.generateFileName("http://other/x.mp3?q=1"));
        assertEquals("y-1.mp3", service.cacheMap.generateFileName("http://other/y.mp3"));
        assertEquals("audio", service.cacheMap.generateFileName("http://other/"));
    }
}
