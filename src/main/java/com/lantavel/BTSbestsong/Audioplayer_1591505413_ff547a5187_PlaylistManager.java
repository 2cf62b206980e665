/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one action intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences under the key "STATUS", so the static helpers
 * can read progress from any ContextWrapper without reaching the service instance. A loaded or
 * expanded playlist goes into the static currentPlaylist, and the expand and save actions read it,
 * so they need an earlier load or setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audioplayer_1591505413_ff547a5187_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand. Nothing here resets it, so once set it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that a cancel handled on the main thread reaches whichever loader or expander
	 * the worker created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance and by callers that use getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String packageName = "com.lantavel.BTSbestsong.Audioplayer_1591505413_ff547a5187";
	/**
	 * Actions and broadcasts use this prefix, but extras use the separate extraPrefix, so senders
	 * and receivers must use these constants and not rebuild the strings.
	 */
	private static final String actionPrefix = 
			packageName + ".PlaylistManager.";
	private static final String extraPrefix = 
			"com.lantavel.BTSbestsong.PlaylistManager.";

	private static final String actionLoad = actionPrefix + "action.LOAD";
	private static final String actionExpand = actionPrefix + "action.EXPAND";
	private static final String actionSave = actionPrefix + "action.SAVE";
	private static final String actionCancel = actionPrefix + "action.CANCEL";

	private static final String broadcastActionPrefix = 
			actionPrefix + "broadcast.";
	private static final String broadcastActionPlaylistLoaded = 
			broadcastActionPrefix + "PLAYLIST_LOADED";
	private static final String broadcastActionPlaylistNotLoaded = 
			broadcastActionPrefix + "PLAYLIST_NOT_LOADED";
	private static final String broadcastActionPlaylistExpanded = 
			broadcastActionPrefix + "PLAYLIST_EXPANDED";
	private static final String broadcastActionPlaylistSaved = 
			broadcastActionPrefix + "PLAYLIST_SAVED";
	private static final String broadcastActionError = 
			broadcastActionPrefix + "ERROR";
	 
	private static final String extraFileName = extraPrefix + "extra.FILENAME";
	private static final String extraMaxAgeInMillisecs = 
			extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResource = 
			extraPrefix + "extra.FILES_RES_ID";
	private static final String extraTitlesResource = 
			extraPrefix + "extra.TITLES_RES_ID";
	private static final String extraDescriptionsResource = 
			extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResource = 
			extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String extraPlaylistId = 
			extraPrefix + "extra.PLAYLIST_ID";
	private static final String extraSaveAfterExpanding = 
			extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String extraStatus = extraPrefix + "extra.STATUS";

	public Audioplayer_1591505413_ff547a5187_PlaylistManager() {
		super(Audioplayer_1591505413_ff547a5187_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 switches off the age check in loadPlaylist, so a load started this way
	 * accepts the file however old it is.
	 */
	static Intent newLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(actionLoad, null, context, 
				Audioplayer_1591505413_ff547a5187_PlaylistManager.class);

		intent.putExtra(extraFileName, playlistFileName);
		intent.putExtra(extraMaxAgeInMillisecs, 0L);

		return intent;
	}

	/**
	 * Status rules: the file is accepted when maxAgeMillis <= 0 or 0 <= fileAge <= maxAgeMillis.
	 * With the one-day default of 86,400,000 ms, a file stamped 100,000,000 ms ago becomes STALE
	 * and the method returns null. A timestamp in the future gives a negative fileAge, which also
	 * counts as STALE unless the age check is off.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is read before load, so the age is measured from when the request
				// started, not from when reading ended.
				long currentTime = System.currentTimeMillis();

				loader.load(this, playlistFileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = currentTime - loader.timestamp;

					// If playlist file is older than the specified max age, set status to
					// STALE, and otherwise create playlist and set status to FRESH:
					if (maxAgeMillis <= 0L || fileAge >= 0L && fileAge <= maxAgeMillis) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist here, before onHandleIntent runs
						// its cancellation checks and sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// Returns null when the file is stale, cancelled or has a read error. When
				// cancelled, the status stays as the caller set it.
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so the not-loaded broadcast can tell it
				// apart from a read error.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file that saveStatus writes and returns UNKNOWN when the key is
	 * absent. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				packageName + ".PlaylistManager", ContextWrapper.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty name, and an IOException all fall through to ERROR_SAVING
	 * and an error broadcast. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
		if (!(playlistToSave == null || playlistFileName == null || "".equals(playlistFileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so onDestroy sees SAVING and leaves this loader
			// uncancelled.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit writes synchronously, so status readers in other components see the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();

		intent.setAction(broadcastActionPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraFileName, playlistFileName);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(packageName + 
				".PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, such as ERROR_SAVING or CANCELLED_EXPANDING, so receivers
	 * can tell which step failed. It needs broadcastManager, which is set in onCreate.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(broadcastActionError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());

		if (filename != null) {
			intent.putExtra(extraFileName, filename);
		}

		if (playlistId != null) {
			intent.putExtra(extraPlaylistId, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so a value stays until the next setStatus call,
	 * even after this service instance is gone.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is under way.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isStarted() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isStarted()) {
				expander.cancel();
			}	
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread, so a new action starts only after the
	 * previous one returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			Intent broadcastIntent = null;

			if (actionLoad.equals(action)) {
				// LOADING is stored before the file name is checked, so even a bad request shows
				// LOADING for a short time.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = 
						intent.getStringExtra(extraFileName);

				final long maxAgeInMillisecs = intent.getLongExtra(
						extraMaxAgeInMillisecs, 24L * 60L * 60L * 1000L);

				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				playlist = loadPlaylist(playlistFileName, maxAgeInMillisecs);

				// Cancellation is checked before the result, so a cancelled request never updates
				// currentPlaylist, even when a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				} else if (playlist == null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(
							broadcastActionPlaylistNotLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extraStatus, status.name());
					broadcastIntent.putExtra(extraFileName, playlistFileName);
					broadcastManager.sendBroadcast(
							broadcastIntent);
				} else if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(
							broadcastActionPlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;

					broadcastIntent.putExtra(extraFileName, playlistFileName);
					broadcastIntent.putExtra(extraPlaylistId, playlist.id);
					broadcastManager.sendBroadcast(
							broadcastIntent);
				}
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist that an earlier load, expand or
				// setCurrentPlaylist call left behind.
				playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final Playlist originalPlaylist = playlist;
				final String playlistId = playlist.id;
				// A missing resource extra gives id 0, which is not a valid resource id, so the
				// getStringArray calls below would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						extraFilesResource, 0);
				final int titlesResId = intent.getIntExtra(
						extraTitlesResource, 0);
				final int descriptionsResId = intent.getIntExtra(
						extraDescriptionsResource, 0);
				final int trackTypesResId = intent.getIntExtra(
						extraTrackTypesResource, 0);
				final String playlistFileName = intent.getStringExtra(
						extraFileName);
				// Only an empty name is excluded here. A null name passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					playlist = null;

					if (resources != null) {
						// The new playlist keeps the original id, title and metadata but takes its
						// tracks from the four resource arrays passed to expand.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, 
								originalPlaylist.title);

						if (expander != null) {
							String[] files = resources.getStringArray(
									filesResId);
							String[] titles = resources.getStringArray(
									titlesResId);
							String[] descriptions = resources.getStringArray(
									descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);

							expander.description = originalPlaylist.description;
							expander.image = originalPlaylist.image;
							expander.creator = originalPlaylist.creator;
							expander.info = originalPlaylist.info;
							playlist = expander.expand(
									files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancelled expander wins over any playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(
								broadcastActionPlaylistExpanded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;

						broadcastIntent.putExtra(
								extraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(
								broadcastIntent);
						
			            // Saving comes after the expanded broadcast, so the status moves from
			            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			            if (saveAfterExpanding) {
			                savePlaylist(playlist, playlistFileName);
			            }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (actionSave.equals(action)) {
				// For a valid request, savePlaylist sets SAVING again. An invalid name or a null
				// currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = 
						intent.getStringExtra(extraFileName);
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (actionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * while the worker is busy. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing. stopSelf then leads to onDestroy, which cancels
	 * again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		} else {
			final String action = intent.getAction();

			if (actionCancel.equals(action)) {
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

		return super.onStartCommand(intent, flags, startId);
	}
}
