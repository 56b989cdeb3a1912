/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status stored in shared preferences. A load reads a file through
 * Playlist.PlaylistFile, checks its age, and stores the result in the static currentPlaylist. An
 * expand rebuilds currentPlaylist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it. A save writes currentPlaylist to a file. A
 * cancel intent is caught in onStartCommand on the main thread, which sets flags and cancels the
 * live loader or expander. Other components ask about progress through static helpers that read
 * the stored status, not the instance field.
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

public class Audio553810_PlaylistManager extends IntentService {
	/**
	 * Besides the request actions, this prefix also starts every broadcast action, and
	 * getActionPrefix exposes it to receivers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.";
	// extras use a prefix without the "Audio553810." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app996796.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev842139.app996796.Audio553810.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // One day
	/**
	 * Written on the worker thread, read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread; the worker checks it after a load and before an
     * expand starts.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives one service instance and is shared by later load, expand
	 * and save intents in the same process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio553810_PlaylistManager() {
		super("Audio553810_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553810_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;		
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. Status then tells which:
	 * LOADING for cancel, otherwise STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The start time is taken before opening, so time spent in open does not count
				// toward the file's age.
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {				
					// Example: start 10000, timestamp 4000 gives age 6000, accepted under the
					// one-day default. A timestamp later than start gives a negative age, which
					// counts as stale unless maxAgeMillis is 0 or less.
					long age = start - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
	 * method returns early so the error broadcast is not sent. An IOException falls through to the
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step, so the static query helpers see the same
	 * state as this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio553810_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio553810_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a status query made right
				// after a step returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio553810_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name, for example ERROR_SAVING
		// or CANCELLED_EXPANDING.
		intent.putExtra(Audio553810_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio553810_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio553810_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * Gives UNKNOWN when the key was never written. Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static private PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Both helpers read the stored status, so they answer from any Context without a bound service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Any other read or write in progress is marked
		// cancelled so the worker can stop.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isReading() || loader.isWriting()) {
				loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent, not when it is 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// if the load wasn't cancelled, send back success or failure
					// depending on whether the playlist was loaded
					if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Cancellation is checked before success, so a cancelled request reports
						// CANCELLED_LOADING even if a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent result = new Intent();
						result.setAction(Audio553810_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						result.putExtra(Audio553810_PlaylistManager.EXTRA_FILENAME, filename);
						result.putExtra(Audio553810_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					} else {
						// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader was cancelled without setting the flags checked above.
						Intent result = new Intent();
						result.setAction(Audio553810_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(Audio553810_PlaylistManager.EXTRA_STATUS, status.name());
						result.putExtra(Audio553810_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This keeps the current playlist before it is swapped out.
				final Playlist unexpandedPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// The ids default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an unknown id, so callers must supply all
					// four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio553810_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename forces the save off. A null filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id); return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The playlist's own properties are copied before the tracks
								// are added.
								expander.artist = unexpandedPlaylist.artist;
								expander.artwork = unexpandedPlaylist.artwork;
								expander.album = unexpandedPlaylist.album;
								expander.genre = unexpandedPlaylist.genre;
								// The four arrays go in as parallel lists, and build produces the
								// new playlist with the copied album-level properties.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();							
							}
						}
					}
					// A cancel that arrives during expansion wins over a built result, which is
					// then discarded.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// swapped and before listeners get the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent result = new Intent();
						result.setAction(Audio553810_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						result.putExtra(Audio553810_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(result);
						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel action not handled here, but in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach the loader or expander that the worker is using right now. The cancel intent is
		// still passed to super, and onHandleIntent then ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
