/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to clients by local broadcast. Every step records a PlaylistStatus in
 * the instance field and in private shared preferences, so other components can ask about progress
 * through the static isXxx helpers. The static currentPlaylist is the hand-off point: a load or
 * expand stores its result there, and later EXPAND and SAVE requests read from it. Cancel requests
 * are caught in onStartCommand on the main thread, which sets flags and modes on the loader and
 * expander that the worker checks after each step.
 */
package com.mivorio.dev842139.app996796;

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
 * Manages loading, expanding and saving the current playlist and notifies
 * clients by local broadcast. All operations are performed in a background
 * thread, allowing calling Activities to remain responsive to the user.
 */
public class Audio553824_PlaylistManager extends IntentService {

    /**
     * Serves as the base for both the broadcast actions and this service's own actions, and
     * getActionPrefix() exposes it to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app996796.Audio553824.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app996796.PlaylistManager.extra.";

    // Local broadcast notifications
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // This service's operations
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Action parameters
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Preference keys
    private static final String PREFS_NAME = "com.mivorio.dev842139.app996796.Audio553824.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Set in onCreate; every broadcast helper depends on it, so those helpers only work after
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; it holds a reader during a load and a writer during a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Read by broadcastError and broadcastPlaylistNotLoaded to fill EXTRA_STATUS, so setStatus
     * must be called before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand assigns this field, and only to true, so once set it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so it outlives individual service instances and is shared with the rest of the
	 * package through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    public Audio553824_PlaylistManager() {
        super("Audio553824_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's Context is not usable inside the constructor.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// During a save the loader holds the writer, so its mode is left alone while status is
		// SAVING.
		if (status != PlaylistStatus.SAVING) {
			// The worker may still be blocked inside open or read; switching the mode to CANCELLED
			// asks that operation to stop.
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				// Attempt to cancel loading
				loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
		}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Used to handle asynchronous (background) operations.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		String filename;
		long maxAgeMillis;
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is one day: 24*60*60*1000 = 86,400,000 ms.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The expander is checked as well because a cancel request marks every
                    // operation in progress, not only the loader.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Handle cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result that was not cancelled means loadPlaylist already set NOT_FOUND,
                // STALE or ERROR_LOADING, and receivers read that value from EXTRA_STATUS.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot so that a concurrent setCurrentPlaylist cannot swap the
				// source playlist in the middle of expanding.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
				boolean saveAfterExpanding = false;
                // Each resource id is 0 when its extra is missing.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; if saving is then requested, savePlaylist
				// rejects the null name and reports ERROR_SAVING.
				if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    // Handle cancellation
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id); return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before addTracks runs, so that onStartCommand or
                        // onDestroy can cancel it while it is working.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copied before addTracks() so that the expanded playlist keeps the
                            // source's artist, artwork, album and genre.
                            expander.artist = unexpandedPlaylist.artist;
                            expander.artwork = unexpandedPlaylist.artwork;
                            expander.album = unexpandedPlaylist.album;
                            expander.genre = unexpandedPlaylist.genre;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
				// A cancel that arrives while addTracks() runs takes priority over its result.
				if (expander != null && expander.isCancelled()) {
                    // Handle cancellation
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before any client
						// receives the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The expanded playlist is saved under the same filename that came
                            // with the EXPAND request.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds at that moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Opens the file to read its timestamp and reads the playlist only when the file is fresh
	 * enough. For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms in the past,
	 * ageMillis exceeds the limit, so the status becomes STALE and null is returned. A timestamp
	 * in the future gives a negative age, which is also treated as STALE unless maxAgeMillis is 0
	 * or less, since that value accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistFile();
            if (loader != null) {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// After a cancel, the status is left unchanged and null is returned;
				// onHandleIntent detects the cancel and sets CANCELLED_LOADING itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis <=0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
        } catch (FileNotFoundException ex) {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Static getters
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other package code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * This replaces the loader with a writer, so a cancel during the write changes the
	 * writer's mode.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // Any rejected argument ends the save without creating a writer.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null)
		{
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }

    /**
     * Updates the in-memory field, which the broadcasts use, and also the preference, which
     * readStatus uses from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell which phase failed or was cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
	        intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast this locally
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so a receiver that calls
            // getCurrentPlaylist sees the newly loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast this locally
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Likewise updated before broadcasting, so receivers and later SAVE requests see the
            // expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast this locally
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast this locally
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast this locally
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made right after this one
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored preference rather than the field, so callers do not need a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus value = readStatus(contextWrapper);
        return (value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus value = readStatus(contextWrapper);
        return (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Enum valueOf throws if the stored name
     * matches no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(name);
        }
        return value;
    }

	// Create an intent for sending to this service
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the freshness check in loadPlaylist, which accepts any age
		// when maxAgeMillis is 0 or less.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Flags are set here rather than in onHandleIntent, where the cancel would wait behind
			// the running intent.
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach the worker while it is still busy.
				cancelled = true;
				if (loader != null) {
					// Attempt to cancel loading

					loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
				}
				if (expander != null) {
					// Attempt to cancel expanding
					expander.cancel();
				}
			}
		}
		// The cancel intent is still queued by super; when onHandleIntent later reaches it, it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
