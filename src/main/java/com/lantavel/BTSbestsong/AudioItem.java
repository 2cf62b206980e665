package com.lantavel.BTSbestsong;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** Shown in the track list and the info dialog. */
    public final String title;
    public final String description;
    /** Where the track is: a URL or a file path. */
    public final String url;
    /** The type the playlist gives the track (e.g. "audio"). */
    public final String trackType;

    public AudioItem(String title, String description, String url, String trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
