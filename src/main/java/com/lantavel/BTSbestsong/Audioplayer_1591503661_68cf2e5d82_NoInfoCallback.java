/*
 * Runnable used when no track info is available: it closes dialog 3, ends the pending request,
 * fills the info fields from the item alone and opens dialog 2.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591503661_68cf2e5d82_NoInfoCallback
	implements Runnable
{
	
	final Audioplayer_1591503661_68cf2e5d82 activity;
	final AudioItem item;
	
	Audioplayer_1591503661_68cf2e5d82_NoInfoCallback(
			Audioplayer_1591503661_68cf2e5d82 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1591503661_68cf2e5d82.finishTrackInfoRequest(activity);
		// Called here before trackInfoShown is set, unlike the track-info callback.
		activity.updateControls();
		activity.infoTitle = item.title;
		// Artist, album, year and comment are blanked, so values from an earlier request are
		// replaced.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audioplayer_1591503661_68cf2e5d82.applyTrackInfo(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
