/*
 * Keeps a map of cached audio items for the active cache file, persists it through separate loader
 * and saver services, starts downloads through FileDownloader, and relays every outcome as a local
 * broadcast. Requests arrive as start-command actions or as direct calls on this instance, and
 * results come back asynchronously through four BroadcastReceivers registered in onCreate.
 * currentFilename and currentCache name the active cache; savingFilename and loadingFilename
 * filter out stale replies from the saver and loader; queuedFilename holds a load that waits for a
 * running save to finish. pendingDownloads and foregroundCount keep the download notification in
 * the foreground until the last tracked download ends, and at that point any unsaved changes are
 * written out. A static registry keyed by filename holds cache objects: it is filled before a save
 * starts and read after a load completes.
 */
package com.lantavel.BTSbestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance owns currentCache and the bookkeeping fields. The receivers are inner classes, so
 * they read and change those same fields directly, on the main thread where LocalBroadcastManager
 * delivers its events.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * Set in onCreate. Every outgoing event and every receiver registration goes through it, so
     * these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the save in flight, or empty when idle. Saver replies for any other name are
     * ignored, and startSaving will not start a second save under the same name while this one is
     * set.
     */
    private String savingFilename;
    /**
     * Name of the normal load in flight, or empty. startLoading skips a name equal to this, and
     * the loader's CANCELLED, ERROR and FILE_NOT_FOUND replies are acted on only when they match
     * it.
     */
    private String loadingFilename;
    /**
     * Empty until a cache is selected. While empty, selectCache carries the current entries over
     * into the first cache chosen, and startSaving ignores saves of the current cache because the
     * name is empty.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to report back. Each of the saver receiver's three
     * outcomes starts this load and then clears it, and startLoading clears it itself when it
     * starts the same name.
     */
    private String queuedFilename = "";

    /**
     * URIs whose downloads this service is tracking. It is kept null rather than empty, and every
     * removal sets it back to null once the last URI is gone, so isPending can stop at the null
     * check.
     */
    private Set<String> pendingDownloads;

    private long lastChangeTime; // the last time the cache changed
    private long lastSaveTime; // the last time it saved
    private long savingStartTime; // when the running save started

    /**
     * Shared by every service instance for the life of the process and created lazily by putCache.
     * ConcurrentHashMap rejects null keys and values, so putCache ignores empty names and turns a
     * null cache into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Built once and then reused. Progress events and startForegroundNotification change the text
     * and progress on this same builder before each build.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of foreground holds taken by download() and not yet released by a finished, cancelled
     * or failed download. Each release clamps it at zero, so extra releases cannot push it
     * negative.
     */
    private int foregroundCount;

    /**
     * Every AudioCacheMap created in this class is built with this value.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Each call adds one hold and reposts the notification under the same id. Overlapping
     * downloads therefore share one notification, and the PROGRESS handler updates that id too.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename does nothing. A null cache removes the entry, and a second put
     * under the same name replaces the earlier cache object.
     */
    public static void putCache (String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache (String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * Stores "notfound_" + filename = true in the private "AudioCacheService" preferences, which
     * mergeAndDelete reads to skip starting a loader for that name. apply() writes to disk
     * asynchronously, but later reads in this process already see the value.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // saves it to the provided filename
    private void startSaving (String filename, AudioCacheMap cache) {
        // A request for the name already being saved is dropped. A request for a different name
        // overwrites savingFilename, so any replies still coming from the earlier save stop
        // matching and are ignored.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cache is registered before the intent is sent, so the object can be found under
            // the name carried by the FILENAME extra.
            AudioCacheService.putCache(filename, cache);
            intent.putExtra("com.lantavel.BTSbestsong.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // startForegroundService obliges AudioCacheSaver, on API 26 and later, to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // switches to the cache registered under the provided filename, loading it if it isn't registered
    private void switchToCache(String filename, boolean carryOverPreviousCache) {
        // Two paths. An unregistered name keeps or replaces the current map, registers it under
        // the new name and starts a load. A registered name adopts that map, optionally merging
        // the old current entries into it.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            // A carried-over cache is kept, so that the loaded file is merged with its entries.
            if (!carryOverPreviousCache || currentCache == null) {
                // Without carry-over, a fresh empty map replaces the current one, so nothing from
                // the previous cache leaks into the newly selected name.
                currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            }
            currentCache.onStatusChangeListener = statusListener;
            // Registering before the load makes getCache return this map while the load runs, and
            // a later switchToCache for the same name takes the registered branch.
            AudioCacheService.putCache(filename, currentCache);
            startLoading(filename);
        } else {
            cache.onDeleteListener = deleteListener;
            cache.onStatusChangeListener = statusListener;
            // Merging only happens between two distinct objects; if the registered map is already
            // the current one, nothing is copied.
            if (carryOverPreviousCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set on both paths. The loader receiver accepts a normal LOADED event only when its
        // filename equals this value.
        currentFilename = filename;
    }

    /**
     * Runs when the last foreground hold is released and in onDestroy. Nothing is written unless a
     * change was stamped after the last successful save.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Sent by download() in place of starting a download when the file is already on disk. It
     * carries the same FROM_URI and TO_PATH pair that a DOWNLOADED event would.
     */
    private void broadcastAlreadyInCache (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.BTSbestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.BTSbestsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.BTSbestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.BTSbestsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the map's delete listener and by deleteCache's callback after a cached file has been
     * removed.
     */
    final void broadcastDeleted (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.BTSbestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.BTSbestsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is set to an empty string here. broadcastErrorMessage fills it, and the
     * downloader's error path sends an ERROR with only a message and no FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.BTSbestsong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both callers in this class pass a source URI as the filename argument, so FILE holds that
     * URI, not a cache filename.
     */
    final void broadcastErrorMessage (String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.BTSbestsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lantavel.BTSbestsong.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name whether or not it is dirty. If the name differs
     * from currentFilename, the current entries are written to that other file.
     */
    private void saveCache (String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Example: a save starts at 1000 and succeeds, so lastSaveTime becomes 1000. A status change
     * at 1500 set lastChangeTime to 1500, and 1500 > 1000 means the cache still counts as unsaved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. The notification
     * is ongoing and alerts only once, so repeated progress updates replace its content quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null-safe on both the set and the URI, so callers can pass unchecked extras.
     */
    final boolean isPending (String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Adding a URI that is already present has no effect, so download() and a later DOWNLOADING
     * report can both track the same URI.
     */
    private void trackPending (String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    // message handler for the cache loader

    final void startLoading (String loadingFilename) {
        // Ignores empty names and a name that is already loading. Otherwise it records the name
        // and clears a matching queuedFilename, so the saver receiver will not start the same load
        // again.
        if (loadingFilename != null && loadingFilename.length() > 0 && !loadingFilename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lantavel.BTSbestsong.extra.FILENAME", loadingFilename);
            this.loadingFilename = loadingFilename;
            // The loader is started with plain startService, unlike the saver, which is started as
            // a foreground service.
            startService(intent);
            if (loadingFilename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Handles two kinds of load. A normal load of currentFilename is applied with carry-over. A
     * load flagged MERGE_AND_DELETE folds that file into the current cache and then deletes the
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // The flag is copied back from the request that mergeAndDelete sent, which is
                    // how this handler tells the two kinds of load apart.
                    boolean mergeOnly = intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.MERGE_AND_DELETE", false);
                    if (mergeOnly) {
                        // The active file is never merged into itself; mergeAndDelete refuses that
                        // case before a loader is even started.
                        if (fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            // If nothing is registered under the loaded name, the event is dropped
                            // without a broadcast.
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                // assign listeners
                                cache.onDeleteListener = deleteListener;
                                cache.onStatusChangeListener = statusListener;
                                // merge the current cache into the loaded one, which becomes the current cache
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                // The loaded map becomes the current cache but is registered under
                                // currentFilename, so the merged data now lives under the active
                                // name; the old name is removed from the registry further down.
                                currentCache = cache;
                                AudioCacheService.putCache(currentFilename, currentCache);
                                // now delete the loaded file
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place the loader was told to read from
                                // by name.
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored, because the not-found flag set
                                    // next already stops this file from being merged again.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // do nothing
                                        }
                                    }).execute(filePath);
                                }
                                // Flagged so that a later mergeAndDelete for this name returns
                                // without starting another loader.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                // also get it out of the cache registry
                                if (fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                // Marks the cache dirty so that the merged result is written under
                                // currentFilename the next time saveCurrentCache runs.
                                lastChangeTime = System.currentTimeMillis();
                                // The LOADED event names the merged file, not currentFilename, so
                                // listeners can tell which file was absorbed.
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A normal load is applied only if its name is still the current one; if
                        // another cache was selected while it ran, the result is dropped.
                        if (fileName.equals(currentFilename)) {
                            // With carry-over, entries that were gathered while the load ran are
                            // merged into the loaded map when the registry holds a different
                            // object for this name.
                            switchToCache(fileName, true);
                            if (fileName.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The merged map can differ from what is on disk, so it is stamped as
                            // changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
                // Only the load currently being tracked can be reported as cancelled, and doing so
                // frees loadingFilename for a new start.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.MERGE_AND_DELETE", false);
                // Errors from merge-only loads are not reported; only a failure of the tracked
                // normal load produces an ERROR broadcast.
                if (!mergeOnly && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.MERGE_AND_DELETE", false);
                // A missing merge file is remembered, so mergeAndDelete skips it from now on; a
                // missing normal load is reported as an error.
                if (mergeOnly) {
                    // the cache to merge doesn't exist, remember that
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    final void broadcastLoaded (String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.BTSbestsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled (String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.BTSbestsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // message handler for the cache saver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.BTSbestsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
                // Events for any other filename are stale and are ignored. Success is timestamped
                // with the time the save started, so changes made while it ran are still unsaved.
                if (fileName != null && fileName.equals(savingFilename)) {
                    // save was a success
                    lastSaveTime = savingStartTime;
                    Intent outgoing = new Intent();
                    outgoing.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.lantavel.BTSbestsong.extra.FILENAME", fileName);
                    // Re-sent under the AudioCache action, so listeners only need to know this
                    // service's broadcasts, not the saver's.
                    broadcastManager.sendBroadcast(outgoing);
                    savingFilename = "";
                    // if we were queued to switch to a new cache, do it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lantavel.BTSbestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
                // Cancellation leaves lastSaveTime unchanged, so the cache still counts as unsaved
                // and the next saveCurrentCache tries again.
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    // if we were queued to switch to a new cache, do it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lantavel.BTSbestsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
                // A failed save likewise leaves the cache dirty; only the generic ERROR broadcast
                // goes out.
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // if we were queued to switch to a new cache, do it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // message handler for FileDownloader notifications

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lantavel.BTSbestsong.extra.AUDIO_CACHE_FILENAME");
            // The tag is the currentFilename that download() or cancelDownload() attached. If
            // another cache has been selected since then, this comparison is false.
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.lantavel.BTSbestsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.lantavel.BTSbestsong.extra.TO_PATH");
                    // The URI is tracked as pending here too, so a download reported by
                    // FileDownloader counts as pending even when it did not go through download().
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackPending(fromUri);

                    Intent outgoing = new Intent();
                    outgoing.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.DOWNLOADING");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.lantavel.BTSbestsong.extra.FROM_URI", fromUri);
                    outgoing.putExtra("com.lantavel.BTSbestsong.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(outgoing);
                }
            } else if ("com.lantavel.BTSbestsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.lantavel.BTSbestsong.extra.TO_PATH");
                    // deleteCache clears this same flag after removing the file, so here it is set
                    // before the status moves to DOWNLOADED.
                    currentCache.setFlag(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // check for an autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The PendingIntent that download() attached comes back on this event. An
                        // intent that has already been cancelled is ignored.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // do nothing
                            }
                        }
                    }
                    // Computed before the URI is removed from the set. Being tagged with the
                    // current cache also counts, so a download that this instance did not track
                    // can still release a hold.
                    boolean isPending = isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);

                    // Releases one hold. When none are left, unsaved changes are saved first and
                    // then stopForeground(true) removes the notification.
                    if (isPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with a cache other than the current one is handed to
                // AudioCacheUpdater with SET_DOWNLOADED, naming that cache, the URI as KEY and the
                // file path as PATH.
                if (!isCurrentCache) {
                    String toPath = intent.getStringExtra("com.lantavel.BTSbestsong.extra.TO_PATH");
                    // try starting the AudioCacheUpdater with this information
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.lantavel.BTSbestsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the original extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel along; the updater receiver reads those same
                            // extras from its SAVED event.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.lantavel.BTSbestsong.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.lantavel.BTSbestsong.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.lantavel.BTSbestsong.extra.PATH", toPath);
                        // Started as a foreground service, which obliges AudioCacheUpdater on API
                        // 26 and later to post its own foreground notification.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.lantavel.BTSbestsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.lantavel.BTSbestsong.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lantavel.BTSbestsong.extra.TOTAL_BYTES", 0L);

                    String fileName = "";
                    String toPath = intent.getStringExtra("com.lantavel.BTSbestsong.extra.TO_PATH");
                    if (toPath != null) {
                        // Takes the last path segment: "/dir/song.mp3" gives "song.mp3". A
                        // backslash is tried only when there is no '/', and a path with neither
                        // separator is used whole.
                        int slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
                        fileName = slashIndex >= 0 ? toPath.substring(slashIndex + 1) : toPath;
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The int casts truncate byte counts above Integer.MAX_VALUE, and missing
                    // extras default to zero for both the total and the progress.
                    Notification notification = builder
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the same id that startForegroundNotification uses, so progress
                    // is shown in the foreground notification itself.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.lantavel.BTSbestsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
                    // A cancelled download is only marked in the map and sends no outgoing
                    // broadcast; if it was tracked, its hold is released.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // do not broadcast it anywhere
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lantavel.BTSbestsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.isCached(fromUri))) {
                    // A download error is forwarded with its message when there is one, and as the
                    // generic ERROR otherwise.
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.lantavel.BTSbestsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent outgoing = new Intent();
                        outgoing.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.ERROR");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("com.lantavel.BTSbestsong.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(outgoing);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        // do not broadcast it anywhere
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    // message handler for audio file downloaded by AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.BTSbestsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.lantavel.BTSbestsong.extra.PATH");

                    // check for an autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // do nothing
                            }
                        }
                    }

                    // Read before the URI is removed. DOWNLOADED is broadcast either way, but a
                    // hold is released only for a URI this instance was tracking.
                    boolean isPending = isPending(uri);
                    if (isPending) {
                        // the pending download is over
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                    }
                    // broadcast this
                    broadcastDownloaded(uri, path);
                    if (isPending) {
                        // release its foreground hold
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lantavel.BTSbestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled update broadcasts nothing; it only ends the pending state and
                    // releases the hold for a tracked URI.
                    if (isPending(uri)) {
                        // the pending download is over
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // release its foreground hold
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lantavel.BTSbestsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Same handling as a cancelled update: the error is not re-broadcast, and a
                    // tracked URI just ends its pending state and releases its hold.
                    if (isPending(uri)) {
                        // the pending download is over
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // release its foreground hold
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Get a local broadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map; it is replaced only when it is missing or
        // is the shared EMPTY_CACHE.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // Attached after the map is in place, so that status changes mark the cache dirty and are
        // broadcast.
        currentCache.onStatusChangeListener = statusListener;

        // set up the broadcast event receivers
        if (downloaderReceiver == null) {
            //filter for receiving FileDownloader's broadcast messages
            IntentFilter downloaderFilter = new IntentFilter("com.lantavel.BTSbestsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lantavel.BTSbestsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lantavel.BTSbestsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lantavel.BTSbestsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lantavel.BTSbestsong.FileDownloader.broadcast.ERROR");
            // Each outgoing intent in this app adds CATEGORY_DEFAULT, and a filter matches only if
            // it lists every category the intent carries, so each filter adds it.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            //filter for receiving AudioCacheSaver's broadcast messages
            IntentFilter saverFilter = new IntentFilter("com.lantavel.BTSbestsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lantavel.BTSbestsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lantavel.BTSbestsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new registration starts with no save in flight, so an old saver reply cannot
                // match.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            //filter for receiving AudioCacheLoader's broadcast messages
            IntentFilter loaderFilter = new IntentFilter("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lantavel.BTSbestsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, a new registration starts with no load in flight.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // filter for receiving AudioCacheUpdater broadcast messages
            IntentFilter updaterFilter = new IntentFilter("com.lantavel.BTSbestsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lantavel.BTSbestsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lantavel.BTSbestsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * The receivers are unregistered before the final save, so the saver's reply to that save is
     * never seen by this instance.
     */
    @Override
    public void onDestroy() {
        // destroy broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save current cache if necessary
        saveCurrentCache();

        // detach the listeners from the cache
        if (currentCache != null) {
            // Listeners are detached because the map may still be reachable through the static
            // registry, and it must not call back into a destroyed service.
            currentCache.onStatusChangeListener = null;
            currentCache.onDeleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. FILENAME extras that are missing or empty fall back to
        // currentFilename, and any other action is ignored.
        String action = intent.getAction();

        if (action.equals("com.lantavel.BTSbestsong.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.lantavel.BTSbestsong.AudioCache.action.SAVE_CACHE")) {
            String saveFilename = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
            // If both the extra and currentFilename are empty, saveCache receives an empty name
            // and startSaving ignores it.
            if ((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                saveFilename = currentFilename;
            }
            // With ONLY_IF_CHANGED, a clean cache is not saved; without it, the save runs even if
            // nothing changed.
            if (intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(saveFilename);
                }
            } else {
                saveCache(saveFilename);
            }
        } else if (action.equals("com.lantavel.BTSbestsong.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FILENAME");
            // A load of the name already in flight is skipped by startLoading.
            if ((loadFilename == null || loadFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                loadFilename = currentFilename;
            }
            startLoading(loadFilename);
        } else if (action.equals("com.lantavel.BTSbestsong.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.lantavel.BTSbestsong.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here; outcomes reach listeners through broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lantavel.BTSbestsong.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lantavel.BTSbestsong.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each status change stamps lastChangeTime, which is what makes hasUnsavedChanges true. It
     * then broadcasts STATUS_CHANGE with the enum name and the URI, and forwards the change to the
     * delegate if one is set.
     */
    private CacheCallbacks.StatusListener statusListener = new CacheCallbacks.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            //broadcast status
            Intent intent = new Intent();
            intent.setAction("com.lantavel.BTSbestsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lantavel.BTSbestsong.extra.STATUS", status.name());
            intent.putExtra("com.lantavel.BTSbestsong.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            // listener
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * The success path reports DELETED, and the failure path reports ERROR with a formatted
     * message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener and statusListener already exist
     * when this map is built and when onCreate attaches them.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    // cache delegate

    private CacheCallbacks.StatusListener listener;

    /**
     * The delegate methods below return neutral values, such as "", false or CacheItem.empty(),
     * once onDestroy has cleared currentCache.
     */
    public final String getCacheFolder() {
        return currentCache != null ? currentCache.getFolder() : "";
    }

    public final boolean isCached (String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    public final boolean isDownloaded (String fromUri) {
        return currentCache != null ? currentCache.isDownloaded(fromUri) : false;
    }

    public final String getCachedPath (String fromUri) {
        return currentCache != null ? currentCache.getCachedPath(fromUri) : "";
    }

    public final String getOutputPath(String fromUri) {
        return currentCache != null ? currentCache.getOutputPath(fromUri) : "";
    }

    public final CacheItem getCacheItem (String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * The setters act on the current map only, and do nothing after onDestroy has cleared it.
     */
    public final void setItemSize (String fromUri, int fileSize) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, fileSize);
        }
    }

    public final void setItemStatus (String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag (String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, flag);
        }
    }

    public final void setItemSizeAndStatus (String fromUri, int fileSize, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, fileSize, status);
        }
    }
    /**
     * Example: with currentFilename "a", selecting "b" registers "a", saves it, and switches to
     * "b" without carry-over. With currentFilename empty, selecting "b" carries the current
     * entries into "b". Selecting "a" again does nothing.
     */
    public final void selectCache (String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    // register and save the current cache
                    AudioCacheService.putCache(currentFilename, currentCache);
                    // The map being saved was registered under the old name before the switch, so
                    // the save writes the old cache even though currentCache changes right after.
                    saveCache(currentFilename);
                } else {
                    // must carry over stuff from whatever was loaded before
                    switchToCache(filename, true);
                    return;
                }
            }
            // switch without carrying over the current entries
            switchToCache(filename,false);
        }
    }

    /**
     * Starts a loader flagged MERGE_AND_DELETE unless the file is the current one or was flagged
     * not found; the loader receiver does the merge and the deletion.
     */
    public final void mergeAndDelete (String filename) {
        if (filename.length() > 0) {
            // check whether these preferences say that this cache is not found
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                // actually start a loader!
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lantavel.BTSbestsong.extra.FILENAME", filename);
                intent.putExtra("com.lantavel.BTSbestsong.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when it is already on disk, or when a download
     * has started. It returns false when there is no cache, when the URI is empty, or when the
     * device is offline.
     */
    public final boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // only allow this download if it is not pending
        if (isPending(fromUri)) {
            // this is already being downloaded
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // If the entry claims a download but the file is missing on disk, the code falls
            // through and downloads again.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                // file exists in cache
                String toPath = currentCache.getCachedPath(fromUri);
                if (new File(toPath).exists()) {
                    // file exists
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When offline, the status is left unchanged and false is returned.
            if (NetworkUtils.isOnline()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // path to the CURRENT CACHE
                String dirPath = currentCache.getFolder();
                File dir = new File(dirPath);
                // The result of mkdirs is ignored; a folder that already exists is fine.
                dir.mkdirs();
                String toPath = currentCache.getTempPath(fromUri);
                // The entry records its temp path, while the downloader is given the final cached
                // path as TO_PATH.
                currentCache.setTempPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lantavel.BTSbestsong.extra.FROM_URI", fromUri);
                intent.putExtra("com.lantavel.BTSbestsong.extra.TO_PATH", currentCache.getCachedPath(fromUri));
                intent.putExtra("com.lantavel.BTSbestsong.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY", autoplay);
                // The tag lets the receivers tell whether the cache has been switched since this
                // download began.
                intent.putExtra("com.lantavel.BTSbestsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lantavel.BTSbestsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.lantavel.BTSbestsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.lantavel.BTSbestsong.extra.OVERWRITE", false);

                // text/html is passed to the downloader as a MIME type it must not accept for this
                // request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lantavel.BTSbestsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download that starts holds the foreground: its download event releases it.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // track its status as pending while it is downloading
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean downloadItem (String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends CANCEL only for entries that are QUEUED or DOWNLOADING. The result comes back as
     * FileDownloader's CANCELLED event, which marks the status and releases the hold.
     */
    public final void cancelDownload (String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.lantavel.BTSbestsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lantavel.BTSbestsong.extra.FROM_URI", fromUri);
                intent.putExtra("com.lantavel.BTSbestsong.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lantavel.BTSbestsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the checks pass, even when the cached path is empty and nothing is
     * deleted. The flag and status change only in the delete callback, or right away when the file
     * is already gone.
     */
    public final boolean deleteCache (final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline() && currentCache.isDownloaded(fromUri)) {
            final String toPath = currentCache.getCachedPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(new String[] { toPath });
                } else {
                    // file doesn't exist!
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
}
