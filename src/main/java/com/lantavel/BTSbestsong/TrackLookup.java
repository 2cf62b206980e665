package com.lantavel.BTSbestsong;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Finds where a track can be played from.
 */
public final class TrackLookup {

    /** The track has no location. */
    static final int ERROR_NO_LOCATION = -1;
    /** The track's location has a scheme that MediaPlayer does not play. */
    static final int ERROR_NOT_PLAYABLE = -3;

    private static final List<String> PLAYABLE_SCHEMES = Arrays.asList("http", "https", "file", "content");

    public interface TrackCallback {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private TrackLookup() {
    }

    /**
     * Answers with the item's location, or with an error code and a message for the user. A
     * location without a scheme is a file path.
     */
    static void lookup(Context context, AudioItem item, TrackCallback callback) {
        if (item.url == null || item.url.length() == 0) {
            callback.onError(context.getString(R.string.track_has_no_location, item.title), ERROR_NO_LOCATION);
            return;
        }
        String scheme = Uri.parse(item.url).getScheme();
        if (scheme != null && !PLAYABLE_SCHEMES.contains(scheme.toLowerCase())) {
            callback.onError(context.getString(R.string.track_not_playable, item.url), ERROR_NOT_PLAYABLE);
            return;
        }
        callback.onResult(new TrackResult(item.url));
    }
}
