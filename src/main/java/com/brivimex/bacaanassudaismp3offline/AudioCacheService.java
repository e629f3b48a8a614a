package com.brivimex.bacaanassudaismp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the in-memory map of the current audio cache and drives the separate loader, saver,
 * downloader and updater services, tracking their results through local broadcasts. It stays in
 * the foreground while any download it counts is active.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	private static final String SHARED_PREFS_NAME = "AudioCacheService";
	private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Static registry of maps keyed by cache file name, shared by all instances of the service. It
     * is created on the first registerCache and is a ConcurrentHashMap, so lookups from other
     * threads do not need extra locking.
     */
    private static Map<String, AudioCacheMap> caches;

    LocalBroadcastManager broadcastManager;
	String currentFileName = "";
	/**
	 * Only pendingFileName starts as "". loadingFileName and savingFileName are null until
	 * onCreate registers their receivers and sets them to "".
	 */
	private String loadingFileName, savingFileName, pendingFileName = "";
	/**
	 * Keys of downloads started through this service. Every removal sets the set back to null once
	 * it is empty, so null and empty both mean "nothing pending".
	 */
	private Set<String> pendingDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Counts foreground requests. It rises by one on each download that download() starts, and
	 * falls on each terminal event (DOWNLOADED, CANCELLED, ERROR, or the updater's
	 * result) for a pending or current-cache key. It is clamped at 0, and reaching 0 triggers a
	 * save and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Unsaved changes exist exactly when lastUpdateTime > lastSaveTime. Both start at 0, which
	 * means nothing is unsaved. saveRequestTime is when the running save was asked for; its SAVED
	 * sets lastSaveTime to it.
	 */
	private long lastUpdateTime, lastSaveTime, saveRequestTime;
	private AudioCacheManager.ItemStatusListener statusListener;
	/**
	 * Reports each file deletion the maps make: DELETED with key and path on success, otherwise an
	 * error message keyed by the item.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                String errMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                AudioCacheService.this.broadcastErrorMessage(key, errMsg);
            }
        }
	};
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);


    /**
     * Every status change moves lastUpdateTime forward, so the next saveCurrentIfChanged writes
     * the map. The change is then broadcast locally and passed on to statusListener.
     */
    private AudioCacheManager.ItemStatusListener itemStatusListener = new AudioCacheManager.ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            // Any status change is a modification of sorts.
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.STATUS", status.name());
            intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            // Pass on event to our listener.
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    // intent to merge and delete a cache?
                    if (intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcast = false;

                        // merging should only happen if we're *not* currently using the cache
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {

                            // get cachemap
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);

                            if (cache != null) {
                                cache.deleteListener = AudioCacheService.this.mapDeleteListener;
                                cache.statusListener = AudioCacheService.this.itemStatusListener;

                                // merge it if necessary
                                if (cache != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null) {
                                    // merge is called on the loaded map with the current map
                                    // as argument. The loaded map then replaces the current
                                    // one and is registered under currentFileName.
                                    cache.merge(AudioCacheService.this.cacheMap);
                                }

                                // use the merged cachemap from now on
                                AudioCacheService.this.cacheMap = cache;

                                // register the merged cache under the current name
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);

                                // delete local cache file
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String filePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists() == true) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {}
                                    }).execute(new String[] {
                                            filePath
                                    });
                                }

                                // mark the merged cache file as not found
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                // Drops the registry entry for the merged file so that getCache no
                                // longer returns this map under the old name. The map now lives
                                // only under currentFileName.
                                if (AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(fileName);
                                }
                                broadcast = true;
                            }
                        }
                        // broadcast loaded
                        if (broadcast) {
                            // Bumping lastUpdateTime makes the merged content count as unsaved, so
                            // the next saveCurrentIfChanged writes it to the current file.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }

                    // loaded the current cache?
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {

                        // switch to newly loaded cache (set listeners, merge changes since last save)
                        AudioCacheService.this.switchCache(fileName, true);

                        // check if a new file is pending
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        // switchCache may have merged in-memory changes into the loaded map, so
                        // the update time is bumped to mark them unsaved.
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing the name lets a later loadFile of the same name start again,
                        // because loadFile drops a request whose name equals loadingFileName.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

                // Only the load that is actually in progress is reported. A cancel for an older
                // load is ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

                // intent to merge and delete a cache?
                if (intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.MERGE_AND_DELETE", false)) {

                    // mark not found in sharedprefs
                    markNotFound(AudioCacheService.this, fileName);

                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }

            } else if ("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

                // errors while merging a cache are ignored
                if (!intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the saver's outcome. Each of SAVED, CANCELLED and ERROR is acted on only for the
     * file named in savingFileName. Each clears that name and then starts any load that was
     * waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivimex.bacaanassudaismp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a confirmed save ends the unsaved state checked by hasUnsavedChanges. It
                    // counts from the request, so changes made while the saver ran stay unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveRequestTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null &&
                            AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.brivimex.bacaanassudaismp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null &&
                            AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.brivimex.bacaanassudaismp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFileName != null &&
                            AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader events. AUDIO_CACHE_FILENAME is the cache name that download() put
     * into the request. An event changes the current map only if it belongs to the current cache
     * or its key is already in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);

            // handle DOWNLOADING
            if ("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // add to cache map if currently loaded cache is updated
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                        // download() already added this key. pendingDownloads is an ArraySet, so
                        // adding it again has no effect.
                        AudioCacheService.this.addPendingDownload(key);
                        AudioCacheService.this.broadcastDownloading(key, path);
                    }
                }
            }

            // handle DOWNLOADED
            if ("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // update cache map if currently loaded cache is updated
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH");

                        // update map
                        AudioCacheService.this.cacheMap.setItemFlagged(key, true);
                        AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);

                        // handle autoplay
                        if (intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY_INTENT");

                            // A cancelled PendingIntent is swallowed, so the pending cleanup and
                            // the counter below still run.
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before pendingDownloads is cleaned up below, because removing
                        // the key would make isPending false and the count would no longer drop
                        // for downloads of another cache.
                        boolean decrementTaskCount = isCurrentCache || AudioCacheService.this.isPending(key);

                        // clean up after ourselves
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        if (decrementTaskCount) {
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // Save changes but only if something might have changed
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // forward downloaded file to updater for saving to the appropriate file
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH");

                        if (fileName != null && fileName.length() > 0 &&
                                key != null && key.length() > 0 &&
                                filePath != null && filePath.length() > 0) {
                            Intent newIntent = new Intent("com.brivimex.bacaanassudaismp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The received extras are copied first and the three explicit
                                // extras after them, so the explicit values win over any
                                // same-named keys in the downloader intent.
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.AUDIO_CACHE_FILENAME", fileName);  // string containing name of audio cache to update
                            newIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.KEY", key);                    // string containing map key
                            newIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.PATH", filePath);              // string containing filepath of downloaded file

                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
                return;
            }

            // handle PROGRESS
            if ("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // update progress if currently loaded cache is updated
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        long bytesReceived = intent.getLongExtra("com.brivimex.bacaanassudaismp3offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.brivimex.bacaanassudaismp3offline.extra.TOTAL_BYTES", 0);
                        String text = "";

                        // determine text: the file name part of the path
                        String path = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH");

                        if (path != null) {
                            // A backslash is looked for only when the path has no '/'. A path with
                            // neither separator is shown whole.
                            int i = path.lastIndexOf('/');

                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }

                            text = path;

                            if (i >= 0) {
                                // The pre-increment skips the separator itself. For example,
                                // "/a/b.mp3" has its last '/' at index 2, and substring(3) gives
                                // "b.mp3".
                                text = path.substring(++i);
                            }
                        }
                        // build progress
                        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                        builder.setContentText(text);
                        // Both values are cast to int, so sizes above Integer.MAX_VALUE (about 2
                        // GiB) wrap. Missing extras default to 0, giving setProgress(0, 0, false).
                        builder.setProgress((int) totalBytes, (int) bytesReceived, false);
                        Notification progressNotification = builder.build();
                        // set as notification
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
                return;
            }

            // handle CANCELLED
            if ("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // update state to CANCELLED if currently loaded cache is updated
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.CANCELLED);

                        if (isCurrentCache || AudioCacheService.this.isPending(key)) {
                            // clean up
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // save changes but only if something might have changed
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // handle ERROR
            if ("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                // update state to ERROR if currently loaded cache is updated
                String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // update item in cache map
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key)) {
                        AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.ERROR);
                        // broadcast error
                        String errMsg = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.ERROR_MESSAGE");

                        if (errMsg != null && errMsg.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(key, errMsg);

                        } else {
                            // broadcast generic error
                            AudioCacheService.this.broadcastError();
                        }

                        // clean up
                        if (isCurrentCache || AudioCacheService.this.isPending(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // Save changes but only if something might have changed
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives the updater's results for downloads that were forwarded for a cache other than the
     * current one. The counter drops only for keys still pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // handle SAVED intent
                if ("com.brivimex.bacaanassudaismp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.KEY");

                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.PATH");

                        // handle autoplay
                        if (intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // clean up
                        if (AudioCacheService.this.isPending(key)) {
                            AudioCacheService.this.pendingDownloads.remove(key);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                            // DOWNLOADED is broadcast on both branches. Only the bookkeeping
                            // depends on whether the key is pending.
                            AudioCacheService.this.broadcastDownloaded(key, path);
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // Save changes but only if something might have changed
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        } else {
                            AudioCacheService.this.broadcastDownloaded(key, path);
                        }
                    }

                // handle CANCELLED intent
                } else if ("com.brivimex.bacaanassudaismp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.KEY");

                    if (key != null && key.length() > 0) {

                        if (AudioCacheService.this.isPending(key)) {
                            // clean up
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // Save changes but only if something might have changed
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // handle error intent
                } else if ("com.brivimex.bacaanassudaismp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.KEY");

                    if (key != null && key.length() > 0) {

                        if (AudioCacheService.this.isPending(key)) {
                            // clean up
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // Save changes but only if something might have changed
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
    }

    @Override
    public void onCreate() {
    	super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // as per Oreo specs, setup notification channel
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            this.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // The channel id "audio_cache" must match the id passed to the builder in
            // getNotificationBuilder. Below API 26 no channel is created and the id is not used.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // assert cachemap
		if (this.cacheMap == null ||
			this.cacheMap == AudioCacheMap.EMPTY) {

	        // create a new map for our primary cache
			this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapDeleteListener);
        }
		// set listener
		this.cacheMap.statusListener = this.itemStatusListener;
		// assert downloader intent listeners
		if (this.downloaderReceiver == null) {
            // Every receiver is registered on LocalBroadcastManager, so only broadcasts sent
            // inside this process reach it.
            IntentFilter filter = new IntentFilter("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivimex.bacaanassudaismp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        // assert saver (saving the in-memory map to file) intent listeners
        if (this.saverReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.brivimex.bacaanassudaismp3offline.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.brivimex.bacaanassudaismp3offline.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.brivimex.bacaanassudaismp3offline.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        this.saverReceiver = new AudioCacheSaverReceiver();
	        if (this.saverReceiver != null) {
	            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
	            this.savingFileName = "";
	        }
        }

        // assert loader (loading file to in-memory map) intent listeners
        if (this.loaderReceiver == null) {
        	// setup filter for local broadcast
        	IntentFilter filter = new IntentFilter("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        filter.addAction("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.brivimex.bacaanassudaismp3offline.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        this.loaderReceiver = new AudioCacheLoaderReceiver();
	        if (this.loaderReceiver != null) {
	            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
	            this.loadingFileName = "";
	        }
        }

        // assert cachemap updater intent listeners
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivimex.bacaanassudaismp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivimex.bacaanassudaismp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivimex.bacaanassudaismp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no events reach the service while it is torn down.
     * The save runs before cacheMap is nulled because saveCurrentIfChanged reads it.
     */
    @Override
    public void onDestroy() {

        // deregister and clean up broadcast intent listeners
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save changes but only if something might have changed
        this.saveCurrentIfChanged();

        // The map may still be held by the static registry. Dropping its listeners stops it from
        // calling back into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;	// clear listener
			this.cacheMap.deleteListener = null;
        }
        // null the map
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
    	// A new binder is made for each bind request.
    	return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true makes the system call onRebind when a client binds again after all
    	// clients have unbound.
    	return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Processes intent sent to service:
     *
	 * ACTION_START: does nothing besides starting the service.
     *
     * ACTION_SAVE_CACHE: Use to save cache data to file.
     * Additional arguments:
     * - EXTRA_FILENAME: string containing name of cache to save.
	 * - EXTRA_ONLY_IF_CHANGED: flag, save only if data was modified since the last save.
     *
     * ACTION_LOAD_CACHE: Use to load a cache.
     * Additional arguments:
	 * - EXTRA_FILENAME: string containing name of cache to load.
     *
     * ACTION_SET_ITEM: does nothing.
     *
     * ACTION_DOWNLOAD: Attempt to download. If the item is already being
     * downloaded, this will be ignored.
     * Additional arguments:
     * - EXTRA_FROM_URI: string containing url of remote audio file.
     * - Optional EXTRA_OVERWRITE: forces redownload.
     * - Optional EXTRA_AUTOPLAY: send the autoplay intent when the download
     * completes.
     * - Optional EXTRA_AUTOPLAY_INTENT: pending intent to send for autoplay.
     *
     * ACTION_DELETE: Attempt to delete the locally stored downloaded file.
     * Additional arguments:
     * - EXTRA_FROM_URI: string containing url of remote audio file,
     * which will be used to find the local filename in the cache.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.brivimex.bacaanassudaismp3offline.AudioCache.action.START") == true) {
			// .... NOP
		} else if (action.equals("com.brivimex.bacaanassudaismp3offline.AudioCache.action.SAVE_CACHE") == true) {
			String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

			// An empty or missing name falls back to currentFileName. If both are empty, saveCache
			// ignores the request.
			if (fileName == null || fileName.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0) {
					fileName = this.currentFileName;
				}
			}

            // Save changes but only if something might have changed
			if (intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.ONLY_IF_CHANGED", false) == false ||
                this.hasUnsavedChanges() == true) {
				this.requestSave(fileName);
            }
        } else if (action.equals("com.brivimex.bacaanassudaismp3offline.AudioCache.action.LOAD_CACHE") == true) {
			String fileName = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME");

			if (fileName == null || fileName.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0) {
					fileName = this.currentFileName;
				}
			}

			// This only starts the loader. The loaded map becomes current when the LOADED
			// broadcast arrives, and only if its name still equals currentFileName.
			this.loadFile(fileName);
			
        } else if (action.equals("com.brivimex.bacaanassudaismp3offline.AudioCache.action.SET_ITEM") == true) {
        	// .... NOP
        } else if (action.equals("com.brivimex.bacaanassudaismp3offline.AudioCache.action.DOWNLOAD") == true) {
			String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY_INTENT");

            this.download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brivimex.bacaanassudaismp3offline.AudioCache.action.DELETE") == true) {
			String key = intent.getStringExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI");
			this.deleteItem(key);
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // its process is killed.
        return Service.START_NOT_STICKY;
    }

	/**
	 * The capacity of every AudioCacheMap created in this class.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	/**
	 * Sets the notfound tag in shared prefs for a specific file.
	 *
	 * @param context Context
	 * @param fileName Filename for the cache file to mark.
	 */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // apply() writes asynchronously, so the flag may not be on disk yet when this returns.
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

	/**
	 * Helper method for starting a file saver job. Saves the given audio cache
	 * data to a local file with filename fileName.
	 *
	 * Nothing is done if a save to the same file is already in progress.
	 *
	 * @param fileName The name of the file to write to.
	 * @param cache The cache map to save.
	 */
	private void saveCache(String fileName, AudioCacheMap cache) {

		// A second save of the file already being saved is dropped, not queued. A save of another
		// file replaces savingFileName, and the earlier save's result is then ignored by the saver
		// receiver.
		if (fileName != null && fileName.length() > 0 &&
			cache != null && fileName.equals(this.savingFileName) == false) {

			// assert saver
	        Intent intent = new Intent(this, AudioCacheSaver.class);

			// register cache in global cache list
			AudioCacheService.registerCache(fileName, cache);

			// pass the filename to save to
	        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME", fileName);
	        this.savingFileName = fileName;
	        this.saveRequestTime = System.currentTimeMillis();
	        // start the saver
            ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Get the currently registered audiocachemap for the specified filename.
	 *
	 * @param fileName Filename of the cache.
	 * @return The registered map, or null if there is none.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap map = null;

		if (fileName != null && fileName.length() > 0 &&
			AudioCacheService.caches != null) {
			// try to get a map for this filename
			map = AudioCacheService.caches.get(fileName);
		}
		return map;
	}

	/**
	 * Register a map for a specific file in the global
	 * cache list. Registering null removes the entry.
	 *
	 * @param fileName Filename of the cache.
	 * @param cache The map to register, or null.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {

		if (fileName != null && fileName.length() > 0) {
			// assert the cache map
			if (AudioCacheService.caches == null) {
				AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (AudioCacheService.caches != null) {
				// either remove if registering null, or register the new one
				if (cache != null) {
					AudioCacheService.caches.put(fileName, cache);
				} else {
					AudioCacheService.caches.remove(fileName);
				}
			}
		}
	}

	private void saveCurrentIfChanged() {

        if (this.hasUnsavedChanges() == true) {
        	this.saveCache(this.currentFileName, this.cacheMap);
        }
	}

    private boolean hasUnsavedChanges() {
        // For example, an update at 5000 ms after a save at 4000 ms returns true. Equal times,
        // including both at 0, return false.
        return this.lastUpdateTime > this.lastSaveTime;
    }

	final void loadFile(String fileName) {

		// A request for the name already loading is dropped. Unlike the saver, the loader is
		// started with startService.
		if (fileName != null &&
			fileName.length() > 0 &&
			fileName.equals(this.loadingFileName) == false) {

			// assert loader
	        Intent intent = new Intent(this, AudioCacheLoader.class);
	        // set filename to load
	        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME", fileName);
	        // remember the file being loaded
	        this.loadingFileName = fileName;
	        // let the loader do its job
	        this.startService(intent);

            // reset pending filename
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
		}
	}

	/**
	 * Created once and reused. Callers change its content text and progress, and those settings
	 * carry over into later builds.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
        // assert the builder
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // assert the list
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Each call raises activeDownloads and must be balanced by a terminal event. startForeground
     * with the same id replaces the earlier notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        // Move to foreground with this notification.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename of downloaded file
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename of downloaded file
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename of saved file
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename of the cancelled cache file
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void requestSave(String fileName) {

        if (fileName != null) {
            this.saveCache(fileName, this.cacheMap);
        }
    }

    /**
     * Listeners are attached before merging so that status changes caused by the merge reach this
     * service. currentFileName is set last, after the map is in place.
     */
    final void switchCache(String fileName, boolean merge) {
		// get any map that might be registered for this filename
		AudioCacheMap newCache = AudioCacheService.getCache(fileName);

		// With nothing registered under fileName, a fresh empty map is registered and loaded. The
		// previous map is replaced without merging, even when merge is true.
		if (newCache == null) {
			// create and register a new map, then load the file into it
			this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapDeleteListener);

			// set listener before assigning anything
			this.cacheMap.statusListener = this.itemStatusListener;
            AudioCacheService.registerCache(fileName, this.cacheMap);
            this.loadFile(fileName);
        } else {
    		// set listeners before assigning anything
            newCache.deleteListener = this.mapDeleteListener;
    		newCache.statusListener = this.itemStatusListener;

    		// Merging happens only between two distinct maps. Merging a map into itself would
    		// double-apply its changes.
    		if (merge == true && this.cacheMap != null &&
    			newCache != this.cacheMap) {
    			// merge current ongoing changes to the new map
    			newCache.merge(this.cacheMap);
    		}
            this.cacheMap = newCache;
        }
        // and set the new filename
        this.currentFileName = fileName;
    }

	/**
	 * Get path to local directory where cache files get saved to.
	 *
	 * @return String. An empty string if there is no cache map.
	 */
    public final String getCacheDirectory() {
		String path = "";

		if (this.cacheMap != null) {
			path = this.cacheMap.getDirectory();
		}
		return path;
    }

	/**
	 * Attempt to get an item with the specified unique name.
	 *
	 * @param key The key/unique name of the item to get.
	 *
	 * @return CacheItem or the empty cache item if there is no cache map.
	 */
    public final CacheItem getItem(String key) {
    	CacheItem result;

        // After onDestroy there is no map, and the empty item is returned.
        if (this.cacheMap != null) {
        	result = this.cacheMap.getItem(key);
        } else {
        	result = CacheItem.emptyItem();
        }
        return result;
    }

    /**
     * Check if we currently have a registered item in the cache map.
     *
     * @param key The key of the item to check.
     *
     * @return true if item is in cachemap, false if not (or if there is no cache map).
     */
    public final boolean hasItem(String key) {
        boolean result = false;

        if (this.cacheMap != null) {
        	result = this.cacheMap.hasItem(key);
        }
        return result;
    }

    /**
     * Check if the specified audio file is cached locally on the device.
     *
     * @param key The key of the item to check.
     *
     * @return true if item is available, false if not (or if there is no cache map).
     */
    public final boolean isFileCached(String key) {
        boolean result = false;

        if (this.cacheMap != null) {
        	result = this.cacheMap.isFileCached(key);
        }
        return result;
    }

    /**
     * Get absolute file path of file that caches the specified audio item.
     *
     * @param key The key of the item to get the filepath for.
     *
     * @return The filepath as a string, or an empty string if there is no cache map.
     */
    public final String getItemPath(String key) {
        String result = "";

        if (this.cacheMap != null) {
        	result = this.cacheMap.getItemPath(key);
        }
        return result;
    }

    /**
     * Get the file name of the file that caches the specified audio item.
     *
     * @param key The key of the item.
     *
     * @return The file name, or an empty string if there is no cache map.
     */
    public final String getItemFileName(String key) {
        String result = "";

        if (this.cacheMap != null) {
        	result = this.cacheMap.getItemFileName(key);
        }
        return result;
    }

    /**
     * Null-safe: returns false when nothing is pending or the key is null.
     */
    final boolean isPending(String key) {
        boolean result = false;

        if (this.pendingDownloads != null) {
            if (key != null) {
                if (this.pendingDownloads.contains(key)) {
                    result = true;
                }
            }
        }
        return result;
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename of loaded file
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Downloads the item without overwriting and without autoplay.
	 */
	public final boolean downloadItem(String key) {

		return this.download(key, false, false, null);
	}

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;

        // already downloading
        if (this.isPending(key) == true) {
            // A key that is already pending counts as success. No second download and no second
            // foreground request are made.
            return true;
        }

        // do { } while (false) lets each failed check break out to the single return.
        do {
            // assert the cache map
            if (this.cacheMap == null) {
                break;
            }

			if (key == null || key.length() == 0) {
				break;
			}

			// check if we already have a file with this name downloaded..
			if (overwrite == false && this.cacheMap.isFileCached(key) == true) {
				// get filepath
				String path = this.cacheMap.getItemPath(key);
				File cached = new File(path);

				// If the item is marked cached but its file is gone, the code falls through and
				// downloads it again.
				if (cached.exists() == true) {
                    success = true;
                    this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.READY);
                    
					this.broadcastAlreadyInCache(key, path);
					break;
				}
			}
			
            // check if we're online
            if (NetworkUtil.isOnline() == false) {
                break;
            }

            // set the status
            this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.QUEUED);

            File cacheDir = new File(this.cacheMap.getDirectory());
            // The result of mkdirs is ignored, because it also returns false when the directory
            // already exists.
            cacheDir.mkdirs();

            // generate filename
            String path = this.cacheMap.generateFileName(key);
            // assign filename to item
            this.cacheMap.setItemFileName(key, path);
            
            // assert the downloader intent
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI", key);
            downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH", this.cacheMap.getItemPath(key));
            // set recommended accept header
            downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.ACCEPT_HEADER", "audio/*");
            // pass on the autoplay flag
            downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY", autoplay);
            // pass the audio cache name along
            downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.TIMESTAMP", System.currentTimeMillis());

            // if a custom autoplay intent was supplied, use it
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
            }
            // don't overwrite existing files
			downloaderIntent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.OVERWRITE", false);
            // make sure not to cache invalid audio content
			ArrayList<String> ignoredList = new ArrayList<String>();
			// An HTML response, such as an error page, is rejected so it is never stored as audio.
			ignoredList.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.brivimex.bacaanassudaismp3offline.extra.UNACCEPTABLE_MIME_TYPES", ignoredList);
			this.startService(downloaderIntent);
			// make sure to remain in foreground until download is complete
			this.showForegroundNotification(this.getNotificationBuilder()
					.setContentText("")
					.build());
			// add download entry
			this.addPendingDownload(key);
			// started downloading
            success = true;
        } while (false);

        return success;
    }


    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename of downloaded file
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final boolean deleteItem(String key) {
        boolean deleting = false;

        do {
            // assert the cache map
            if (this.cacheMap == null) {
                break;
            }

			if (key == null || key.length() == 0) {
				break;
			}
			// check if we have a file with this name downloaded..
			if (this.cacheMap.isFileCached(key) == true) {
				// set deleting flag
				deleting = true;

				// get filepath
				final String path = this.cacheMap.getItemPath(key);

				// Returns true without deleting anything when the item has no path. deleting is
				// set as soon as the item is marked cached.
				if (path == null || path.length() == 0) {
					break;
				}
				// delete only if file really exists
				final File cached = new File(path);

				// A file that is already gone is treated as deleted, without a DELETED broadcast.
				if (cached.exists() == false) {
					// file is gone already, just reset the item
					this.cacheMap.setItemFlagged(key, false);
					this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.READY);
					break;
				}

                // start deletion in separate thread
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            AudioCacheService.this.cacheMap.setItemFlagged(key, false);
                            AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);

                        } else {
                            String errMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                            AudioCacheService.this.broadcastErrorMessage(key, errMsg);
                        }
                    }
                }).execute(new String[] { path });
            }
        } while (false);
        return deleting;
    }

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.brivimex.bacaanassudaismp3offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// key and path of the deleted file
		intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.FROM_URI", key);
		intent.putExtra("com.brivimex.bacaanassudaismp3offline.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Set the order of an item by its unique key (url).
	 *
	 * @param key The url or unique key of an item.
	 * @param position Place in the download list.
	 */
	public final void setItemOrder(String key, int position) {

		// All setters below do nothing once onDestroy has nulled cacheMap.
		if (this.cacheMap != null) {
			this.cacheMap.setItemOrder(key, position);
		}
	}

    public final void setItemOrderAndStatus(String key, int position, CacheItem.ItemStatus status) {

        if (this.cacheMap != null) {
            this.cacheMap.setItemOrderAndStatus(key, position, status);
        }
    }

	/**
	 * Set the status of an item by its unique key (url).
	 *
	 * @param key The url or unique key of an item.
	 * @param status The new status.
	 */
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {

        if (this.cacheMap != null) {
			this.cacheMap.setItemStatus(key, status);
        }
    }

    /**
     * Set the flag of an item by its unique key (url).
     *
     * @param key The url or unique key of an item.
     * @param flag The new flag value.
     */
    public final void setItemFlagged(String key, boolean flag) {

        if (this.cacheMap != null) {
			this.cacheMap.setItemFlagged(key, flag);
        }
    }

    @Override
    public void setItemStatusListener(AudioCacheManager.ItemStatusListener listener) {
        this.statusListener = listener;
    }
}
