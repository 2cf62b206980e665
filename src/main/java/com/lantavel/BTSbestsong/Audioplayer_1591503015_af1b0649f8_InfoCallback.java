package com.lantavel.BTSbestsong;

/**
 * Fills the player's info fields for one item and shows dialog 2. Null track info yields empty
 * strings rather than nulls for artist, album and genre.
 */
final class Audioplayer_1591503015_af1b0649f8_InfoCallback implements TrackInfoCallback {
    final Audioplayer_1591503015_af1b0649f8 this$0;
    final AudioItem val$item;

    Audioplayer_1591503015_af1b0649f8_InfoCallback(Audioplayer_1591503015_af1b0649f8 player,
                                         AudioItem item) {
        this$0 = player;
        val$item = item;
    }

    @Override
		public final void onTrackInfo(TrackInfo trackInfo) {
	    this$0.removeDialog(3);
	    this$0.hidePlayerViews();
	    this$0.infoTitle = val$item.title;
	    if (trackInfo != null) {
		    this$0.infoArtist = trackInfo.artist;
		    this$0.infoAlbum = trackInfo.album;
		    this$0.infoGenre = trackInfo.genre;
	    } else {
		    this$0.infoArtist = "";
		    this$0.infoAlbum = "";
		    this$0.infoGenre = "";
	    }
	    this$0.infoComment = "";
	    this$0.infoPath = val$item.url;

	    this$0.updateDisplay();

			this$0.trackInfoLoaded = true;
			this$0.showPlayerViews();
			this$0.showDialog(2);
    }
	}
