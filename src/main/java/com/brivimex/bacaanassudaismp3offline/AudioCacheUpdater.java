package com.brivimex.bacaanassudaismp3offline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache other than the current one (action SET_DOWNLOADED): the
 * item KEY of the cache AUDIO_CACHE_FILENAME gets the file at PATH, flagged and DOWNLOADED, and
 * the cache file is written. It uses the map registered for that cache, else the one in its file.
 * Answers SAVED, ERROR or CANCELLED with the request's extras (KEY, PATH, the autoplay ones).
 * Started with startForegroundService, it runs in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheTask {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.KEY");
        String path = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.PATH");
        String result = "ERROR";

        if (this.cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
            try {
                File file = this.getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCache(fileName);

                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                    if (file.exists()) {
                        map.read(file);
                    }
                }
                map.setItemFileName(key, new File(path).getName());
                map.setItemFlagged(key, true);
                map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.send(this.answer(result, intent));
    }
}
