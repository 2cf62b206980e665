/*
 * Receives track info for one AudioItem, copies it into the activity's info fields along with the
 * item's title and URL, refreshes the display, then opens dialog 2.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591504365_d53b6b0beb_InfoCallback implements TrackInfoCallback {
    final Audioplayer_1591504365_d53b6b0beb outer;
    final AudioItem item;
    Audioplayer_1591504365_d53b6b0beb_InfoCallback(Audioplayer_1591504365_d53b6b0beb activity, AudioItem item){outer=activity;this.item=item;}

    @Override
    public void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before any field changes.
        outer.removeDialog(3);
        outer.hidePlayerViews();
        outer.infoTitle = item.title;
        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoGenre = result.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.url;
        outer.updateDisplay();
        // The flag is set before the views are shown and dialog 2 is requested.
        outer.infoDialogRequested = true;
        outer.showPlayerViews();
        outer.showDialog(2);
    }
}
