/*
 * The player screen that PlayerActivity drives, given this screen's four track arrays. Its
 * playlist is loaded, kept and expanded through the static methods of its PlaylistManager, which
 * this class only forwards to. The fields are shared state: the callbacks made here write the
 * error message and the track info, and the PlayerActivity code reads them back through
 * getErrorMessage and getInfoFields.
 */
package com.lantavel.BTSbestsong;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1591505413_ff547a5187_PlaylistManager manages.
 */
public class Audioplayer_1591505413_ff547a5187 extends PlayerActivity {

    /**
     * Set only for ERROR_NOT_PLAYABLE or ERROR_NO_LOCATION, and never cleared, so playTrack may
     * show a message left by an earlier lookup.
     */
    String lastErrorMessage;
    /**
     * The six track fields are filled by the info or no-info callback just before updateDisplay,
     * with empty strings for the info that is missing.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoShown;

    public Audioplayer_1591505413_ff547a5187() {
        // These arrays are only used when the manager answers PLAYLIST_NOT_LOADED and the playlist
        // is expanded from them.
        super(R.array.audioplayer_1591505413_files, R.array.audioplayer_1591505413_titles,
                R.array.audioplayer_1591505413_descriptions, R.array.audioplayer_1591505413_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591505413_ff547a5187_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1591505413_ff547a5187_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1591505413_ff547a5187_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591505413_ff547a5187_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    String[] getInfoFields() {
        // The order matters: updateDisplay takes index 0 as the title and index 1 as the artist.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
    }

    @Override
    TrackLookup.TrackCallback createLookupCallback(AudioItem item) {
        return new Audioplayer_1591505413_ff547a5187_LookupCallback(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1591505413_ff547a5187_InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoCallback(AudioItem item) {
        return new Audioplayer_1591505413_ff547a5187_NoInfoCallback(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new Audioplayer_1591505413_ff547a5187_FailureCallback(this);
    }
}
