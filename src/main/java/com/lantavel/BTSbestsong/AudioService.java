package com.lantavel.BTSbestsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of the current playlist. The PlaylistManagers hand it each playlist they load
 * or expand.
 */
public class AudioService extends Service {

    /** The playlist last handed over by a PlaylistManager. */
    static volatile Playlist playlist;

    /** Called by a PlaylistManager on its worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called by a PlaylistManager on its worker thread when it has expanded a playlist. The
     * managers pass the playlist as it was before expanding.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
