package com.brivimex.bacaanassudaismp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio player's service. Of the player, only what the playlist manager calls is here: it
 * keeps the playlist it was last told of. Playback itself is not part of this code.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
