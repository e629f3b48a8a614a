package com.brivimex.bacaanassudaismp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the loader, saver, updater and downloader share: the flag onDestroy sets, so that work
 * stopped before its end answers CANCELLED, and their answers, broadcast locally as
 * "com.brivimex.bacaanassudaismp3offline.<name>.broadcast.<result>" with the request's extras.
 * Those started with startForegroundService (saver, updater) go to the foreground when created.
 */
abstract class AudioCacheTask extends IntentService {
    /**
     * The saver's and the updater's foreground notification, apart from the downloads' one.
     */
    static final int NOTIFICATION_ID = 1;

    volatile boolean cancelled;
    private final String broadcastPrefix;
    private final boolean foreground;

    AudioCacheTask(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = "com.brivimex.bacaanassudaismp3offline." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (this.foreground) {
            // on the "audio_cache" channel that AudioCacheService creates
            this.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(this.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setShowWhen(false)
                    .build());
        }
    }

    final Intent answer(String result, Intent request) {
        return new Intent(this.broadcastPrefix + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    final void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
