package com.lantavel.BTSbestsong;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the current playlist. The PlaylistManagers hand it each playlist they load
 * or expand; a player screen starts it with ACTION_PLAY and the track's location as data, and
 * with ACTION_STOP to stop.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.lantavel.BTSbestsong.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.lantavel.BTSbestsong.AudioService.action.STOP";

    /** The playlist last handed over by a PlaylistManager. */
    static volatile Playlist playlist;

    MediaPlayer player;

    /** Called by a PlaylistManager on its worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Called by a PlaylistManager on its worker thread when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        releasePlayer();
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopSelf();
                }
            });
            try {
                player.setDataSource(intent.getData().toString());
                player.prepareAsync();
                return START_NOT_STICKY;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
