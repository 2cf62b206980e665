package com.lantavel.BTSbestsong;

// Track load callback
final class Audioplayer_1591503015_af1b0649f8_LookupCallback implements TrackLookup.TrackCallback {
    final Audioplayer_1591503015_af1b0649f8 player;
    final AudioItem item;

    Audioplayer_1591503015_af1b0649f8_LookupCallback(Audioplayer_1591503015_af1b0649f8 player,
                                         AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Passes the result on together with the item this callback was created for.
     */
    @Override
    public final void onResult(TrackResult result) {
        player.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only these two codes keep the message on the player; other codes are dropped.
        if (errorCode == TrackLookup.ERROR_NOT_PLAYABLE || errorCode == TrackLookup.ERROR_NO_LOCATION) {
            player.errorMessage = msg;
        }
    }

}
