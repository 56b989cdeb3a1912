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

public class Audio553832_PlaylistManager extends IntentService {
	// Constants ...
	private static final String PACKAGE_NAME = "com.mivorio.dev842139.app996796";
	private static final String PREFS_NAME = "com.mivorio.dev842139.app996796.Audio553832.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	static final String ACTION_CANCEL = 	PACKAGE_NAME+".Audio553832"+".PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = 		PACKAGE_NAME+".Audio553832"+".PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = 	PACKAGE_NAME+".Audio553832"+".PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = 		PACKAGE_NAME+".Audio553832"+".PlaylistManager.action.SAVE";

	static final String EXTRA_FILENAME = PACKAGE_NAME+".PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = PACKAGE_NAME+".PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME+".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME+".PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_ERROR = 			PACKAGE_NAME+".Audio553832"+".PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME+".Audio553832"+".PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME+".Audio553832"+".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =  PACKAGE_NAME+".Audio553832"+".PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME+".Audio553832"+".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Variables ...
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is volatile because onStartCommand writes it on the main thread while onHandleIntent
	 * reads it on the worker thread. The same holds for loader and expander.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is static, so the playlist stays available to the static getters after the service
	 * instance is destroyed, for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/** Builds a load intent for this service.
	 * @param filename the name of the file from which Playlist should be loaded */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio553832_PlaylistManager.ACTION_LOAD,
				null, context, com.mivorio.dev842139.app996796.Audio553832_PlaylistManager.class);
		intent.putExtra(Audio553832_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads Playlist from a file.
	 *  @param filename the name of the file
	 * @param maxAgeMillisecs the maximum age of the file in milliseconds (more than this is considered stale)
	 * @return a Playlist object */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long ageMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					ageMillisecs = ageMillisecs-loader.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off; createLoadIntent
					// passes 0L for this reason. For example, with 86400000 (one day) a file
					// modified two days ago has an age of 172800000 and is STALE. A file dated in
					// the future has a negative age and is also STALE.
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE); // too old or future date
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); //notify service and clients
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
		return playlist;
	}

	public Audio553832_PlaylistManager() {
		super("Audio553832_PlaylistManager");
	}

	/**
	 * This is the prefix shared by the action and broadcast names, not by the EXTRA_ names.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME+".Audio553832.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio553832_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** Saves Playlist to the given file.
	 * @param playlist the Playlist to save
	 * @param filename the name of the file in which to store the Playlist */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename still sends an error broadcast. It carries no EXTRA_FILENAME
		// when the name is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}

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

	/**
	 * Sets the current status of the PlaylistManager to the given status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Remembers the given status in Preferences for persistence.
	 * 
	 * @param key    the name of the property being stored
	 * @param value    the value of the property being stored
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}
		prefsEditor.putString(key, value.name());
		// commit writes synchronously, so the new status is stored before the broadcast that
		// follows. A receiver that calls isLoadingOrExpanding or isSavingOrExpanding then sees
		// the status that matches the broadcast.
		prefsEditor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so setStatus must run before every broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Indicates whether the PlaylistManager is expanding a Playlist. 
	 * @param context the Context within which to obtain the shared preferences 
	 * @return true if the PlaylistManager is currently expanding a Playlist; false otherwise */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Gets the currently loaded Playlist.
	 * @return a Playlist object */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Indicates whether the PlaylistManager is loading a Playlist. 
	 * @param context the Context within which to obtain the shared preferences 
	 * @return true if the PlaylistManager is currently loading a Playlist; false otherwise */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || 
			   (status == PlaylistStatus.EXPANDING);
	}

	/** Indicates whether the PlaylistManager is saving a Playlist. 
	 * @param context the Context within which to obtain the shared preferences 
	 * @return true if the PlaylistManager is currently saving a Playlist; false otherwise */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expansion can end in a save, so EXPANDING counts as saving too.
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING); //expansion may include saving
	}

	/**
	 * The status lives in SharedPreferences so that static callers can read it without a service
	 * instance. If the stored string names no PlaylistStatus constant, valueOf throws
	 * IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a write in progress is not cut short. A
		// load or an expansion is cancelled instead.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}			
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Invoked by Android OS when a new task is dispatched for processing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000); //default is 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the null result, because a cancelled load also
				// returns null.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent intentFailed = new Intent();
					intentFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentFailed.addCategory(Intent.CATEGORY_DEFAULT);
					intentFailed.putExtra(EXTRA_STATUS, status.name());
					intentFailed.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentFailed);
					return;
				} else {
					if (playlist != null) {
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so a receiver that
						// calls getCurrentPlaylist gets this playlist.
						setCurrentPlaylist(playlist);
						intentLoaded.putExtra(Audio553832_PlaylistManager.EXTRA_FILENAME, filename);
						intentLoaded.putExtra(Audio553832_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);				
						broadcastManager.sendBroadcast(intentLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the save flag is set, savePlaylist then
				// rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); return;
				} else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// copy the playlist's own properties before adding the tracks
							expander.artist = unexpandedPlaylist.artist;
							expander.artwork = unexpandedPlaylist.artwork;
							expander.album = unexpandedPlaylist.album;
							expander.genre = unexpandedPlaylist.genre;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, 
									trackTypes).build();
						}
					}
				} 
				// A cancel that arrives during addTracks or build takes precedence over whatever
				// build returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);//notify service and clients
						if (expandedPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);					
							// As with loading, the expanded playlist replaces the loaded one
							// before receivers are told.
							setCurrentPlaylist(expandedPlaylist);
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);				
							broadcastManager.sendBroadcast(intentExpanded);
						}
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; 

				if (loader != null) {
					loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}

}
