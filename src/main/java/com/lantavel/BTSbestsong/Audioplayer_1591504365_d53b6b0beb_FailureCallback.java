/*
 * Runnable that removes the activity's dialog with id 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lantavel.BTSbestsong;

import android.widget.Toast;

final class Audioplayer_1591504365_d53b6b0beb_FailureCallback implements Runnable {
    final Audioplayer_1591504365_d53b6b0beb outer;
    Audioplayer_1591504365_d53b6b0beb_FailureCallback(Audioplayer_1591504365_d53b6b0beb activity){outer=activity;}

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
