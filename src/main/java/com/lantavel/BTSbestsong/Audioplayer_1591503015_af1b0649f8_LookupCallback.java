package com.lantavel.BTSbestsong;

// Track load callback
final class Audioplayer_1591503015_af1b0649f8_LookupCallback implements TrackLookup.TrackCallback {
    final Audioplayer_1591503015_af1b0649f8 this$0;
    final AudioItem val$item;

    Audioplayer_1591503015_af1b0649f8_LookupCallback(Audioplayer_1591503015_af1b0649f8 player,
                                         AudioItem item) {
        this$0 = player;
        val$item = item;
    }

    /**
     * Passes the result on together with the item this callback was created for.
     */
    @Override
    public final void onResult(TrackResult result) {
        this$0.handleTrackResult(val$item, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only these two codes keep the message on the player; other codes are dropped.
        if (errorCode == TrackLookup.ERROR_NOT_PLAYABLE || errorCode == TrackLookup.ERROR_NO_LOCATION) {
            this$0.errorMessage = msg;
        }
    }

}
