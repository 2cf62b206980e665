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

/**
 * IntentService that loads, expands and saves Playlists one request at a time on its worker
 * thread. Each step's result goes to the volatile status field and to SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers.
 */
public class Audioplayer_1591504148_85edac759f_PlaylistManager extends IntentService
{
	/**
	 * A {@link LocalBroadcastManager} used to broadcast events.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The current status of the latest Playlist loading, expanding, or saving task.
	 * Every incoming Intent will typically start/stop a task and change the status
	 * to an appropriate value.  The incoming Intent action is sufficient to determine
	 * what the status will change to (see onHandleIntent).
	 * 
	 * The status is also stored in the SharedPreferences so it can be read by clients
	 * (see readStatus).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Indicates whether a load or expand task was cancelled.
	 */
	private volatile boolean cancelled; 
	
	/**
	 * Used to read and write Playlist files.
	 * This is volatile so onDestroy() can use it to cancel whatever activity is going on.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Used to expand Playlists.
	 * This is volatile so onDestroy() can use it to cancel whatever activity is going on.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Name of the SharedPreferences file the status is stored in.
	 */
	private static final String PREFS_NAME = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager";

	/**
	 * Returns the prefix shared by the names of this service's actions and broadcasts.
	 */
	public static String getActionPrefix() { return "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager."; }

	/**
	 * Actions this IntentService can handle.
	 */
	private static final String ACTION_LOAD = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.action.CANCEL";
		
	/**
	 * Actions this IntentService will broadcast after completing a load/expand/save operation (or an error).
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra(s) given to the Intent to identify the Playlist as well as the type of Tracks it contains:
	 * 
	 * EXTRA_FILENAME: filename of the Playlist file
	 * EXTRA_PLAYLIST_ID: string identifying the Playlist
	 * EXTRA_FILES_RES_ID: Android resource ID of a String[] of media files
	 * EXTRA_TITLES_RES_ID: ID of a String[] of titles
	 * EXTRA_DESCRIPTIONS_RES_ID: ID of a String[] of descriptions
	 * EXTRA_TRACK_TYPES_RES_ID: ID of a String[] of track types
	 * EXTRA_SAVE_AFTER_EXPANDING: boolean - if set, the newly expanded Playlist will also be saved w EXTRA_FILENAME's name
	 * EXTRA_MAX_AGE_MILLISECS: the maximum allowable age of a Playlist (long, in milliseconds)
	 * EXTRA_STATUS: the name of the status, sent with error broadcasts
	 */
	private static final String EXTRA_FILENAME = "com.lantavel.BTSbestsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.BTSbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.BTSbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.BTSbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lantavel.BTSbestsong.PlaylistManager.extra.STATUS";

	/**
	 * The current Playlist.
	 * 
	 * It is set when a Playlist is loaded or expanded, and ACTION_SAVE saves it.
	 * 
	 * This is a static so it is shared by all instances of this service.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1591504148_85edac759f_PlaylistManager() 
	{	
		super("Audioplayer_1591504148_85edac759f_PlaylistManager");
	}
	
	/**
	 * Creates an Intent which can be used to call a PlaylistManager to load a Playlist file and instantiate a Playlist.
	 * 
	 * @param context the Context the Intent is created from
	 * @param filename filename of the Playlist
	 * @return Intent containing the filename and an explicit name of the Service that should receive it (PlaylistManager).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1591504148_85edac759f_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means any age, so a load started from this Intent never ends as STALE. Without this
		// extra, onHandleIntent would fall back to its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a Playlist from the Android device's permanent storage.
	 * 
	 * Failure conditions:
	 * Given filename doesn't exist (status = NOT_FOUND).
	 * The Playlist is older than the given maximum age (status = STALE).
	 * The file could not be read (status = ERROR_LOADING).
	 * 
	 * @param filename filename of the Playlist
	 * @param maxAgeInMilliseconds maximum allowed age of the Playlist; 0 or less means any age
	 * @return Playlist loaded from a file, or null (no playlist) if the filename was not found or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) 
	{
		Playlist playlist = null;
		// The time is taken before the expensive load, so the age does not include the time spent
		// reading the file.
		long now = 0;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();		// get current time in milliseconds
				loader.load(this, filename);		// EXPENSIVE operation
				
				// Cancelled loads return null without changing status, and the caller reports
				// them; failed ones end as ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {	// cancelled, or error flag
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Check if the file is still fresh.
				long age = now - loader.timestamp;
				// A timestamp in the future (age < 0) also counts as stale. Example: max
				// 86,400,000 ms and a file written 90,000,000 ms ago gives an age over the max, so
				// STALE.
				if (maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Hand the Playlist to the AudioService.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) { 
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) { 
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the PlaylistManager's status from its persistent storage and returns it.
	 * If no such status exists, UNKNOWN is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException. Only saveStatus writes this key, using status.name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current Playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current Playlist.
	 * 
	 * @return the last loaded or expanded Playlist, or the one last set with setCurrentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	/**
	 * Returns whether the stored status says the PlaylistManager is expanding a Playlist.
	 * @param cw
	 * @return
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// This reads the persisted status, not the field, so it works from any component without a
		// service instance.
		if (readStatus(cw) == PlaylistStatus.EXPANDING) return true;
		return false;
	}

	/** 
	 * True if the Playlist Is expanding or loading.
	 * @param cw
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	/**
	 * True if the Playlist is being saved or expanded.
	 * @param cw
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and every broadcast helper use broadcaster. IntentService calls onCreate
		// before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Stop time consuming tasks if they were being performed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
       		// The expander is cancelled whatever the status is.
       		expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Performs the load, expand or save task requested by the Intent and broadcasts
	 * the result.
	 * 
	 * @param intent Contains ACTION &lt;name&gt;, EXTRA_DATA &lt;...&gt;.
	 */
    @Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			/*
			 * LOAD loads a Playlist from a file.
			 */
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);				
					// A cancel can come from the CANCEL flag, the loader's own state, or the
					// expander's state. Any of them turns this load into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// If loadPlaylist returned null, status is STALE, NOT_FOUND, or ERROR_LOADING.
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
							return;
						}
						
						// If the loading was successful, a BROADCAST_PLAYLIST_LOADED is broadcast.
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load. A failed or
							// cancelled load keeps the previous one.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}           
			}
			
			/*
			 * EXPAND expands the current Playlist with the tracks from the given resource arrays.
			 */
			else if (ACTION_EXPAND.equals(action)) 
			{       	
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;

            	// Issue an expand command on the current playlist.
            	Playlist playlistToExpand = currentPlaylist;
            	String playlistID = null;
            	if (playlistToExpand != null) {
            		playlistID = playlistToExpand.id;
            	}
            	else {
                	// Expanding needs a current Playlist from a prior load, expand or
                	// setCurrentPlaylist. Without one, the error broadcast carries no id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistID);
            		return;
            	}

    			// Resource ids default to 0, and Resources.getStringArray throws NotFoundException
    			// for an id that does not exist. So all four extras must be supplied.
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// With a null filename and the flag set, savePlaylist later rejects the name and
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(Audioplayer_1591504148_85edac759f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				}
            	
				// Extra check.
				if (cancelled) {
					playlistID = playlistToExpand.id;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistID);
                	return;
				}
            	else if (playlistToExpand != null) { 
            	
            		Resources res = this.getResources();
		            if (res != null) {
		           	
		            	// Initialize the expander.
		            	expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
		            	
		            	if (expander != null) {
		            		String[] files = res.getStringArray(filesResId);
		            		String[] titles = res.getStringArray(titlesResId);
		            		String[] descriptions = res.getStringArray(descriptionsResId);
		            		String[] trackTypes = res.getStringArray(trackTypesResId);
		            		
		            		// These copies carry the source Playlist's metadata over to the
		            		// expanded one.
		            		expander.source = playlistToExpand.source;
		                	expander.updated = playlistToExpand.updated;
		                	expander.version = playlistToExpand.version;
		                	expander.category = playlistToExpand.category;
		            		
		                	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            	}
		            }
            	}

            	// Extra check.
            	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistID);
                	return;
            	}

            	if (expandedPlaylist != null) {
                	// Status is set before the broadcast. A following save then moves it on to
                	// SAVING and SAVED or ERROR_SAVING, so the persisted status ends as the save
                	// result.
                	setStatus(PlaylistStatus.EXPANDED);

                	AudioService.onPlaylistExpanded(expandedPlaylist);

                    // The expanded Playlist becomes the current one, and a BROADCAST_PLAYLIST_EXPANDED is broadcast.
        			if (expandedPlaylist != null) {
                		Intent i = new Intent();
        				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				i.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = expandedPlaylist;
        				i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        				broadcaster.sendBroadcast(i);
        			}
        			if (saveAfterExpanding) {
        				savePlaylist(expandedPlaylist, filename);
        			}
            	}
            	else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistID);
            	}
            }
			
			/*
			 * SAVE writes the current Playlist to a file.
			 */
			else if (ACTION_SAVE.equals(action)) 
			{
            	setStatus(PlaylistStatus.SAVING);
            	// The current Playlist is saved as it stands. If it is null or the filename is
            	// missing, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// Cancelling is handled in onStartCommand.
            }
		}
    }

	/**
	 * If a cancel request was made, the running tasks are cancelled and
	 * the service is stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// These fields are volatile because the worker thread reads them while this
				// main-thread code writes them.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even while other intents are still
				// queued. onDestroy then runs and cancels whatever is still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
		
    /**
     * Saves a {@link Playlist} to the given file.
     * The method is separate from the IntentService action since
     * it's also used to save a Playlist after it's expanded.
     * 
     * @param playlist may or may not contain expanded TrackItems
     * @param filename
     */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Verify the playlist and the filename, then save it.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and a later CANCEL act on this saving
			// loader from now on.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error path below. Every failure, including a bad argument
				// or an IOException, ends as ERROR_SAVING with the filename.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
	/**
	 * Sets the object's current status.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Field and SharedPreferences are updated together. commit() is synchronous, so readStatus
		// sees the new value once this returns.
		status = newStatus;
		
		// store it
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts a {@link #BROADCAST_PLAYLIST_SAVED} event, and includes the
	 * {@link #EXTRA_FILENAME} of the Playlist as an extra.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a {@link com.lantavel.BTSbestsong.Audioplayer_1591504148_85edac759f_PlaylistManager#BROADCAST_ERROR} message.
	 * @param filename may be null
	 * @param playlistID may be null, and is filled in when the task deals with a Playlist with known id
	 */
	private void broadcastError(String filename, String playlistID)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The broadcast carries the status at the moment of the call. Every caller sets the status
    	// before calling this.
    	intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Stores the status in the object's {@link SharedPreferences} for persistent access later.
	 * 
	 * @param key key for the value to be stored in the {@link SharedPreferences} map
	 * @param status the {@link PlaylistStatus} to be stored
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks until the write is done. This runs on the worker thread, except
				// for calls made from onHandleIntent's helpers.
				editor.commit();
			}
		}
	}
}
