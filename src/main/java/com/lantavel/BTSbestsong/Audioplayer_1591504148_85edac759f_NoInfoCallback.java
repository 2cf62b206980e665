/*
 * When run, shows dialog 2 for one item with only its title and url. Artist, album, genre and
 * comment become empty strings, so no earlier track's values remain.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591504148_85edac759f_NoInfoCallback implements Runnable
{

	Audioplayer_1591504148_85edac759f_NoInfoCallback(Audioplayer_1591504148_85edac759f audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hidePlayerViews();
		// The views are shown before the fields are filled and before updateDisplay runs.
		outer.showPlayerViews();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateDisplay();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}

	final Audioplayer_1591504148_85edac759f outer;
	final AudioItem item;
}
