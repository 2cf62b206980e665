package com.lantavel.BTSbestsong;

/**
 * The state of a PlaylistManager's latest load, expand or save request. The managers store it
 * by name, so a constant's name must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
