/*
 * Called when a track's info can't be read, it closes the reading dialog 3 and shows a long toast
 * without touching any info fields.
 */
package com.lantavel.BTSbestsong;

import android.widget.Toast;

final class Audioplayer_1591505413_ff547a5187_FailureCallback
	implements Runnable
{
	Audioplayer_1591505413_ff547a5187_FailureCallback(Audioplayer_1591505413_ff547a5187 audioplayer)
	{
		outer = audioplayer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A toast is shown instead of dialog 2.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1591505413_ff547a5187 outer;
}
