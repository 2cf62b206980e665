/*
 * Connects PlayerActivity to its own PlaylistManager and to four callback classes. These reach
 * back into this screen through its fields, the three static helpers and updateControls. The info
 * callbacks fill title, artist, album, year, comment and description, then set trackInfoShown. The
 * lookup callback may set statusMessage, which getErrorMessage returns.
 */
package com.lantavel.BTSbestsong;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1591503661_68cf2e5d82_PlaylistManager manages.
 */
public class Audioplayer_1591503661_68cf2e5d82 extends PlayerActivity {

    /**
     * Set by the lookup callback only for ERROR_NOT_PLAYABLE or ERROR_NO_LOCATION.
     */
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    public Audioplayer_1591503661_68cf2e5d82() {
        super(R.array.audioplayer_1591503661_files, R.array.audioplayer_1591503661_titles,
                R.array.audioplayer_1591503661_descriptions, R.array.audioplayer_1591503661_track_types);
    }

    /**
     * Lets the lookup callback forward a result along with the item it was created for.
     */
    static void handleTrackResult(Audioplayer_1591503661_68cf2e5d82 screen, AudioItem item, TrackResult result) {
        screen.handleTrackResult(item, result);
    }

    /**
     * Only hides the player views. Both info callbacks call it right after removing dialog 3.
     */
    static void finishTrackInfoRequest(Audioplayer_1591503661_68cf2e5d82 screen) {
        screen.hidePlayerViews();
    }

    /**
     * Only refreshes the display. The info callbacks call it once every info field is set.
     */
    static void applyTrackInfo(Audioplayer_1591503661_68cf2e5d82 screen) {
        screen.updateDisplay();
    }

    /**
     * Only shows the player views. The info callback calls it after trackInfoShown is set, and the
     * no-info callback calls it before any field is filled.
     */
    void updateControls() {
        showPlayerViews();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591503661_68cf2e5d82_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1591503661_68cf2e5d82_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Goes through the manager's getLoadedPlaylist and setLoadedPlaylist pair.
        return Audioplayer_1591503661_68cf2e5d82_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591503661_68cf2e5d82_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return statusMessage;
    }

    @Override
    String[] getInfoFields() {
        // Slot four holds the year and slot six holds the item's description; entries are null
        // until an info callback runs.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }

    @Override
    TrackLookup.TrackCallback createLookupCallback(AudioItem item) {
        return new Audioplayer_1591503661_68cf2e5d82_LookupCallback(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1591503661_68cf2e5d82_InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoCallback(AudioItem item) {
        return new Audioplayer_1591503661_68cf2e5d82_NoInfoCallback(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new Audioplayer_1591503661_68cf2e5d82_FailureCallback(this);
    }
}
