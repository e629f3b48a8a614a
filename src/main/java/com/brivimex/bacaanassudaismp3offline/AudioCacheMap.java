package com.brivimex.bacaanassudaismp3offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache, keyed by url, in the order they were added. Past its capacity the
 * eldest item is dropped and its cached file deleted. All calls lock the map, so the updater's
 * thread may use it too. read and write hold the one file format that the loader, saver and
 * updater share: a JSON object whose "items" array lists each item's fields.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheManager.ItemStatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (this.size() <= capacity) {
                    return false;
                }
                AudioCacheMap.this.deleteCachedFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteCachedFile(CacheItem item) {
        if (item.flagged && item.fileName.length() > 0) {
            File file = new File(this.getDirectory(), item.fileName);
            boolean success = file.delete() || !file.exists();
            DeleteListener listener = this.deleteListener;

            if (listener != null) {
                listener.onDeleted(item.key, file.getAbsolutePath(), success);
            }
        }
    }

    /**
     * @return The item under key, created when there is none yet.
     */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);

        if (item == null) {
            item = new CacheItem(key);
            this.items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.ItemStatus status) {
        AudioCacheManager.ItemStatusListener listener = this.statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    /**
     * @return A copy of the item, or the empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item == null ? CacheItem.emptyItem() : new CacheItem(item);
    }

    public synchronized void setItemStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = this.item(key);

        if (item.status != status) {
            item.status = status;
            this.notifyStatus(key, status);
        }
    }

    public synchronized void setItemFlagged(String key, boolean flag) {
        this.item(key).flagged = flag;
    }

    public synchronized void setItemOrder(String key, int order) {
        this.item(key).order = order;
    }

    public synchronized void setItemOrderAndStatus(String key, int order, CacheItem.ItemStatus status) {
        this.setItemOrder(key, order);
        this.setItemStatus(key, status);
    }

    public synchronized void setItemFileName(String key, String fileName) {
        this.item(key).fileName = fileName;
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = this.items.get(key);
        return item == null ? "" : item.fileName;
    }

    /**
     * @return The absolute path of the item's file in getDirectory(), or "" when it has no file name.
     */
    public synchronized String getItemPath(String key) {
        String fileName = this.getItemFileName(key);
        return fileName.length() == 0 ? "" : new File(this.getDirectory(), fileName).getAbsolutePath();
    }

    public synchronized boolean isFileCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.flagged;
    }

    /**
     * Makes a file name from the last path segment of the key that neither a file in getDirectory()
     * nor another item has yet, numbering it where needed: "a.mp3", "a-1.mp3", "a-2.mp3".
     */
    public synchronized String generateFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();

        if (segment == null || segment.length() == 0) {
            segment = "audio";
        }
        int dot = segment.lastIndexOf('.');
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        String extension = dot > 0 ? segment.substring(dot) : "";
        String name = segment;
        File directory = new File(this.getDirectory());

        for (int i = 1; new File(directory, name).exists() || this.isFileNameUsed(name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : this.items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The folder the cached audio files are kept in.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<CacheItem>();

        for (CacheItem item : this.items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**
     * Takes in the items of other; where both hold a key, other's item wins. The status listener
     * hears of each status the merge changes.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> copies = other.copyItems();

        synchronized (this) {
            for (CacheItem copy : copies) {
                CacheItem old = this.items.put(copy.key, copy);

                if (old == null || old.status != copy.status) {
                    this.notifyStatus(copy.key, copy.status);
                }
            }
        }
    }

    /**
     * Adds the items saved in file to this map.
     *
     * @throws IOException When the file can't be read or is not a cache file.
     */
    public void read(File file) throws IOException {
        try {
            JSONArray array = new JSONObject(readText(file)).getJSONArray("items");

            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem(object.getString("key"));
                    item.fileName = object.getString("fileName");
                    item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                    item.flagged = object.getBoolean("flagged");
                    item.order = object.getInt("order");
                    this.items.put(item.key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not an audio cache file: " + file, e);
        }
    }

    /**
     * Writes all items to file, replacing what it held.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();

        try {
            for (CacheItem item : this.copyItems()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("flagged", item.flagged)
                        .put("order", item.order));
            }
            byte[] data = new JSONObject().put("items", array).toString().getBytes("UTF-8");

            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * @throws java.io.FileNotFoundException When there is no such file.
     */
    static String readText(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];

        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, "UTF-8");
    }
}
