/*
 * Connects PlayerActivity to its own PlaylistManager and to four callback classes that write back
 * into the fields below. The lookup callback may store a message in errorMessage. The info and
 * no-info callbacks fill the six info fields and then set trackInfoLoaded. getErrorMessage and
 * getInfoFields hand these values out.
 */
package com.lantavel.BTSbestsong;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1591503015_af1b0649f8_PlaylistManager manages.
 */
public class Audioplayer_1591503015_af1b0649f8 extends PlayerActivity {

    /**
     * Set by the lookup callback only for ERROR_NOT_PLAYABLE or ERROR_NO_LOCATION, and null until
     * then.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set true by the info and no-info callbacks after the fields are filled; nothing in this
     * class resets it.
     */
    boolean trackInfoLoaded;

    public Audioplayer_1591503015_af1b0649f8() {
        // Passes four array resource ids to PlayerActivity, in the order files, titles,
        // descriptions, track types.
        super(R.array.audioplayer_1591503015_files, R.array.audioplayer_1591503015_titles,
                R.array.audioplayer_1591503015_descriptions, R.array.audioplayer_1591503015_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591503015_af1b0649f8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1591503015_af1b0649f8_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1591503015_af1b0649f8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591503015_af1b0649f8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return errorMessage;
    }

    @Override
    String[] getInfoFields() {
        // The order is fixed: title, artist, album, genre, comment, path. Entries are null until
        // an info callback has run, and path holds the item's url.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    /**
     * Each callback is bound to this screen, and all except the failure callback are also bound to
     * one item.
     */
    @Override
    TrackLookup.TrackCallback createLookupCallback(AudioItem item) {
        return new Audioplayer_1591503015_af1b0649f8_LookupCallback(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1591503015_af1b0649f8_InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoCallback(AudioItem item) {
        return new Audioplayer_1591503015_af1b0649f8_NoInfoCallback(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new Audioplayer_1591503015_af1b0649f8_FailureCallback(this);
    }
}
