package com.lantavel.BTSbestsong;

final class Audioplayer_1591504365_d53b6b0beb_LookupCallback implements TrackLookup.TrackCallback {
    final Audioplayer_1591504365_d53b6b0beb outer;
    final AudioItem item;
    Audioplayer_1591504365_d53b6b0beb_LookupCallback(Audioplayer_1591504365_d53b6b0beb activity, AudioItem item){outer=activity;this.item=item;}

    @Override
    public void onResult(TrackResult result) {
        this.outer.handleTrackResult(this.item, result);
    }

    @Override
    public void onError(String appMessage, int errorCode) {
        // Only these two error codes record a message. Every other code is ignored and leaves
        // errorMessage unchanged.
        if (errorCode == TrackLookup.ERROR_NOT_PLAYABLE || errorCode == TrackLookup.ERROR_NO_LOCATION) {
            this.outer.errorMessage = appMessage;
        }
    }
}
