/*
 * Runnable bound to the player activity: it closes dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.lantavel.BTSbestsong;

import android.widget.Toast;

final class Audioplayer_1591503661_68cf2e5d82_FailureCallback
	implements Runnable
{
	
	final Audioplayer_1591503661_68cf2e5d82 activity;
	
	Audioplayer_1591503661_68cf2e5d82_FailureCallback(
			Audioplayer_1591503661_68cf2e5d82 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
