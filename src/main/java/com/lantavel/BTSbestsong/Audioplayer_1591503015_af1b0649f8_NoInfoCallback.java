package com.lantavel.BTSbestsong;

/**
 * Shows dialog 2 with only the item's title and path. Here showPlayerViews runs before the info
 * fields are set.
 */
final class Audioplayer_1591503015_af1b0649f8_NoInfoCallback implements Runnable {
    final Audioplayer_1591503015_af1b0649f8 player;
    final AudioItem item;

    Audioplayer_1591503015_af1b0649f8_NoInfoCallback(Audioplayer_1591503015_af1b0649f8 player,
                                         AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
			player.removeDialog(3);
	    player.hidePlayerViews();
	    player.showPlayerViews();
	    player.infoTitle = item.title;
	    player.infoArtist = "";
	    player.infoAlbum = "";
	    player.infoGenre = "";
	    player.infoComment = "";
	    player.infoPath = item.url;

      player.updateDisplay();

			player.trackInfoLoaded = true;
			player.showDialog(2);
    }
	}
