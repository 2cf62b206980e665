package com.lantavel.BTSbestsong;

/**
 * Shows dialog 2 with only the item's title and path. Here showPlayerViews runs before the info
 * fields are set.
 */
final class Audioplayer_1591503015_af1b0649f8_NoInfoCallback implements Runnable {
    final Audioplayer_1591503015_af1b0649f8 this$0;
    final AudioItem val$item;

    Audioplayer_1591503015_af1b0649f8_NoInfoCallback(Audioplayer_1591503015_af1b0649f8 player,
                                         AudioItem item) {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void run() {
			this$0.removeDialog(3);
	    this$0.hidePlayerViews();
	    this$0.showPlayerViews();
	    this$0.infoTitle = val$item.title;
	    this$0.infoArtist = "";
	    this$0.infoAlbum = "";
	    this$0.infoGenre = "";
	    this$0.infoComment = "";
	    this$0.infoPath = val$item.url;

      this$0.updateDisplay();

			this$0.trackInfoLoaded = true;
			this$0.showDialog(2);
    }
	}
