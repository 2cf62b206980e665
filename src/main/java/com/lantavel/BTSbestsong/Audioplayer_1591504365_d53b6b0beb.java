/*
 * Connects PlayerActivity to its own PlaylistManager and to four callback classes, one for each
 * create method. The screen holds an error message, six info strings and infoDialogRequested.
 * getErrorMessage and getInfoFields hand the strings out, but no method in this class assigns any
 * of these fields, so they stay null or false until other code in the package sets them.
 */
package com.lantavel.BTSbestsong;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1591504365_d53b6b0beb_PlaylistManager manages.
 */
public class Audioplayer_1591504365_d53b6b0beb extends PlayerActivity {

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Neither read nor written by any method in this class.
     */
    boolean infoDialogRequested;

    public Audioplayer_1591504365_d53b6b0beb() {
        // Passes four array resource ids to PlayerActivity: files, titles, descriptions, track
        // types.
        super(R.array.audioplayer_1591504365_files, R.array.audioplayer_1591504365_titles,
                R.array.audioplayer_1591504365_descriptions, R.array.audioplayer_1591504365_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591504365_d53b6b0beb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        // Goes through the manager's getPrefix method.
        return Audioplayer_1591504365_d53b6b0beb_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1591504365_d53b6b0beb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591504365_d53b6b0beb_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return errorMessage;
    }

    @Override
    String[] getInfoFields() {
        // The order is fixed: title, artist, album, genre, comment, location. Any entry may be
        // null.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
    }

    @Override
    TrackLookup.TrackCallback createLookupCallback(AudioItem item) {
        return new Audioplayer_1591504365_d53b6b0beb_LookupCallback(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1591504365_d53b6b0beb_InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoCallback(AudioItem item) {
        return new Audioplayer_1591504365_d53b6b0beb_NoInfoCallback(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new Audioplayer_1591504365_d53b6b0beb_FailureCallback(this);
    }
}
