package com.lantavel.BTSbestsong;

import android.content.Context;

/**
 * Display settings read from the app's resources.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isColumnFittingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_fitting_enabled);
    }

    /** The width in pixels that the default span count is meant for. */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
