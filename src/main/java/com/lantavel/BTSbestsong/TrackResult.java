package com.lantavel.BTSbestsong;

/**
 * What TrackLookup found for a track: the location that AudioService plays.
 */
public class TrackResult {
    public final String location;

    public TrackResult(String location) {
        this.location = location;
    }
}
