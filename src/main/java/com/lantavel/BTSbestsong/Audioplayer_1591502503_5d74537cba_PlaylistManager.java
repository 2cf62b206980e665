/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus twice:
 * in the volatile field and in private SharedPreferences. The static readers such as readStatus
 * and isExpanding query the stored copy from any ContextWrapper without a service instance. The
 * static currentPlaylist links the requests: a successful load or expand stores it, and expand and
 * save act on it, so expand needs an earlier load or a setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand on the main thread, which flags and cancels the active loader or expander
 * while onHandleIntent is still busy; onDestroy does the same unless a save is running.
 */
package com.lantavel.BTSbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591502503_5d74537cba_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status under the key "STATUS"; putStatus and readStatus
     * must use the same name for the static readers to see what the worker wrote.
     */
    private static final String PREFS_NAME =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, and
     * onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through broadcastManager, each with CATEGORY_DEFAULT added.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix matches the action and
     * broadcast names but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.BTSbestsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lantavel.BTSbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lantavel.BTSbestsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lantavel.BTSbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lantavel.BTSbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lantavel.BTSbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; applied only when a LOAD intent carries no
     * max-age extra, since createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives this service instance and other classes can read it through
     * getCurrentPlaylist; EXPAND and SAVE read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist; // The most recently loaded or expanded playlist.

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; broadcastError and the NOT_LOADED broadcast copy it into
     * EXTRA_STATUS, so callers set the failure status before broadcasting. It is volatile because
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the request in progress, kept so that onStartCommand and onDestroy,
     * on the main thread, can cancel them; volatile for that cross-thread access.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND handling; this class never resets it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1591502503_5d74537cba_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1591502503_5d74537cba_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this service class, carrying the file name to read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An intent to load a playlist from a local file
        Intent intent = new Intent(Audioplayer_1591502503_5d74537cba_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1591502503_5d74537cba_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 (or less) disables the staleness check
        final long maxAgeMilliSecs = 0;
        // A max age of 0 makes the first clause of the age test pass, so whatever timestamp the
        // file has, it is accepted as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or on an I/O
     * error. An early cancel leaves the status as the caller set it (LOADING); a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // plist stays null on every failure path, so a null return means failure and the status
        // field tells which one.
        Playlist plist = null;
        PlaylistStatus error = null;
        // Load the playlist from the playlist database file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is read before the load, so the age is measured from when
                // loading started.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed returns without any status change,
                // leaving LOADING for onHandleIntent to turn into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return plist; // exit immediately
                }
                // Check whether the playlist is up-to-date
                final long loadTime = loader.timestamp;
                // Example: with the default max age, a timestamp of 1,000 and a current time of
                // 90,000,000 give an age of 89,999,000, above 86,400,000, so the file is STALE. A
                // negative age, meaning a timestamp in the future, is rejected unless the max age
                // is 0 or less.
                final long fileAgeMilliSecs = currentTimeMillis - loadTime;
                if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs)) {

                    // AudioService is told here, before onHandleIntent stores currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    plist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // We've loaded the playlist successfully; hand it to AudioService.
                    AudioService.onPlaylistLoaded(plist);

                } else {
                    // The playlist file is older than allowed.
                    setStatus(PlaylistStatus.STALE);
                }
                // A stale file returns null with status STALE, which onHandleIntent passes on in
                // the NOT_LOADED broadcast.
                return plist;

            } catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND. Other I/O errors become ERROR_LOADING,
                // so this more specific subclass has to be caught first.
                error = PlaylistStatus.NOT_FOUND;

            } catch (final IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            // error is only set by the catch blocks; in both cases the method returns null.
            if (error != null) {
                setStatus(error);
            }
        }
        return plist;
    }

    /**
     * Reads the status last committed by putStatus and returns UNKNOWN if nothing was ever stored.
     * Because it reads preferences, it reflects the last written value even after the service has
     * stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Shared start of every request and broadcast action constant above.
     */
    public static String getActionPrefix() {
        return "com.lantavel.BTSbestsong.Audioplayer_1591502503_5d74537cba.PlaylistManager.";
    }

    /**
     * Lets a playlist be supplied without loading one, so that EXPAND and SAVE can work on it.
     */
    static void setCurrentPlaylist(final Playlist plist) {
        currentPlaylist = plist;
    }

    /**
     * A null playlist or a null or empty file name yields ERROR_SAVING and an ERROR broadcast; the
     * filename extra is left out when it is null.
     */
    private void savePlaylist(final Playlist plist, final String filename) {
        if (plist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before the write, so onDestroy skips cancelling this loader and
        // isSavingOrExpanding reports true during it.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with a wrapper around the playlist to write. While status is
        // SAVING, onDestroy leaves this loader alone, but a CANCEL still marks it cancelled.
        loader = new Playlist.PlaylistLoader(plist);
        if (loader != null) {
            try {
                // Only IOException is caught; on success the status becomes SAVED and then
                // PLAYLIST_SAVED is broadcast with the file name.
                loader.save(this, filename);

                // We've saved the playlist successfully.
                setStatus(PlaylistStatus.SAVED);
                // Tell the user what's going on.
                broadcastPlaylistSaved(filename);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; the field feeds the broadcasts and the stored
     * copy feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Tell the user what's going on.
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus made right after
     * setStatus returns already sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers set the failure status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){
        // Tell the user what's going on.
        Intent err = new Intent();
        err.setAction(ACTION_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            err.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(err);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding, these compare against the stored status only, not against the live loader
     * or expander.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any loading or expanding that is still in progress. Saving is not interrupted.
     */
    @Override
    public void onDestroy() {
        // During SAVING the loader is the one writing the file, so it is left running; otherwise a
        // started or running loader is marked cancelled directly through its state field.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isStarted() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so even a request that is
                // rejected reads as loading for a moment.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default; createLoadIntent always
                // supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loadPlaylist returns, so a cancel that arrives after the
                    // playlist was built still produces CANCELLED_LOADING instead of
                    // PLAYLIST_LOADED. An expander left over from an earlier EXPAND that was
                    // cancelled also triggers this branch.
                    if ((cancelled || (loader != null && loader.isCancelled())) || (expander != null && expander.isCancelled())) {
                        // The playlist load process has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // We've loaded a Playlist successfully.
                            Intent plistLoaded = new Intent();
                            plistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                            plistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the playlist before broadcasting so that receivers can get it.
                            setCurrentPlaylist(loadedPlaylist);

                            plistLoaded.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the id here and the playlist itself through
                            // getCurrentPlaylist.
                            plistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(plistLoaded);

                        }
                    } else {
                        // Tell receivers that no playlist was loaded, and why.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist; without one it ends below with ERROR_EXPANDING
                // and no id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist plist = currentPlaylist;
                if (plist != null) {
                    // Get the arrays to be used to expand the playlist.
                    final String oldId = plist.id;
                    // Each resource id is 0 when its extra is absent; all four arrays are read
                    // from these ids below.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the extra is true and the file name is not empty. A null
                    // file name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveThePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist;
                    // A cancel received before expansion starts ends the request at once, without
                    // creating an expander.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;

                    } else {
                        newPlaylist = null;
                        if (plist != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                // Expand the playlist with the tracks from the resource arrays
                                expander = new Playlist.PlaylistExpander(plist.id, plist.title);
                                if (expander != null) {
                                    final String[] canonicalFilenames = r.getStringArray(resIdFiles);
                                    final String[] titles = r.getStringArray(resIdTitles);
                                    final String[] descriptions = r.getStringArray(resIdDescriptions);
                                    final String[] trackTypes = r.getStringArray(resIdTrackTypes);
                                    expander.description = plist.description;
                                    expander.date = plist.date;
                                    expander.author = plist.author;
                                    expander.version = plist.version;
                                    // Runs on the worker thread; a cancel from onStartCommand
                                    // during this call shows up as expander.isCancelled() below.
                                    newPlaylist = expander.expand(
                                            canonicalFilenames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a playlist that was built anyway.
                    if (expander != null && expander.isCancelled()) {
                        // The playlist expansion has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);

                    } else if (newPlaylist != null) {

                        // Order on success: EXPANDED is stored, AudioService is notified,
                        // currentPlaylist is replaced, the broadcast goes out, and then an
                        // optional save runs. A save writes the expanded list, and its SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // We've expanded a Playlist successfully.
                            Intent plistExpanded = new Intent();
                            plistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            plistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            // Add the playlist id to the Intent.
                            plistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(plistExpanded);
                        }

                        if (saveThePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        // Reached when there is no expander or when expansion returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(), because onHandleIntent() runs one intent at a time.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before super queues the intent for
        // onHandleIntent. A CANCEL therefore acts while an earlier intent is still being handled.
        // stopSelf then leads to onDestroy, which cancels again.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stop whatever onHandleIntent() is currently doing.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
