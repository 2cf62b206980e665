package com.lantavel.BTSbestsong;

/**
 * Implemented by whatever keeps an audio cache for its clients.
 */
public interface CacheCallbacks {
    /**
     * Told whenever an entry's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
