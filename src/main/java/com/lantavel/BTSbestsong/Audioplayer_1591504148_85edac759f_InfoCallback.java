/*
 * Copies a lookup result for one audio item into the player's track fields, then refreshes the
 * display and shows the player views and dialog 2 again.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591504148_85edac759f_InfoCallback implements TrackInfoCallback
{

	Audioplayer_1591504148_85edac759f_InfoCallback(Audioplayer_1591504148_85edac759f audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(3);
		outer.hidePlayerViews();
		outer.trackTitle = item.title;
		if(result != null)
		{
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackGenre = result.genre;
		} else
		{
			// A null result sets artist, album and genre to empty strings, so values left from an
			// earlier track are not shown.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateDisplay();
		// Set before showPlayerViews and showDialog run. In the Runnable variant, showPlayerViews
		// runs before the fields are filled.
		outer.trackInfoLoaded = true;
		outer.showPlayerViews();
		outer.showDialog(2);
	}

	final Audioplayer_1591504148_85edac759f outer;
	final AudioItem item;
}
