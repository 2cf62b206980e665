package com.lantavel.BTSbestsong;

/**
 * The tags read from a track; a tag that the track lacks is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
