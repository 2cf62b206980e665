/*
 * Connects PlayerActivity to its own PlaylistManager and to four callback classes that write into
 * the track fields below. The lookup callback may store a message in errorMessage. The info and
 * no-info callbacks fill the six track fields, then set trackInfoLoaded. getErrorMessage and
 * getInfoFields return these values.
 */
package com.lantavel.BTSbestsong;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1591504148_85edac759f_PlaylistManager manages.
 */
public class Audioplayer_1591504148_85edac759f extends PlayerActivity {

    /**
     * Set by the lookup callback only for ERROR_NOT_PLAYABLE or ERROR_NO_LOCATION, and null until
     * then.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Set true by both info callbacks once the fields are filled; nothing in this class clears it.
     */
    boolean trackInfoLoaded;

    public Audioplayer_1591504148_85edac759f() {
        // Passes four array resource ids to PlayerActivity: files, titles, descriptions, track
        // types.
        super(R.array.audioplayer_1591504148_files, R.array.audioplayer_1591504148_titles,
                R.array.audioplayer_1591504148_descriptions, R.array.audioplayer_1591504148_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591504148_85edac759f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1591504148_85edac759f_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1591504148_85edac759f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591504148_85edac759f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return errorMessage;
    }

    @Override
    String[] getInfoFields() {
        // The order is fixed: title, artist, album, genre, comment, url. Entries are null until an
        // info callback has run.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
    }

    /**
     * Each callback keeps this screen, and all except the failure callback also keep one item.
     */
    @Override
    TrackLookup.TrackCallback createLookupCallback(AudioItem item) {
        return new Audioplayer_1591504148_85edac759f_LookupCallback(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1591504148_85edac759f_InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoCallback(AudioItem item) {
        return new Audioplayer_1591504148_85edac759f_NoInfoCallback(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new Audioplayer_1591504148_85edac759f_FailureCallback(this);
    }
}
