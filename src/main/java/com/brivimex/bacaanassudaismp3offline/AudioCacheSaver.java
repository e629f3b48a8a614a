package com.brivimex.bacaanassudaismp3offline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files folder and
 * answers SAVED; ERROR when there is no such map or the file can't be written, CANCELLED when the
 * service was stopped first. Started with startForegroundService, it runs in the foreground.
 */
public class AudioCacheSaver extends AudioCacheTask {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";

        if (this.cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this.getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.send(this.answer(result, intent));
    }
}
