/*
 * Receives the fetched track info for one item, fills the activity's info fields and opens dialog
 * 2. Title and description always come from the item. Artist, album and year come from the result,
 * or are blank when it is null.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591503661_68cf2e5d82_InfoCallback
	implements TrackInfoCallback
{
	
	final Audioplayer_1591503661_68cf2e5d82 activity;
	final AudioItem item;
	
	Audioplayer_1591503661_68cf2e5d82_InfoCallback(
			Audioplayer_1591503661_68cf2e5d82 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audioplayer_1591503661_68cf2e5d82.finishTrackInfoRequest(activity);
		activity.infoTitle = item.title;
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		// applyTrackInfo runs only after all six info fields are assigned, and dialog 2 opens
		// last, after the flag and controls are updated.
		Audioplayer_1591503661_68cf2e5d82.applyTrackInfo(activity);
		activity.trackInfoShown = true;
		activity.updateControls();
		activity.showDialog(2);
	}
}
