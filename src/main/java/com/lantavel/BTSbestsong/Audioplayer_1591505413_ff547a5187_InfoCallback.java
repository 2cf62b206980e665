/*
 * Shows the track details once a TrackInfo lookup finishes. It takes the title and URL from the
 * AudioItem, and the artist, album and genre from the result, or empty strings when the result is
 * null. It then refreshes the display, marks the info as shown and opens dialog 2.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591505413_ff547a5187_InfoCallback implements TrackInfoCallback
{
	Audioplayer_1591505413_ff547a5187_InfoCallback(Audioplayer_1591505413_ff547a5187 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.hidePlayerViews();
		outer.trackTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment is always cleared, because TrackInfo supplies no comment.
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateDisplay();
		outer.trackInfoShown = true;
		outer.showPlayerViews();
		outer.showDialog(2);
	}

	final Audioplayer_1591505413_ff547a5187 outer;

	final AudioItem item;
}
