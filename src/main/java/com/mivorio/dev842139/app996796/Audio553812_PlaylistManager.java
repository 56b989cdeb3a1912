/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through in-process local broadcasts. A cancel intent is handled
 * in onStartCommand on the main thread: it sets flags on the in-flight PlaylistFile or
 * PlaylistExpander, and the worker reads those flags once the current step returns. Loading reads
 * a file and rejects it when too old; expanding builds a playlist from four string-array
 * resources; saving writes a playlist to a named file. The static currentPlaylist is the shared
 * result: the broadcast helpers set it, and the expand and save actions read it. Every status
 * change is also written to SharedPreferences, so static helpers can check progress without a
 * service instance.
 */
package com.mivorio.dev842139.app996796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553812_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each short-lived service instance. The broadcast helpers and
	 * setCurrentPlaylist write it; the expand and save actions read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError and broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the PlaylistFile of the latest load or save. The main thread cancels it by setting its
	 * mode to CANCELLED while the worker may still be inside open, read or save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared here. Once set, any later load or expand
	 * handled by this same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A static method, so the static final action and broadcast names below can call it while the
	 * class initializes.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio553812_PlaylistManager.currentPlaylist = playlist;
	}
	
	public Audio553812_PlaylistManager() {
		super("Audio553812_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop loading if we're loading (but not if we're saving) and tidy up
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
			loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
		}
		// Only an expander that is still running or pending is cancelled. A finished one is left
		// alone so its isCancelled result stays as it was.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel handled
		// here reaches the loader or expander while onHandleIntent is still busy. If it waited in
		// the queue, it would run only after the work it was meant to stop.
		if ((intent != null) &&
        		Audio553812_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Stop loading if we're loading and tidy up
			if (loader != null) {
				loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation is checked before the result, so a playlist that was read in full is
			// still reported as cancelled if a cancel arrived meanwhile.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(fileName, playlist);
			} else {
				broadcastPlaylistNotLoaded(fileName);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Always use the current playlist
			final Playlist unexpandedPlaylist = Audio553812_PlaylistManager.currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = unexpandedPlaylist.id;
			// The four resource ids must all be supplied. Their arrays are passed together to
			// addTracks, and 0 is not a valid resource id for getStringArray.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name forces false. A missing (null) name still passes through, so
			// savePlaylist rejects it with ERROR_SAVING and an error broadcast after the expansion
			// succeeds.
			final boolean saveAfterExpanding = ("".equals(fileName))?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// Checked before any resources are read, so a cancel that arrived earlier skips the
			// build.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId); return;
			} else if (unexpandedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.artist = unexpandedPlaylist.artist;
						expander.artwork = unexpandedPlaylist.artwork;
						expander.album = unexpandedPlaylist.album;
						expander.genre = unexpandedPlaylist.genre;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// The expander's own cancel flag wins over a playlist that was already built, so a
			// late cancel discards the result.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service gets the expanded playlist; the broadcast below then makes it the
				// current playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				// Saving runs after the broadcast and moves the status from EXPANDED to SAVING and
				// then SAVED (or ERROR_SAVING).
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared current playlist. If none has been loaded or expanded yet,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing here - we do it in onStartCommand()
		}
		
	}
	
	/**
	 * The SAVING status set before writing stops onDestroy from cancelling the loader, so a save
	 * that is under way is allowed to finish. Success sends a saved broadcast; each failure path
	 * sends an error broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean error = false;
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			try {
				if (loader == null) {
					return;
				}
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				error = true;
			}
		}
		if (error) {
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Returns a playlist only on the FRESH path. A cancelled or failed open, a stale file, a
	 * missing file and an IOException all return null with the status recording which case
	 * occurred.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		try {
			if (loader == null) {
				return playlist;
			}
			// Time is taken before the open. Example: maxAgeMillis 86,400,000 and a timestamp
			// 90,000,000 ms before now gives a fileAge above the limit, so the status becomes
			// STALE and nothing is read.
			long now = System.currentTimeMillis();
			loader.open(this, fileName);
			// The main thread may have set the mode to CANCELLED during open. A cancelled open
			// leaves the status at LOADING, and onHandleIntent then replaces it with
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				// nothing to read
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				final long fileAge = now - loader.timestamp;
				// A negative age, from a timestamp later than now, also counts as stale. A
				// maxAgeMillis of 0 or less skips the age test completely.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;

	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns. The status is stored by its enum name.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every status change goes through here, keeping the field and the stored preference in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
		
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
		
	/**
	 * The status extra comes from the field, so callers set the error status first, and each one
	 * here does. The file name and playlist id are added only when present.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike broadcastError, the file name extra is always added, even when null.
	 */
	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stored status lives in this preferences file, so it stays readable after the service
	 * instance is destroyed.
	 */
	static private final String PREFS_NAME = "com.mivorio.dev842139.app996796.Audio553812.PlaylistManager";
	static private final String PREF_STATUS = "STATUS";

	static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	static private final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	static private final String EXTRA_FILENAME = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.FILENAME";
	static private final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_STATUS = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.STATUS";
	static private final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app996796." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These helpers read the stored status, not an instance field, so any ContextWrapper can use
	 * them without reaching the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise the stored name is mapped
	 * back to its enum constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Builds an explicit intent for this service. The caller starts it, and the result arrives
	 * later as a loaded, not-loaded or error broadcast.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553812_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0: no maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
