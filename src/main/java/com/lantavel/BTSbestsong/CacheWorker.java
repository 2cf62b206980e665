package com.lantavel.BTSbestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of AudioCacheService: handles one request at a time on its own thread and answers
 * with local broadcasts that carry the request's extras.
 */
abstract class CacheWorker extends IntentService {
    static final String PREFIX = "com.lantavel.BTSbestsong.";

    /** A worker started with startForegroundService is in the foreground from its creation. */
    private final int foregroundNotificationId;

    /** foregroundNotificationId: 0 for a worker started with startService. */
    CacheWorker(String name, int foregroundNotificationId) {
        super(name);
        this.foregroundNotificationId = foregroundNotificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foregroundNotificationId != 0) {
            startForeground(foregroundNotificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    final void answer(String action, Intent request) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
