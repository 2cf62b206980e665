/*
 * Passes a lookup result for one item to the activity's static handler.
 */
package com.lantavel.BTSbestsong;

final class Audioplayer_1591503661_68cf2e5d82_LookupCallback implements TrackLookup.TrackCallback {
	
	final Audioplayer_1591503661_68cf2e5d82 activity;
	final AudioItem item;
	
	Audioplayer_1591503661_68cf2e5d82_LookupCallback(
			Audioplayer_1591503661_68cf2e5d82 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audioplayer_1591503661_68cf2e5d82.handleTrackResult(activity, item, trackresult);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		// Only these two codes update statusMessage. Every other code is ignored.
		if (code == TrackLookup.ERROR_NOT_PLAYABLE || code == TrackLookup.ERROR_NO_LOCATION)
		{
			activity.statusMessage = message;
			return;
		}
	}
}
