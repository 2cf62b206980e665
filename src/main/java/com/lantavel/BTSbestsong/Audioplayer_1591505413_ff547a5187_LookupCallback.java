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
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message in lastErrorMessage. Every other code is dropped
		// without effect.
		if (i == -3 || i == -1)
		{
			outer.lastErrorMessage = s;
			return;
		} else
		{
			return;
		}
	}

	final Audioplayer_1591505413_ff547a5187 outer;

	final AudioItem item;
}
