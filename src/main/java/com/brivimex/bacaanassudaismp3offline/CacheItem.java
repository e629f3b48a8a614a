package com.brivimex.bacaanassudaismp3offline;

/**
 * One entry of an audio cache: the item's key (its url), the name of the file that caches it,
 * its status, whether the file is cached (flagged) and its place in the download list.
 */
public class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String fileName = "";
    public ItemStatus status = ItemStatus.READY;
    public boolean flagged;
    public int order;

    public CacheItem(String key) {
        this.key = key;
    }

    CacheItem(CacheItem other) {
        this(other.key);
        this.fileName = other.fileName;
        this.status = other.status;
        this.flagged = other.flagged;
        this.order = other.order;
    }

    /**
     * @return A new item with an empty key, standing for "no such item".
     */
    public static CacheItem emptyItem() {
        return new CacheItem("");
    }
}
