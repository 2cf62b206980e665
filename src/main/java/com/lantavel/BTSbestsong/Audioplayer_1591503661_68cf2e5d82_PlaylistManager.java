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

/** An {@link IntentService} subclass for handling asynchronous playlist
 *  load, expansion and save requests in a background thread.
 *  <p>
 *  <b>Intents Received:</b>
 *  <ul>
 *  <li>{@link #ACTION_LOAD} - Load a playlist from a file via the PlaylistLoader helper class
 *  </ul>
 *  <ul>
 *  <li>{@link #ACTION_EXPAND} - Build a playlist from the loaded one via the PlaylistExpander helper class
 *  </ul>
 *  <ul>
 *  <li>{@link #ACTION_SAVE} - Save the loaded playlist to a file
 *  </ul>
 *  <p>
 *  <b>Intents Sent:</b>
 *  <ul>
 *  <li>{@link #BROADCAST_PLAYLIST_LOADED} - Broadcast that a playlist was successfully loaded from a file.
 *  </ul>
 *  <ul>
 *  <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED} - Broadcast that no playlist was loaded from a file.
 *  </ul>
 *  <ul>
 *  <li>{@link #BROADCAST_PLAYLIST_EXPANDED} - Broadcast that a playlist was successfully expanded.
 *  </ul>
 *  <ul>
 *  <li>{@link #BROADCAST_PLAYLIST_SAVED} - Broadcast that a playlist was successfully saved to a file.
 *  </ul>
 *  <ul>
 *  <li>{@link #BROADCAST_ERROR} - Broadcast that an asynchronous operation was not successful
 *  </ul>
 *  @see android.app.IntentService
 * */
public class Audioplayer_1591503661_68cf2e5d82_PlaylistManager 
extends IntentService
{
	/**
	 * Actions and broadcasts share one prefix. A static method call is safe here because it does
	 * not depend on any static field's initialization order.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX                = "com.lantavel.BTSbestsong.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";

    // Shared preferences file and key holding the last status
    private static final String PREFS_NAME                  = "com.lantavel.BTSbestsong.Audioplayer_1591503661_68cf2e5d82.PlaylistManager";
    private static final String PREF_STATUS                 = "STATUS";

	private static final String ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX     = getActionPrefix();
	private static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR             = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
    
    //Private references to the playlist loader or expander
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives a single service instance and the static accessors can read
     * it from any component.
     */
    private static Playlist loadedPlaylist;
    
    //Status of the background thread operations
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    //Flag to indicate the thread has been cancelled by user request
    private volatile boolean cancelled;
    
    //reference to the local broadcast manager
    private LocalBroadcastManager broadcastManager;
    
	public Audioplayer_1591503661_68cf2e5d82_PlaylistManager() {
		super("Audioplayer_1591503661_68cf2e5d82_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
	 * default of one day (86,400,000 ms) applies.
	 */
	static Intent createLoadIntent(Context ctx, String fname)  {
		Intent loadIntent = new Intent(
                ACTION_LOAD,
                null, ctx, Audioplayer_1591503661_68cf2e5d82_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fname);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file or is stale. The status is set
	 * for every outcome except a cancel, which the caller reports.
	 */
	private Playlist loadPlaylist(String fname, long maxAgeMillisecs) {
		Playlist loaded = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				long loadTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, fname);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // only set the loaded playlist if the loading wasn't cancelled (or had an error)
                    long playlistAgeMillisecs = loadTimeMillisecs - playlistLoader.timestamp;
					
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
					{
				        setStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified here, before onHandleIntent stores the static
						// playlist and broadcasts.
						AudioService.onPlaylistLoaded(loaded);
					}
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
			catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {		
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	
	/**
	 * Reads from shared preferences, so it works without a reference to the running service.
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            retval = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }
	public static String getActionPrefix()
    {
        return "com.lantavel.BTSbestsong.Audioplayer_1591503661_68cf2e5d82.PlaylistManager.";
    }
	
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * A null or empty playlist or file name, or an IOException, ends in ERROR_SAVING plus an error
	 * broadcast. Success returns early so that path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String fname) {
        // only save the playlist if playlist and fname are set
        if (playlist != null && fname != null && !"".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try {
                    playlistLoader.save(this, fname);

                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fname);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // didn't save the playlist, probably because playlist and/or fname weren't set
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fname, null);
    }
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// save the status to shared preferences so components which didn't start this service
		// can see the status
		putStoredStatus(PREF_STATUS, status);
	}
	
	// Send broadcast intents using LocalBroadcastManager so other components in this app can listen for them but no external app can intercept them.
	private void sendSavedBroadcast(String savedFname) {
		Intent intent = new Intent();
		
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedFname);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void putStoredStatus(String propName, PlaylistStatus statusToStore)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
        if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
	        	// Stored as the enum name because getStatus parses it back with valueOf.
	        	editor.putString(propName, statusToStore.name());
	        	editor.commit();
            }            	
		}
	}
	/**
	 * The status extra is read from the field, so setStatus must run before this. The file name
	 * and id extras are added only when non-null.
	 */
	private void sendErrorBroadcast(String fname, String playlistId) {
		Intent intent = new Intent();
		
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fname != null)
        	intent.putExtra(EXTRA_FILENAME, fname);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() 		{ return loadedPlaylist; }
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)        {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	
	@Override
	public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish instead of being cancelled. Loads and expansions
        // are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isStarted() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isStarted() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fname = intent.getStringExtra(EXTRA_FILENAME);
				// expiration threshold passed as an intent extra, default to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
					
				// A missing or empty file name fails without touching the loader. With a null
				// name, the broadcast carries no filename extra.
				if (fname == null || "".equals(fname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
			    	
					sendErrorBroadcast(fname, null);
					
				} else {
                    final Playlist loaded = loadPlaylist(fname, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
					if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	
						sendErrorBroadcast(fname, null);
					} else if (loaded == null) {
                        Intent failIntent = new Intent();
                        failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left (for example STALE or
                        // NOT_FOUND), so receivers can tell why nothing was loaded.
                        failIntent.putExtra(EXTRA_STATUS, status.name());
                        failIntent.putExtra(EXTRA_FILENAME, fname);
                        broadcastManager.sendBroadcast(failIntent);
                    }
                    else {
						// tell the listening components that the playlist is loaded
						if (loaded != null) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            // Stored before broadcasting so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = loaded;

                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_FILENAME, fname);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist builtPlaylist = null;
				
                // This local shadows the static field. It keeps the playlist as it was before
                // expansion.
                Playlist loadedPlaylist = Audioplayer_1591503661_68cf2e5d82_PlaylistManager.getLoadedPlaylist();
                String fname = "";
                boolean doSave = false;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    
                    // Each id must name a string-array resource. 0 means the extra was absent.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // only save after expanding to a file name which is not empty
                    fname = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(fname)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylist.id);
                        return;
                    }
                    else {
                        // build the expanded playlist from the string array resources
                        Playlist.PlaylistExpander exp = null;
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                exp = playlistExpander;
                                if (exp != null) {
                                    String[] filesRes = res.getStringArray(files);
                                    String[] titlesRes = res.getStringArray(titles);
                                    String[] descriptionsRes = res.getStringArray(descriptions);
                                    String[] typesRes = res.getStringArray(types);
                                    exp.title = loadedPlaylist.title;
                                    exp.genre = loadedPlaylist.genre;
                                    exp.artist = loadedPlaylist.artist;
                                    exp.description = loadedPlaylist.description;
                                    builtPlaylist = exp.expand(filesRes, titlesRes, descriptionsRes,
                                            typesRes).build();
                                }
                            }
                        }
                    }
                    // An expander cancelled during the build is reported as cancelled even if a
                    // playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (builtPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(builtPlaylist);

                            if (builtPlaylist != null) {
                                Intent expandedIntent = new Intent();

                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                // Replacing the static playlist means a later ACTION_SAVE writes
                                // the expanded version.
                                Audioplayer_1591503661_68cf2e5d82_PlaylistManager.loadedPlaylist = builtPlaylist;

                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);

                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so the final status
                            // becomes SAVED or ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(builtPlaylist, fname);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
                // Saves whatever is currently stored. If nothing has been loaded, the result is
                // ERROR_SAVING.
                Playlist loadedPlaylist = Audioplayer_1591503661_68cf2e5d82_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// no op here, cancelling is handled in onStartCommand
			}
		}
	}
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running in onHandleIntent. The fields are volatile so the worker thread sees the change. The
     * flag is never reset for this instance. The cancel intent is still passed on and later
     * handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
