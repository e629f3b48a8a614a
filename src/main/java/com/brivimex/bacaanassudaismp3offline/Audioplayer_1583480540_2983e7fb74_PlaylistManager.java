/*
 * Runs playlist load, expand, save and cancel requests for the player on the IntentService worker
 * thread, one queued intent at a time. Each status change goes through setStatus, which keeps it
 * in a volatile field and commits it to private shared preferences; the static isLoading, isBusy
 * and isExpanding read it back from there. Results go out as local broadcasts. A loaded or
 * expanded playlist is also stored in the static currentPlaylist, which the expand and save
 * requests later read. A cancel arrives in onStartCommand on the main thread, marks the in-flight
 * file or builder as cancelled, and stops the service.
 */
package com.brivimex.bacaanassudaismp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling playlist requests in a background
 * thread. Requests are queued and handled asynchronously.
 * <p/>
 */
public class Audioplayer_1583480540_2983e7fb74_PlaylistManager extends IntentService {

	// Constants
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	// Broadcast info:
	private static final String broadcastPackagePrefix = "com.brivimex.bacaanassudaismp3offline.Audioplayer_1583480540_2983e7fb74.PlaylistManager.";
	/**
	 * Broadcast actions sent through LocalBroadcastManager. getPackagePrefix returns the prefix
	 * they share.
	 */
	private static final String playlistLoadedBroadcast = broadcastPackagePrefix + "broadcast.PLAYLIST_LOADED";
	private static final String playlistExpandedBroadcast = broadcastPackagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String playlistSavedBroadcast = broadcastPackagePrefix + "broadcast.PLAYLIST_SAVED";
	private static final String playlistNotLoadedBroadcast = broadcastPackagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String errorBroadcast = broadcastPackagePrefix + "broadcast.ERROR";

	// Actions:
	private static final String ACTION_LOAD = broadcastPackagePrefix + "action.LOAD";
	/**
	 * onHandleIntent matches these names with equals. ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_EXPAND = broadcastPackagePrefix + "action.EXPAND";
	private static final String ACTION_SAVE = broadcastPackagePrefix + "action.SAVE";
	private static final String ACTION_CANCEL = broadcastPackagePrefix + "action.CANCEL";

	// Extras:
	private static final String EXTRA_FILENAME = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.FILENAME";
	/**
	 * createLoadIntent puts 0 here, which turns off the age check in loadPlaylist. A load intent
	 * without this extra gets the default of 1000*60*60*24 = 86,400,000 ms, one day.
	 */
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Ids of string-array resources used by expand. A missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brivimex.bacaanassudaismp3offline.PlaylistManager" + ".extra.PLAYLIST_ID";
	/**
	 * Name of the preferences file and the key under which the status enum's name is stored.
	 */
	private static final String PREFS_NAME = "com.brivimex.bacaanassudaismp3offline.Audioplayer_1583480540_2983e7fb74.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// Members
	// The current playlist:
	private static Playlist currentPlaylist = null;

	// Worker members; these need to be saved in case we need to cancel our
	// (possibly long-running) loading or expanding work.
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so a cancel request can reach the load or build that is running.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to super is the name of the worker thread.
	 */
	public Audioplayer_1583480540_2983e7fb74_PlaylistManager() {
		super("Audioplayer_1583480540_2983e7fb74_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent for this service with a max age of 0, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audioplayer_1583480540_2983e7fb74_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Static, so the playlist is shared across every instance of the service in the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null for a cancelled or failed load, a stale file, a missing file or an IOException,
	 * and sets the matching status. Example: with a max age of 86,400,000 and a timestamp
	 * 90,000,000 ms before now, the age exceeds the limit, so the status is STALE and the result
	 * is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// On cancellation or FAILED state no status is set here. The status stays LOADING
				// until onHandleIntent checks for cancellation.
				if (!playlistFile.isCancelled() &&
						playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)
				{
					// we loaded the playlist successfully; create the
					// result object.
					long ageInMilliSecs = now - playlistFile.timestamp;
					// A timestamp later than now gives a negative age, which also counts as stale.
					if (maxAgeInMilliSecs > 0 &&
							(ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(result);

					}
				}
			} catch (FileNotFoundException e) {
				// This clause sits before the IOException clause because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// Stores the status with a synchronous commit, so it is in preferences when setStatus
		// returns.
		writeStatus(PREFS_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * EXPANDING counts as loading here, and as busy in isBusy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return PlaylistStatus.LOADING == result || PlaylistStatus.EXPANDING == result;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return PlaylistStatus.SAVING == result || PlaylistStatus.EXPANDING == result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the file is left alone and is not marked as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.FileState.STARTED ||
					playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.STARTED ||
					playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)
			{
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(playlistLoadedBroadcast);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is stored before the broadcast, so a receiver that calls
			// getCurrentPlaylist gets this playlist.
			setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(playlistExpandedBroadcast);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(playlistSavedBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(errorBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name tells receivers which failure or cancellation occurred. The filename and
		// playlist id are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(playlistNotLoadedBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Construct and send "not loaded" intent
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}


	/**
	 * A null playlist, an empty or null name, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast that carries fileName.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;

		if (playlist != null &&
				fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void writeStatus(String field, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(field, value.name());
				editor.commit();
			}
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the extras are checked, so even an invalid request
				// passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {

					// load the playlist from a file
					Playlist result = loadPlaylist(filename, maxAgeInMilliSecs);

					// See if we've been cancelled
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						// Cancellation is checked before the result, so a cancelled request
						// reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						// broadcast playlist loaded
						broadcastPlaylistLoaded(result, filename);
					} else {
						// A null result without cancellation means the file was not found, was
						// stale, or failed to load. The status sent shows which.
						broadcastPlaylistNotLoaded(filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The empty-string check does not cover a null filename. A null filename with
					// the flag set reaches savePlaylist, which reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources playlistResources = getResources();
						if (playlistResources != null) {
							// The builder gets the current playlist's id and name, then its
							// description, image, author and category. The tracks come from the
							// four resource arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								String[] files = playlistResources.getStringArray(filesResId);
								String[] titles = playlistResources.getStringArray(titlesResId);
								String[] descriptions = playlistResources.getStringArray(descriptionsResId);
								String[] trackTypes = playlistResources.getStringArray(trackTypesResId);
								playlistBuilder.description = playlist.description;
								playlistBuilder.imageName = playlist.imageName;
								playlistBuilder.author = playlist.author;
								playlistBuilder.category = playlist.category;
								expandedPlaylist = playlistBuilder
										.setTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// See if we've been cancelled
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// Reached when onStartCommand or onDestroy cancelled the builder during
						// build.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then the expanded playlist replaces
							// currentPlaylist through the broadcast. The optional save then sets
							// SAVING and then SAVED or ERROR_SAVING after EXPANDED.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// broadcast playlist expanded
							broadcastPlaylistExpanded(expandedPlaylist);

							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else  {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. savePlaylist sets SAVING again only when
				// its arguments are usable.
				setStatus(PlaylistStatus.SAVING);
				Playlist expandedPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expandedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here - cancelling is handled in
				// onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so it can mark the running load or
			// build while the worker is still busy. The intent is still passed to super and
			// queued, and onHandleIntent then ignores it.
			if (Audioplayer_1583480540_2983e7fb74_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the file and builder
				// again if they are still running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the prefix shared by every broadcast and action name.
	 */
	public static String getPackagePrefix() {
		return broadcastPackagePrefix;
	}
}
