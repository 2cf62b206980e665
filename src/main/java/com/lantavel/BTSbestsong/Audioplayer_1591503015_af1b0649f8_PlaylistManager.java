/*
 * Runs playlist work in the background, one queued request at a time, and reports each outcome
 * through local broadcasts. A load reads a saved playlist file, rejects stale data and stores the
 * result as the static current playlist. An expand builds a larger playlist from the current one
 * plus four string-array resources, and can chain a save. A save writes the current playlist. Each
 * step records its status in a volatile field and in private shared preferences, so the static
 * helpers can read it from any context. Cancel requests are handled in onStartCommand on the main
 * thread.
 */
package com.lantavel.BTSbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591503015_af1b0649f8_PlaylistManager extends IntentService {

	protected static final String ACTION_LOAD =
							"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE =
							"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.action.SAVE";
	protected static final String ACTION_EXPAND =
							"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.action.EXPAND";
	protected static final String ACTION_CANCEL =
					"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.action.CANCEL";
	/**
	 * Broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process get them.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED =
			"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED =
			"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ERROR =
					"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.broadcast.ERROR";
	/**
	 * The extra keys do not start with the action prefix, so receivers must read them through
	 * these constants.
	 */
	protected static final String EXTRA_FILENAME =
						"com.lantavel.BTSbestsong.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS =
					"com.lantavel.BTSbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID =
							"com.lantavel.BTSbestsong.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID =
							"com.lantavel.BTSbestsong.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =
						"com.lantavel.BTSbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID =
						"com.lantavel.BTSbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID =
						"com.lantavel.BTSbestsong.PlaylistManager.extra.PLAYLIST_ID";
	protected final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lantavel.BTSbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS =
						"com.lantavel.BTSbestsong.PlaylistManager.extra.STATUS";
	/**
	 * Name of the private preferences file that holds the status under STATUS_KEY; getStatus and
	 * saveStatus both open it.
	 */
	protected final static String STATUS_PREFS =
			"com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance. Load and expand replace it, save and expand
	 * read it, and other code reaches it through the static getter and setter.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * sendError and the not-loaded broadcast read this to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These volatile fields are set on the worker thread in onHandleIntent, and read on the main
	 * thread by onStartCommand and onDestroy to cancel running work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, and every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates an intent for action ACTION_LOAD with the given file
	 * name. If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context,
			String pathName) {
		Intent intent = new Intent(
				Audioplayer_1591503015_af1b0649f8_PlaylistManager.ACTION_LOAD,
							null,
			context,
			Audioplayer_1591503015_af1b0649f8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// accept a saved playlist of any age; an intent without this extra gets the one-day
		// default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, read failure, stale data, a missing file or an I/O error. Cancel
	 * leaves the status unchanged; the other cases set it first.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;

		// A new loader is made for each call and kept in the field, so a cancel can reach it
		// mid-load.
		this.playlistLoader =
				new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// now is taken before load, so the time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();

				this.playlistLoader.load(this, path);
				if (this.playlistLoader.isCancelled() ||
					this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// On a plain cancel no status is set here; onHandleIntent then sets
					// CANCELLED_LOADING.
					return playlist;
				}
				// Example: with maxAgeMillis 86,400,000 and a timestamp two hours old, age is
				// 7,200,000 and the playlist is accepted; a timestamp 25 hours old, or one later
				// than now (negative age), sets STALE.
				long age = now - this.playlistLoader.timestamp;
				if (maxAgeMillis > 0 &&
					(age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// FRESH is saved before AudioService is told, and the playlist is returned so
				// onHandleIntent can store and broadcast it.
				playlist = this.playlistLoader.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfdex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant above starts with this prefix.
		return "com.lantavel.BTSbestsong.Audioplayer_1591503015_af1b0649f8.PlaylistManager.";
	}

	static PlaylistStatus getStatus(
			ContextWrapper context) {
		// Reads the preferences, not the service field, so it works from any context even when the
		// service is not running. UNKNOWN comes back when nothing was saved, and valueOf throws
		// IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
		SharedPreferences sharedPrefs = context.getSharedPreferences
				(Audioplayer_1591503015_af1b0649f8_PlaylistManager.STATUS_PREFS,
						Context.MODE_PRIVATE);
		if (sharedPrefs != null &&
			sharedPrefs.contains(Audioplayer_1591503015_af1b0649f8_PlaylistManager.STATUS_KEY)) {
			return PlaylistStatus.valueOf(
					sharedPrefs.getString(Audioplayer_1591503015_af1b0649f8_PlaylistManager.STATUS_KEY,
								PlaylistStatus.UNKNOWN.name()));
		} else {
			return PlaylistStatus.UNKNOWN;
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code install a playlist for later ACTION_EXPAND or ACTION_SAVE requests
		// without loading one.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1591503015_af1b0649f8_PlaylistManager.currentPlaylist;
	}

	private void savePlaylist(Playlist playlist,
							  String pathName) {
		// A null playlist, or a null or empty path, skips straight to ERROR_SAVING and an error
		// broadcast carrying the path.
		if ((playlist != null) &&
			(pathName != null &&
				!"".equals(pathName))) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist in order to write it; onDestroy leaves it
			// running while the status is SAVING.
			this.playlistLoader =
					new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, pathName);
				this.setStatus(PlaylistStatus.SAVED);
				this.sendPlaylistSaved(pathName);
				// Success returns early, so the error path below is reached only by bad input or
				// an IOException.
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendError(pathName,
				null);
	}

	private void setStatus(PlaylistStatus status) {
		// Every status change goes through here, so the field and the preferences copy stay equal.
		this.status = status;
		this.saveStatus(STATUS_KEY, status);
	}

	private void sendPlaylistSaved(String pathName) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1591503015_af1b0649f8_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, pathName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences
				(Audioplayer_1591503015_af1b0649f8_PlaylistManager.STATUS_PREFS,
						Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously before returning, on the worker thread that calls
				// it.
				editor.commit();
			}
		}
	}

	private void sendError(String filename,
						   String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1591503015_af1b0649f8_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is attached so receivers can tell which operation ended and how, for
		// example CANCELLED_LOADING versus ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audioplayer_1591503015_af1b0649f8_PlaylistManager.getStatus(context) ==
				PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1591503015_af1b0649f8_PlaylistManager.getStatus(context);
		// EXPANDING counts here and in isSaving, so both return true while an expand runs.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1591503015_af1b0649f8_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every send method uses this manager, so it must exist before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only interrupt steps that are not essential.
		// Saving a playlist is essential, so don't interrupt if saving.
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.playlistLoader != null &&
					(this.playlistLoader.isStarted() ||
					 this.playlistLoader.isRunning()))) {
			// The loader is stopped by writing its state field directly, as onStartCommand also
			// does.
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, because only saving is kept from
		// interruption.
		if ((this.playlistExpander != null) &&
			(this.playlistExpander.isStarted() ||
			 this.playlistExpander.isRunning())){
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Audioplayer_1591503015_af1b0649f8_PlaylistManager() {
		// IntentService uses this name for the worker thread that runs onHandleIntent.
		super("Audioplayer_1591503015_af1b0649f8_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one queued intent at a time, so load, expand and save
		// never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1591503015_af1b0649f8_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is saved before the filename check, so a missing name still moves
				// through LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							(24L) * (60L) * (60L) * (1000L));
				if ((filename != null) &&
					!"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename,
														  maxAgeMillis);
					// This is checked before the result is used, so a cancel that arrived during
					// loading gives CANCELLED_LOADING and an error broadcast even if a playlist
					// was read.
					if (cancelled ||
						(this.playlistLoader != null &&
							this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null &&
							this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1591503015_af1b0649f8_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							Audioplayer_1591503015_af1b0649f8_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
																playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here tells the receiver why nothing loaded. It is
						// NOT_FOUND, STALE or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1591503015_af1b0649f8_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
																	this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(filename, null);
				}
			} else if (Audioplayer_1591503015_af1b0649f8_PlaylistManager.ACTION_EXPAND.equals(action)) {

				// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
				// come first; otherwise ERROR_EXPANDING is sent with no filename or id.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = Audioplayer_1591503015_af1b0649f8_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array ids must be given: the 0 default is never a valid resource
					// id, and getStringArray throws for it.
					int fileNamesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titleIdsResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionIdsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then sets ERROR_SAVING and
					// sends an error.
					boolean saveAfterExpandingPlaylist =
							(!"".equals(filename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));

					// A cancel that arrived before this point stops the expand before anything is
					// built.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null,
								playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Kept in the field before expanding, so onStartCommand or onDestroy
							// can cancel it while expand runs.
							this.playlistExpander =
									new Playlist.PlaylistExpander(
											playlist.id,
											playlist.maxTracks);
							if (this.playlistExpander != null) {
								String files[] = res.getStringArray(fileNamesResId);
								String titles[] = res.getStringArray(titleIdsResId);
								String descriptions[] = res.getStringArray(descriptionIdsResId);
								String types[] = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.playlistExpander;
								// The delay and track-type limits are copied from the source
								// playlist, so the expanded playlist keeps them.
								expander.maxDelays = playlist.maxDelays;
								expander.randomDelays = playlist.randomDelays;
								expander.delayDuration = playlist.delayDuration;
								expander.maxTrackType = playlist.maxTrackType;
								expandedPlaylist =
										expander.expand(
												files,
												titles,
												descriptions,
												types).build();
							}
						}
					}

					// A cancel during expand wins over any result, and the expanded playlist is
					// not stored.
					if ((this.playlistExpander != null) &&
						(this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null,
								playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then currentPlaylist is replaced and the
						// broadcast sent, all before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1591503015_af1b0649f8_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1591503015_af1b0649f8_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpandingPlaylist) {
							// The save writes the expanded playlist, and its SAVED or ERROR_SAVING
							// status replaces EXPANDED.
							this.savePlaylist(expandedPlaylist,
											  filename);
							return;
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null,
										playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
				}
			} else if (Audioplayer_1591503015_af1b0649f8_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist =
						Audioplayer_1591503015_af1b0649f8_PlaylistManager.currentPlaylist;
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist,
								  filename);
			} else if (Audioplayer_1591503015_af1b0649f8_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// work that onHandleIntent is already doing.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audioplayer_1591503015_af1b0649f8_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still running.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
