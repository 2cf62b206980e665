/*
 * When run, removes dialog 3 on its screen and shows a long toast from unable_to_get_track_info;
 * no track field or trackInfoLoaded changes.
 */
package com.lantavel.BTSbestsong;

import android.widget.Toast;

final class Audioplayer_1591504148_85edac759f_FailureCallback implements Runnable
{

	Audioplayer_1591504148_85edac759f_FailureCallback(Audioplayer_1591504148_85edac759f audioplayer)
	{
		outer = audioplayer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The pending dialog 3 is dismissed before the message appears.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Also serves as the Context for the toast.
	 */
	final Audioplayer_1591504148_85edac759f outer;
}
