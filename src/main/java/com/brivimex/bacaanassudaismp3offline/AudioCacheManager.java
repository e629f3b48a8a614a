package com.brivimex.bacaanassudaismp3offline;

/**
 * What a client of the audio cache hands to it: a listener that hears of every item status change.
 */
public interface AudioCacheManager {

    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    /**
     * @param listener The listener to tell of status changes, or null for none.
     */
    void setItemStatusListener(ItemStatusListener listener);
}
