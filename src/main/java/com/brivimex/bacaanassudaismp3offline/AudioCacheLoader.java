package com.brivimex.bacaanassudaismp3offline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files folder, registers the map it
 * read under that name and answers LOADED; otherwise FILE_NOT_FOUND, ERROR, or CANCELLED when the
 * service was stopped before the map was read. Each answer carries the request's extras, so
 * MERGE_AND_DELETE comes back with it.
 */
public class AudioCacheLoader extends AudioCacheTask {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");
        String result = "ERROR";

        if (fileName != null && fileName.length() > 0) {
            File file = this.getFileStreamPath(fileName);

            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    map.read(file);

                    if (this.cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(fileName, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.send(this.answer(result, intent));
    }
}
