package com.lantavel.BTSbestsong;

final class Audioplayer_1591505413_ff547a5187_LookupCallback implements TrackLookup.TrackCallback
{
	Audioplayer_1591505413_ff547a5187_LookupCallback(Audioplayer_1591505413_ff547a5187 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		// Passes both the item this callback was made for and the result to the outer player.
		outer.handleTrackResult(item, trackresult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only these two codes keep the message in lastErrorMessage. Every other code is dropped
		// without effect.
		if (code == TrackLookup.ERROR_NOT_PLAYABLE || code == TrackLookup.ERROR_NO_LOCATION)
		{
			outer.lastErrorMessage = message;
			return;
		} else
		{
			return;
		}
	}

	final Audioplayer_1591505413_ff547a5187 outer;

	final AudioItem item;
}
