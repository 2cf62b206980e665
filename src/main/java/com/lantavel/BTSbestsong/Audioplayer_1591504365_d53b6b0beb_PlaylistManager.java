/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once on the calling thread in onStartCommand. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences under "STATUS", so
 * the static helpers such as getStatus and isLoading can read it from any context. A loaded or
 * expanded playlist is kept in the static currentPlaylist, handed to AudioService and announced by
 * a local broadcast. Expand and save both work on currentPlaylist, so a load or a
 * setCurrentPlaylist call has to come first. Cancellation only sets flags and loader or expander
 * state, which the worker checks after its work returns.
 */
package com.lantavel.BTSbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * Local broadcasts:
 * com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager.broadcast.PLAYLIST_LOADED
 * com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager.broadcast.PLAYLIST_SAVED
 * com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager.broadcast.ERROR
 * Extras:
 * com.lantavel.BTSbestsong.PlaylistManager.extra.STATUS: name of the PlaylistStatus
 * com.lantavel.BTSbestsong.PlaylistManager.extra.PLAYLIST_ID: playlist ID
 * com.lantavel.BTSbestsong.PlaylistManager.extra.FILENAME: playlist file name
 */
public class Audioplayer_1591504365_d53b6b0beb_PlaylistManager extends IntentService
{
	/**
	 * Prefix of the actions and broadcasts of this service.
	 */
	private static final String PREFIX = "com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	/**
	 * The extra keys do not start with PREFIX, so senders and receivers must use these constants
	 * rather than build the keys from PREFIX.
	 */
	public static final String EXTRA_FILENAME = "com.lantavel.BTSbestsong.PlaylistManager.extra.FILENAME";
	/**
	 * Resource IDs of the string arrays that ACTION_EXPAND passes side by side to the expander; a
	 * missing extra is read as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the string array with the track type of each track.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum accepted playlist age in milliseconds for ACTION_LOAD; onHandleIntent uses one day
	 * when it is absent, and 0 or less accepts any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.BTSbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only takes effect when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.BTSbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.lantavel.BTSbestsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PLAYLIST_LOADED = PREFIX
		+ "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX
		+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = PREFIX
		+ "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = PREFIX
		+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = PREFIX
		+ "broadcast.ERROR";

	// Broadcast manager to send notifications
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance, which stops when its queue is empty;
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1591504365_d53b6b0beb_PlaylistManager() {
		super("Audioplayer_1591504365_d53b6b0beb_PlaylistManager");
	}

	/**
	 * Creates an Intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1591504365_d53b6b0beb_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent would fall back to a maximum age of one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // accept any age
		return intent;
	}

	/**
	 * Tries to load the playlist.
	 * @param maxAge maximum age in milliseconds. If 0 or less, any age is accepted.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		// Create new loader for the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return newPlaylist;

		try {
			// Taken before load() so the time spent loading is not counted in the age.
			long timeNowMillis = System.currentTimeMillis();
			loader.load(this, filename);
			// Skip if cancelled or failed
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: a timestamp 3600000 ms before now with maxAge 86400000 gives an age of
				// 3600000, which is accepted; a timestamp in the future gives a negative age,
				// which is rejected unless maxAge is 0 or less.
				long ageMillis =  timeNowMillis - loader.timestamp;
				if ((maxAge <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAge))) {
					newPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Send new current playlist to AudioService
					AudioService.onPlaylistLoaded(newPlaylist);
				} else {
					// Playlist is older than allowed
					setStatus(PlaylistStatus.STALE);
					newPlaylist = null;
				}
			} else if (loader.hasFailed()) {
				// A cancelled loader matches neither branch, so the status stays as onHandleIntent
				// set it.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// If the loader was cancelled, the status is left as the caller set it (LOADING) and null
		// is returned.
		return newPlaylist;
	}

	/**
	 * Reads the saved status from SharedPreferences.
	 * @return saved status, or UNKNOWN if none is saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name has to match the one in putStatus, or the status written there is
		// never found here.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends at once with ERROR_SAVING and an error
	 * broadcast without touching the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means that during the save, onDestroy sees status SAVING
			// and leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set internal status.
	 * This also writes the status to SharedPreferences, where getStatus() reads it.
	 * @see #putStatus(String, PlaylistStatus)
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first so that broadcastError, which reads it, reports the new status.
		status = playlistStatus;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.lantavel.BTSbestsong.Audioplayer_1591504365_d53b6b0beb.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status of the operation that failed
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The stored status is the last one written, so this can be true even when no service
		// instance is running.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and the broadcast helpers depend on this field being set here, before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader unless a save is running.
		if ((status != PlaylistStatus.SAVING)  && (loader != null)
				&& (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle actions.
	 *
	 * @param intent action and extras of the request
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so that isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the request into CANCELLED_LOADING,
					// even when loadPlaylist returned a playlist.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast playlist
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when loading returned nothing without a cancel, so the
							// status is STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status that explains why nothing was loaded
							broadcastIntent.putExtra(
									EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is reported as a load error without calling the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the current playlist so that a later setCurrentPlaylist
				// cannot change the template midway.
				Playlist templatePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename "a.xml" with the extra true saves; "" never saves; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename);
					saveAfterExpanding &= intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion started returns here without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if ((templatePlaylist != null)
							&& (getResources() != null)) {
						// Tell the expander to do the work
						expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
						if (expander != null) {
							String[] files = getResources()
									.getStringArray(filesResId);
							String[] titles = getResources().getStringArray(
									titlesResId);
							String[] descriptions = getResources().getStringArray(
									descResId);
							String[] trackTypes = getResources().getStringArray(
									trackTypesResId);
							// The expanded playlist keeps the template's ID, title and these
							// metadata fields.
							expander.description = templatePlaylist.description;
							expander.copyright = templatePlaylist.copyright;
							expander.author = templatePlaylist.author;
							expander.imageUrl = templatePlaylist.imageUrl;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Checked after expand() returns; on a cancel, any playlist it built is
					// dropped.
					if ((expander != null) && expander.isCancelled()) {
						// Was cancelled during expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// AudioService, currentPlaylist and the broadcast are updated before the
						// optional save, which then moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Update playlist in AudioService
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast expanded playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without current playlist no expansion is possible
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; setting it here
				// also covers the invalid case until the error status replaces it.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded, expanded or set through setCurrentPlaylist.
				Playlist playlistToSave = currentPlaylist;
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles the cancel action at once, before queued intents reach onHandleIntent().
	 * @param intent Input intent, can be null
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel reaches a request
		// that is already running instead of waiting behind it.
		if ((intent != null)) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
