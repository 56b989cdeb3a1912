/*
 * Loads a playlist from a file, saves the current playlist to a file, or builds an expanded
 * playlist from string-array resources, on the IntentService worker thread, and reports each
 * outcome as an in-process local broadcast. onHandleIntent runs LOAD, SAVE and EXPAND jobs one at
 * a time. onStartCommand handles CANCEL on the calling thread, so it can flag the loader or
 * expander of the job already running. Every status change goes through setStatus, which also
 * writes it to shared preferences for the static status queries. The static current playlist is
 * replaced when a loaded or expanded broadcast is sent, and SAVE and EXPAND work from it.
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

/**
 * An IntentService for loading/saving a playlist in the background.
 *
 * When a playlist is loaded or saved, a broadcast is sent with details of the playlist file and/or ID.
 *
 * If there is already a loading/saving action in progress, a new LOAD or SAVE action will wait
 * until the current action has finished.
 *
 */
public class Audio553826_PlaylistManager extends IntentService {
   /**
    * Every action and broadcast name starts with the prefix returned by getActionPrefix(); the
    * extras use a different prefix.
    */
   private static final String ACTION_LOAD = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.action.CANCEL";

   // 1000msecs * 60secs * 60mins * 24hrs = 24 hours
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

   private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app996796.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.mivorio.dev842139.app996796.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app996796.PlaylistManager.extra.PLAYLIST_ID";

   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Persistent data
	private static Playlist currentPlaylist;
	/**
	 * Every change goes through setStatus, which also writes it to shared preferences so the
	 * static isLoadingOrExpanding/isSavingOrExpanding/isExpanding can read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Transient data
	private volatile boolean cancelled;
	/**
	 * Holds the most recent PlaylistFile, whether it reads or writes; volatile so a CANCEL on the
	 * main thread sees the one the worker thread just assigned.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set only by EXPAND; volatile for the same cross-thread cancel as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * Resource IDs of the four string arrays read by EXPAND; a missing extra reads as 0, and
    * Resources.getStringArray throws NotFoundException for an ID that does not exist.
    */
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app996796.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app996796.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app996796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app996796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String ACTION_EXPAND = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.action.EXPAND";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app996796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * The name is given to IntentService for its worker thread.
    */
   public Audio553826_PlaylistManager() {
      super("Audio553826_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set here, before any intent is handled, because every broadcast method sends
      // through it.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left running here; only a file load/save begun under another status
      // and a pending or running expander are cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
         loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
      }
      // A pending expander is cancelled too, so it does not start after the service is gone.
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand can be called with a null intent; it is then passed on unchanged.
      if (intent != null) {
         final String action = intent.getAction();
         // The cancelled flag is only ever set in this class, never cleared, so it stays true for
         // the rest of this service instance.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            // Pass the cancellation on to the PlaylistFile and PlaylistExpander
            if (loader != null) {
               loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
         }
      }

      // The CANCEL intent is still queued here; when it reaches onHandleIntent no branch matches
      // it and nothing happens.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 hours; createLoadIntent sends 0, which turns the
            // age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty file name skips the load and is reported as ERROR_LOADING.
            if (fileName != null && !"".equals(fileName)) {
               // loadPlaylist sets the status itself, so the not-loaded broadcast below carries
               // STALE, NOT_FOUND or ERROR_LOADING.
               final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

               // A cancelled load is reported as an error; otherwise report whether the playlist could be loaded
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                     }
                  } else {
                     broadcastPlaylistNotLoaded(fileName);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // SAVE takes no playlist from the intent; it writes the static current playlist, and a
            // null one ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Taken once, so a later setCurrentPlaylist cannot change the playlist being expanded.
            final Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist != null) {
               // Kept so every error broadcast from this branch can name the playlist.
               final String playlistId = unexpandedPlaylist.id;
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes the empty check, so with the flag true the save still
               // runs and savePlaylist reports ERROR_SAVING; an empty name turns the save off.
               final boolean saveAfterExpanding = (!"".equals(fileName))
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               final Playlist expandedPlaylist;
               // A cancel received before the expander is built ends the job here, with no result
               // broadcast.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  expandedPlaylist = null; return;
               } else if (unexpandedPlaylist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                     // Stored in the field before addTracks() runs, so a CANCEL can reach it while
                     // tracks are added.
                     expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The unexpanded playlist's own properties are copied before the
                        // resource arrays are given to addTracks().
                        expander.artist = unexpandedPlaylist.artist;
                        expander.artwork = unexpandedPlaylist.artwork;
                        expander.album = unexpandedPlaylist.album;
                        expander.genre = unexpandedPlaylist.genre;

                        // The four arrays are passed in the order files, titles, descriptions,
                        // track types; build() yields the expanded playlist.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               // An expander cancelled while addTracks() ran was interrupted, so this is
               // reported as a cancel rather than a result.
               if ((expander != null) && (expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is given the expanded playlist, which becomes current
                     // inside broadcastPlaylistExpanded.
                     AudioService.onPlaylistExpanded(expandedPlaylist);

                     if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                     }

                     // Runs after the expanded broadcast, so receivers hear of the expanded
                     // playlist before the saved one.
                     if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            } else {
               // No current playlist, so the error broadcast carries neither file name nor
               // playlist ID.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
      }
   }

   // Load Request

	/**
	 * Creates an Intent to load a Playlist from the specified file, regardless of the file's age.
	 */
   static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio553826_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 makes loadPlaylist skip the age test, so any file that opens is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Opens the file, then reads it only if it is fresh enough, setting FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING on the way; returns null for every case except FRESH.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
      long now;

      // Kept in the field so onStartCommand and onDestroy can mark it cancelled while open() or
      // read() runs.
      loader = new Playlist.PlaylistFile();
      if (loader != null) {
         try {
            // Taken before open(), so time spent opening does not count toward the file's age.
            now = System.currentTimeMillis();
            loader.open(this, fileName);

            // A cancelled open returns null with the status left at LOADING; onHandleIntent then
            // reports it as cancelled.
            if (loader.isCancelled() || loader.hasFailed()) {
               if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            long age = now - loader.timestamp;
            // With the default limit of 86,400,000 ms, a file stamped an hour ago gives age
            // 3,600,000 and is read; a timestamp in the future gives a negative age and is STALE
            // unless the limit is 0 or less.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
               final Playlist playlist = loader.read(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist before it becomes current, which happens only when
               // the loaded broadcast is sent.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
            // Too old: nothing is read and the caller reports not-loaded with status STALE.
            setStatus(PlaylistStatus.STALE);
         } catch (FileNotFoundException ex) {
            // Caught before IOException because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return null;
   }

	/**
	 * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist() gets
	 * the new one.
	 */
	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastLoaded = new Intent();
			broadcastLoaded.setAction(Audio553826_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastLoaded.putExtra(EXTRA_FILENAME, fileName);
			broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastLoaded);
		}
	}

	private void broadcastPlaylistNotLoaded(final String fileName) {
		final Intent broadcastLoaded = new Intent();
		broadcastLoaded.setAction(Audio553826_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets a receiver tell a stale file from a missing or unreadable one.
		broadcastLoaded.putExtra(EXTRA_STATUS, status.name());
		broadcastLoaded.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastLoaded);
	}

	// Save Request

	private void savePlaylist(final Playlist playlist, final String fileName) {
      // Needs a playlist and a non-empty file name; otherwise it falls through to ERROR_SAVING
      // without touching the file.
      if (playlist != null && fileName != null && !"".equals(fileName)) {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field with a writer for this playlist, so a cancel aimed at the
         // loader now targets this save.
         loader = new Playlist.PlaylistFile(playlist);

         if (loader == null) {
            return;
         }

         try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      // Reached for bad input or a failed write; the saved path returns before this line.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

	/**
	 * The field serves this instance; the preference copy serves the static queries, which have no
	 * instance.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(PREF_STATUS, playlistStatus);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously, so the new status is stored before setStatus
				// returns and readStatus elsewhere sees it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent broadcastSaved = new Intent();
		broadcastSaved.setAction(Audio553826_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastSaved.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastSaved);
	}

	/**
	 * Status is always sent; file name and playlist ID only when known, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastError = new Intent();
		broadcastError.setAction(Audio553826_PlaylistManager.BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastError.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastError);
	}

	/**
	 * Reads the stored status, which keeps its last value after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS)) {
      	final String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusStr);
      }
		return status;
	}

   /**
    * Like the loaded broadcast, sets the current playlist first so receivers see the expanded one.
    */
   private void broadcastPlaylistExpanded(final Playlist playlist) {
      if (playlist != null) {
         final Intent broadcastExpanded = new Intent();
         broadcastExpanded.setAction(Audio553826_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
         broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
         setCurrentPlaylist(playlist);
         broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(broadcastExpanded);
      }
   }

   /**
    * One preference file holds just the STATUS key, written by saveStatus and read by readStatus.
    */
   private static final String PREFS_NAME = "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";

   /**
    * Lets callers match actions and broadcasts by prefix without seeing the private name
    * constants.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.";
   }
}
