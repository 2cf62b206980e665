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
	public final void onError(String s, int i)
	{
		boolean flag;
		// Only status codes -3 and -1 record the message as the error message. All other codes are
		// ignored.
		if(i == -3 || i == -1)
			flag = true;
		else
			flag = false;
		if(flag)
			outer.errorMessage = s;
	}

	final Audioplayer_1591504148_85edac759f outer;
	final AudioItem item;
}
