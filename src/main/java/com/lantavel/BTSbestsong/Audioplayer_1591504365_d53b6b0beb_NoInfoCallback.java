/*
 * Runnable that opens dialog 2 for an item without track info: title and location come from the
 * item, and the other info fields are empty strings.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591504365_d53b6b0beb_NoInfoCallback implements Runnable {
    final Audioplayer_1591504365_d53b6b0beb outer;
    final AudioItem item;
    Audioplayer_1591504365_d53b6b0beb_NoInfoCallback(Audioplayer_1591504365_d53b6b0beb activity, AudioItem item){outer=activity;this.item=item;}

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.hidePlayerViews();
        // Unlike the info callback, the player views are shown again before the fields are filled
        // and updateDisplay runs.
        outer.showPlayerViews();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.url;
        outer.updateDisplay();
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }
}
