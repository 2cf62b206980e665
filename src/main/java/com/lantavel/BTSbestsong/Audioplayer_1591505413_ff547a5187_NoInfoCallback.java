/*
 * Fills in the track details when no track info is available. The title and URL come from the
 * AudioItem, and artist, album, genre and comment are set empty. It then refreshes the display,
 * marks the info as shown and opens dialog 2 after removing dialog 3.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591505413_ff547a5187_NoInfoCallback
	implements Runnable
{
	Audioplayer_1591505413_ff547a5187_NoInfoCallback(Audioplayer_1591505413_ff547a5187 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hidePlayerViews();
		// Unlike the track-info callback, showPlayerViews runs here before the fields are filled.
		outer.showPlayerViews();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateDisplay();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

	final Audioplayer_1591505413_ff547a5187 outer;

	final AudioItem item;
}
