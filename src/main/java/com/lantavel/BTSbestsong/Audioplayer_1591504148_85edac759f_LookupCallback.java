package com.lantavel.BTSbestsong;

final class Audioplayer_1591504148_85edac759f_LookupCallback implements TrackLookup.TrackCallback
{

	Audioplayer_1591504148_85edac759f_LookupCallback(Audioplayer_1591504148_85edac759f audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		outer.handleTrackResult(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only these two status codes record the message as the error message. All other codes
		// are ignored.
		if(code == TrackLookup.ERROR_NOT_PLAYABLE || code == TrackLookup.ERROR_NO_LOCATION)
			outer.errorMessage = message;
	}

	final Audioplayer_1591504148_85edac759f outer;
	final AudioItem item;
}
