/*
 * Runs AudioCacheService under Robolectric against a local HTTP server, standing in for Android by
 * starting each worker service the app asks for, running its looper and then the main looper so
 * the workers' broadcasts arrive. A single receiver records the service's broadcasts into a list
 * that each test searches, and reads the download notification's progress when the downloader
 * reports a finished download. The tests cover downloading and finding a track in the cache,
 * cancelling, deleting and eviction, saving, loading, switching and merging cache files, a bound
 * client's calls, and refusals of HTML answers and of work while offline.
 */
package com.lantavel.BTSbestsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the action names, broadcast names and extra keys built below.
     */
    private static final String P = "com.lantavel.BTSbestsong.";
    /**
     * Body the server sends for every path, 50000 zero bytes, written in two halves so that
     * "/slow" can stop between them.
     */
    private static final byte[] SONG = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Stays -1 until the downloader's DOWNLOADED broadcast has been seen; it then holds the
     * notification's progress at that moment.
     */
    private int notifiedProgress = -1;
    /**
     * One entry per HTTP request, its path followed by its Accept header, so a test can check both
     * what was fetched and what was asked for.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Counted down by the "/slow" handler once its first half is out; release lets that handler
     * send the rest.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a fresh LocalBroadcastManager, without earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Makes AsyncTask work run inline on the thread that starts it, so idling a looper is
        // enough to finish it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // Paths ending in ".html" are answered as an HTML page so the refusal test has
            // something to reject; everything else is served as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the whole track, so a complete download reports progress
            // equal to SONG.length.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // "/slow" sends half the track, then waits for the test to let it send the rest.
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                if (path.equals("/slow")) {
                    halfSent.countDown();
                    release.await();
                }
                out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            } catch (InterruptedException e) {
                // An interrupted wait fails the request instead of sending the second half.
                throw new IllegalStateException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // Registered before the service's receivers, so on the downloader's DOWNLOADED it sees the
        // progress notification before the service takes it down.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(P + "FileDownloader")) {
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    notifiedProgress = n.extras.getInt(Notification.EXTRA_PROGRESS);
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a "/slow" handler still waiting when a test ends early, so stopping the server
        // does not hang on it.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds "…AudioCache.action.<action>" carrying one string extra under "…extra.<extra>".
     */
    private static Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /**
     * Creates the service and delivers the intent as start request 1, returning the running
     * instance.
     */
    private AudioCacheService startService(Intent intent) {
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Creates the service class named by the intent's component without starting it, so a caller
     * can pause its looper first; the intent must name its component.
     */
    private static ServiceController<? extends Service> build(Intent intent) throws Exception {
        return Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
    }

    private static void idleWorker(Service worker) {
        // Workers keep their looper in a field named mServiceLooper; idling it runs every start
        // request queued there.
        shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
    }

    /** Does Android's part: runs the next service the app started, then delivers its broadcasts. */
    private Service runWorker() throws Exception {
        return runWorker(shadowOf(app).getNextStartedService());
    }

    /**
     * The order matters: the worker's requests run first, then the main looper delivers whatever
     * broadcasts they posted.
     */
    private Service runWorker(Intent intent) throws Exception {
        Service worker = build(intent).startCommand(0, 1).get();
        idleWorker(worker);
        shadowOf(Looper.getMainLooper()).idle();
        return worker;
    }

    /**
     * Scans the whole list so the latest broadcast of that event wins; returns null when none
     * arrived.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) found = intent;
        }
        return found;
    }

    @Test
    public void downloadsATrackWithProgressThenFindsItInTheCache() throws Exception {
        String uri = base + "song.mp3";
        AudioCacheService service = startService(action("DOWNLOAD", "FROM_URI", uri));
        // Starting a download puts the service in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);

        runWorker();
        // Exactly one request was made, and it asked for audio of any kind.
        assertEquals("[/song.mp3 audio/*]", requests.toString());
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachedPath(uri)).toPath()));
        // The notification still showed the full length when the downloader announced the end,
        // since this receiver runs before the service's own receivers.
        assertEquals(SONG.length, notifiedProgress);
        assertEquals(service.getCachedPath(uri), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached track returns true but starts no worker, answers
        // ALREADY_IN_CACHE and leaves the entry READY.
        assertTrue(service.downloadItem(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedAndARunningDownload() throws Exception {
        String queued = base + "queued.mp3";
        AudioCacheService service = startService(action("DOWNLOAD", "FROM_URI", queued));
        service.cancelDownload(queued);
        // The worker's looper runs on its own thread: held, it takes both requests before either runs.
        ServiceController<? extends Service> downloader = build(shadowOf(app).getNextStartedService());
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).pause();
        downloader.startCommand(0, 1);
        // The second started service is the cancel, delivered as start request 2 while the
        // download request still waits in the paused looper.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idleWorker(downloader.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(queued).status);
        // No HTTP request reached the server, so the download was dropped before it opened a
        // connection.
        assertTrue(requests.isEmpty());

        String running = base + "slow";
        service.downloadItem(running);
        downloader = build(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        Service worker = downloader.get();
        // The worker's looper is idled on another thread because the "/slow" download blocks
        // there, and the test thread must stay free to cancel.
        Thread thread = new Thread(() -> idleWorker(worker));
        thread.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(running);
        // The cancel reaches the same worker while its download is halfway; only then is the
        // server let go to finish.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(running).status);
        assertFalse(new File(service.getCachedPath(running)).exists());
        // Neither the finished file nor the partial one may be left behind, and no DOWNLOADED
        // broadcast may have been sent.
        assertFalse(new File(service.getCachedPath(running) + FileDownloader.PARTIAL_SUFFIX).exists());
        assertNull(last("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The cancel is over once handled: a new download of the same uri goes through.
        service.downloadItem(running);
        runWorker();
        assertTrue(service.isDownloaded(running));
    }

    /**
     * Marks the uri as downloaded and writes SONG at its cached path, creating the folders, so a
     * test has a real file to delete or evict.
     */
    private static String cachedFile(AudioCacheService service, String uri) throws Exception {
        service.setItemFlag(uri, true);
        String path = service.getCachedPath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), SONG);
        return path;
    }

    @Test
    public void deletingACachedTrackAndEvictingTheEldestDeleteTheirFiles() throws Exception {
        // START with an empty file name brings the service up without queuing any download.
        AudioCacheService service = startService(action("START", "FILENAME", ""));
        String path = cachedFile(service, "a");
        service.onStartCommand(action("DELETE", "FROM_URI", "a"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded("a"));
        // Deleting keeps the entry but as READY and not downloaded, and the DELETED broadcast
        // carries the removed file's path.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("a").status);
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));

        // The map holds 1024 entries; one more pushes out the eldest, "b", and its file.
        path = cachedFile(service, "b");
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("c" + i, CacheItem.Status.READY);
        }
        // Idling delivers the DELETED broadcast for the evicted entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isCached("b"));
        assertFalse(new File(path).exists());
        assertEquals("b", last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void savesLoadsSelectsAndMergesCacheFiles() throws Exception {
        AudioCacheService service = startService(action("START", "FILENAME", ""));
        service.setItemStatus("u0", CacheItem.Status.READY);
        service.selectCache("one");
        runWorker(); // the loader: no such file yet
        assertNotNull(last("ERROR"));
        assertTrue(service.isCached("u0")); // entries from before any file was chosen survive
        service.setItemSizeAndStatus("u1", 5, CacheItem.Status.DOWNLOADED);
        // An empty file name saves the selected cache, which the SAVED broadcast shows to be
        // "one".
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", ""), 0, 2);
        // The saver runs in the foreground, so it has a notification id.
        assertNotEquals(0, shadowOf(runWorker()).getLastForegroundNotificationId());
        assertEquals("one", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        service.selectCache("two"); // saves "one" again, then loads "two"
        // Two workers run here, the save of "one" and then the load of "two".
        runWorker();
        runWorker();
        service.setItemStatus("u2", CacheItem.Status.READY);
        // Here the file name is given explicitly instead of left empty.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "two"), 0, 3);
        runWorker();
        assertEquals("two", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new service, with nothing registered: only the files hold the caches now.
        service.onDestroy();
        // Destroying the service starts no further worker.
        assertNull(shadowOf(app).getNextStartedService());
        AudioCacheService.putCache("one", null);
        AudioCacheService.putCache("two", null);
        service = startService(action("LOAD_CACHE", "FILENAME", "one"));
        runWorker();
        service.selectCache("one");
        // "u1" comes back from file "one" with its size of 5, while "u2", saved only in "two", is
        // absent.
        assertEquals(5, service.getCacheItem("u1").size);
        assertFalse(service.isCached("u2"));

        service.mergeAndDelete("two");
        runWorker();
        assertEquals("two", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached("u1") && service.isCached("u2"));
        // Merging reads "two" into the current cache, announces it with LOADED, deletes file "two"
        // and keeps "one".
        assertFalse(app.getFileStreamPath("two").exists());
        assertTrue(app.getFileStreamPath("one").exists());
        service.mergeAndDelete("two");
        // With "two" already gone, a second merge starts no worker.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "other.mp3";
        AudioCacheService service = startService(action("START", "FILENAME", ""));
        service.selectCache("three");
        runWorker();
        service.downloadItem(uri);
        // The queued download's start request is kept aside so that it runs only after the cache
        // has been switched.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectCache("four"); // saves "three" with the download queued, loads "four"
        runWorker();
        runWorker();
        // As in the test above, only the file holds "three" from here on.
        AudioCacheService.putCache("three", null);

        runWorker(download);
        // The finished download is not recorded in the current cache "four".
        assertFalse(service.isCached(uri));
        // The next started worker writes the download into file "three" and runs in the
        // foreground.
        Service updater = runWorker();
        assertNotEquals(0, shadowOf(updater).getLastForegroundNotificationId());
        AudioCacheMap three = AudioCacheMap.load(app, "three");
        // Loading "three" from its file shows the uri downloaded, with its track file present at
        // the recorded path.
        assertTrue(three.isDownloaded(uri));
        assertTrue(new File(three.getCachedPath(uri)).exists());
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBoundClientQueriesAndSetsEntries() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        assertEquals(controller.get(), service);
        assertFalse(service.isCached("x"));
        // An unknown uri is not cached, yet querying it still gives an item with status READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("x").status);

        service.setItemSizeAndStatus("x", 7, CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        // The STATUS_CHANGE broadcast carries the new status by its constant's name.
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals(7, service.getCacheItem("x").size);
        assertEquals(service.getOutputPath("x"), service.getCachedPath("x"));
        // A cached path is the same as the output path and lies inside the cache folder.
        assertTrue(service.getCachedPath("x").startsWith(service.getCacheFolder()));
        service.setItemSize("x", 9);
        service.setItemFlag("x", true);
        service.setItemStatus("x", CacheItem.Status.DOWNLOADED);
        // Each setter changes only its own field: the later status change keeps the size of 9 and
        // the downloaded flag.
        assertEquals(9, service.getCacheItem("x").size);
        assertTrue(service.isDownloaded("x"));
    }

    @Test
    public void refusesAnHtmlAnswerAndRefusesWorkOffline() throws Exception {
        String page = base + "page.html";
        AudioCacheService service = startService(action("DOWNLOAD", "FROM_URI", page));
        runWorker();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getCachedPath(page)).exists());
        // The HTML answer ends in ERROR, leaves no file, and the error message names the content
        // type it got.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        cachedFile(service, "cached");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network both calls below return false and start no worker, and the cached
        // entry stays downloaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(base + "song.mp3"));
        assertFalse(service.deleteCache("cached"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(service.isDownloaded("cached"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
