/*
 * Robolectric tests hand load, expand, save and cancel intents straight to the playlist manager's
 * onHandleIntent. They check what follows: the local broadcasts it answers with, the current
 * playlist it keeps behind static accessors and shares with AudioService, the files it writes, and
 * the status read back from shared preferences. answers renders all broadcasts as one string, each
 * as its action name plus :STATUS when that extra is present, so one assertion covers the whole
 * sequence and its order. setUp resets the current playlist because static state outlives a single
 * test.
 */
package com.brivimex.bacaanassudaismp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share the manager's package prefix, while extras use their own fixed
     * prefix.
     */
    private static final String PREFIX = Audioplayer_1583480540_2983e7fb74_PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.brivimex.bacaanassudaismp3offline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Audioplayer_1583480540_2983e7fb74_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created: its work runs by calling onHandleIntent, not by starting
        // the service.
        manager = Robolectric.buildService(Audioplayer_1583480540_2983e7fb74_PlaylistManager.class).create().get();
        Audioplayer_1583480540_2983e7fb74_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Runs the work synchronously, then idles so the broadcasts it sent reach received.
     */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String name) {
        // An explicit intent for the manager class, with no data, whose action is the prefix plus
        // action. plus the name.
        return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1583480540_2983e7fb74_PlaylistManager.class);
    }

    /**
     * For example, a not-loaded answer with status STALE reads PLAYLIST_NOT_LOADED:STALE; answers
     * are joined by spaces and the final space is trimmed.
     */
    private String answers() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : received) {
            text.append(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                text.append(":").append(intent.getStringExtra(EXTRA + "STATUS"));
            }
            text.append(" ");
        }
        return text.toString().trim();
    }

    /**
     * The same array serves for files, titles, descriptions and types, so each field of a track
     * equals its file name; with no files the playlist has no tracks.
     */
    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Name " + id);
        builder.author = "Author";
        return builder.setTracks(files, files, files, files).build();
    }

    /**
     * Points each track field at a resource array and asks for a save to the given file after
     * expanding, which adds a second answer.
     */
    private Intent expand(String fileName) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadMakesASavedPlaylistCurrentAndTellsTheAudioService() throws Exception {
        // Saved first so that the load has a file to read.
        new Playlist.PlaylistFile(playlist("loaded", "a.mp3", "b.mp3")).save(app, "loaded.json");

        handle(Audioplayer_1583480540_2983e7fb74_PlaylistManager.createLoadIntent(app, "loaded.json"));

        assertEquals("PLAYLIST_LOADED", answers());
        assertEquals("loaded", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("loaded.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist current = Audioplayer_1583480540_2983e7fb74_PlaylistManager.getCurrentPlaylist();
        assertEquals("Author", current.author);
        assertEquals("b.mp3", current.tracks.get(1).file);
        // The loaded playlist becomes current, is the same object that AudioService holds, and
        // leaves the status at FRESH.
        assertSame(current, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583480540_2983e7fb74_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadAnswersNotLoadedForStaleMissingAndUnreadableFiles() throws Exception {
        Playlist.PlaylistFile stale = new Playlist.PlaylistFile(playlist("old", "a.mp3"));
        // Backdated two days, 172,800,000 ms, against a maximum age of one day, 86,400,000 ms, so
        // the file counts as stale.
        stale.timestamp -= 2L * 24 * 60 * 60 * 1000;
        stale.save(app, "stale.json");
        try (OutputStream out = app.openFileOutput("nonsense.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        handle(Audioplayer_1583480540_2983e7fb74_PlaylistManager.createLoadIntent(app, "stale.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000));
        handle(Audioplayer_1583480540_2983e7fb74_PlaylistManager.createLoadIntent(app, "absent.json"));
        handle(Audioplayer_1583480540_2983e7fb74_PlaylistManager.createLoadIntent(app, "nonsense.json"));

        // Each failure is a PLAYLIST_NOT_LOADED whose status says why: STALE, NOT_FOUND, or
        // LOADING for a file that was found but not parsed; nothing becomes current.
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_NOT_LOADED:LOADING", answers());
        assertNull(Audioplayer_1583480540_2983e7fb74_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheTracksFromResourcesAndSavesThem() {
        // A playlist with no tracks; expanding fills them in from the resource arrays.
        Audioplayer_1583480540_2983e7fb74_PlaylistManager.setCurrentPlaylist(playlist("expanded"));

        handle(expand("expanded.json"));

        // Expanding keeps the author and replaces the tracks; with the save requested, the status
        // ends at SAVED.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", answers());
        Playlist expanded = Audioplayer_1583480540_2983e7fb74_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals("Author", expanded.author);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583480540_2983e7fb74_PlaylistManager.readStatus(app));

        received.clear();
        Audioplayer_1583480540_2983e7fb74_PlaylistManager.setCurrentPlaylist(null);
        // Loading the saved file back shows that all three tracks kept every field.
        handle(Audioplayer_1583480540_2983e7fb74_PlaylistManager.createLoadIntent(app, "expanded.json"));
        Playlist loaded = Audioplayer_1583480540_2983e7fb74_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.tracks.size());
        assertEquals("track_03.mp3", loaded.tracks.get(2).file);
        assertEquals("audio", loaded.tracks.get(2).trackType);
        assertEquals("Third track", loaded.tracks.get(2).description);

        received.clear();
        Audioplayer_1583480540_2983e7fb74_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR:ERROR_EXPANDING.
        handle(expand("expanded.json"));
        assertEquals("ERROR:ERROR_EXPANDING", answers());
    }

    @Test
    public void saveWritesTheCurrentPlaylistButNotUnderAnEmptyName() throws Exception {
        Audioplayer_1583480540_2983e7fb74_PlaylistManager.setCurrentPlaylist(playlist("saved", "x.mp3"));

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        // An empty file name is refused with ERROR:ERROR_SAVING, while the file from the first
        // save stays readable.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", ""));

        assertEquals("PLAYLIST_SAVED ERROR:ERROR_SAVING", answers());
        // Read back through PlaylistFile.load and the Playlist constructor.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "saved.json");
        assertEquals("x.mp3", new Playlist(file, app).tracks.get(0).file);
    }

    @Test
    public void cancelStopsALoadAndTheStatusCallsFollowTheStatus() throws Exception {
        new Playlist.PlaylistFile(playlist("cancelled", "a.mp3")).save(app, "cancelled.json");
        // Before any work has run, the stored status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1583480540_2983e7fb74_PlaylistManager.readStatus(app));

        // CANCEL arrives through onStartCommand before the load is handled, so the load stops with
        // ERROR:CANCELLED_LOADING, leaves no current playlist, and leaves a status that is neither
        // loading nor busy.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(Audioplayer_1583480540_2983e7fb74_PlaylistManager.createLoadIntent(app, "cancelled.json"));

        assertEquals("ERROR:CANCELLED_LOADING", answers());
        assertNull(Audioplayer_1583480540_2983e7fb74_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audioplayer_1583480540_2983e7fb74_PlaylistManager.isLoading(app));
        assertFalse(Audioplayer_1583480540_2983e7fb74_PlaylistManager.isBusy(app));

        // the status as another part of the app finds it while the manager works
        String[] statuses = {"LOADING", "EXPANDING", "SAVING"};
        String found = "";
        for (String status : statuses) {
            // commit writes at once, so the static checks below read the status that was just set.
            app.getSharedPreferences("com.brivimex.bacaanassudaismp3offline.Audioplayer_1583480540_2983e7fb74.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status).commit();
            found += Audioplayer_1583480540_2983e7fb74_PlaylistManager.isLoading(app) + ","
                    + Audioplayer_1583480540_2983e7fb74_PlaylistManager.isBusy(app) + ","
                    + Audioplayer_1583480540_2983e7fb74_PlaylistManager.isExpanding(app) + " ";
        }
        // Each triple is isLoading, isBusy and isExpanding: LOADING gives true,false,false;
        // EXPANDING gives all true; SAVING gives false,true,false.
        assertEquals("true,false,false true,true,true false,true,false", found.trim());
    }

    @Test
    public void builderRefusesTrackArraysOfDifferentLengths() {
        Audioplayer_1583480540_2983e7fb74_PlaylistManager.setCurrentPlaylist(playlist("uneven"));

        // The titles come from a framework array of a different length, so building the tracks
        // fails.
        handle(expand("uneven.json").putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes));

        assertEquals("ERROR:ERROR_EXPANDING", answers());
        // The error still names the playlist that was being expanded.
        assertTrue(received.get(0).hasExtra(EXTRA + "PLAYLIST_ID"));
    }
}
