/*
 * Takes track info for one AudioItem, fills the player's info fields and shows dialog 2 after
 * removing dialog 3. The views are hidden while the fields are set and updateDisplay runs, then
 * shown again. A null TrackInfo leaves artist, album and genre empty, while the title and path
 * always come from the item.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591503015_af1b0649f8_InfoCallback implements TrackInfoCallback {
    final Audioplayer_1591503015_af1b0649f8 player;
    final AudioItem item;

    Audioplayer_1591503015_af1b0649f8_InfoCallback(Audioplayer_1591503015_af1b0649f8 player,
                                         AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
		public final void onTrackInfo(TrackInfo trackInfo) {
	    player.removeDialog(3);
	    player.hidePlayerViews();
	    player.infoTitle = item.title;
	    if (trackInfo != null) {
		    player.infoArtist = trackInfo.artist;
		    player.infoAlbum = trackInfo.album;
		    player.infoGenre = trackInfo.genre;
	    } else {
		    player.infoArtist = "";
		    player.infoAlbum = "";
		    player.infoGenre = "";
	    }
	    player.infoComment = "";
	    player.infoPath = item.url;

	    player.updateDisplay();

			player.trackInfoLoaded = true;
			player.showPlayerViews();
			player.showDialog(2);
    }
	}
