package com.lantavel.BTSbestsong;

/**
 * One entry of an AudioCacheMap: a track's download status, size and files.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int size;
    /** Set once the file at cachedPath holds the whole track. */
    public boolean downloaded;
    /** Where the track is, or will be once downloaded. */
    public String cachedPath = "";
    /** Where the download writes until it is complete. */
    public String tempPath = "";

    /** An entry for a uri the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
