/*
 * Runnable that removes dialog 3 from the player and shows a long toast saying track info could
 * not be fetched; it touches the UI, so it runs on the main thread.
 */
package com.lantavel.BTSbestsong;

import android.widget.Toast;

final class Audioplayer_1591503015_af1b0649f8_FailureCallback implements Runnable {
    final Audioplayer_1591503015_af1b0649f8 player;

    Audioplayer_1591503015_af1b0649f8_FailureCallback(Audioplayer_1591503015_af1b0649f8 player) {
        this.player = player;
    }

    @Override
    public final void run() {
			player.removeDialog(3);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
