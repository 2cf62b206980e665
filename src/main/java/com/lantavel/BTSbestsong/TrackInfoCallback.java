package com.lantavel.BTSbestsong;

/**
 * Receives the info read from a track, on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
