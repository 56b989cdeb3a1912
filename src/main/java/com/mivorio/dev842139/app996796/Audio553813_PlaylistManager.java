/*
 * Runs playlist work one intent at a time on the background worker thread that IntentService
 * provides: it loads a playlist file with an age check, expands the in-memory current playlist
 * with track arrays from string-array resources, and saves a playlist to a file. Callers send
 * ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents with extras, and results go back as local
 * broadcasts carrying a status name, filename or playlist id. The static currentPlaylist carries a
 * loaded playlist forward to later expand and save requests, so a load or setCurrentPlaylist call
 * must come first. Each status change is also written to private shared preferences, which the
 * static status helpers read without a service instance.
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

public class Audio553813_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.mivorio.dev842139.app996796.Audio553813.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app996796.Audio553813.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app996796.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.mivorio.dev842139.app996796.Audio553813.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it is shared by every instance of the service and outlives the instance that set
     * it for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * The four volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread, so changes must be visible across threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, which fills EXTRA_STATUS in error and not-loaded
     * broadcasts; setStatus keeps it in step with the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio553813_PlaylistManager() {
        super("Audio553813_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent runs intents in
            // order, so it would only see a cancel after the work that the cancel is meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
                if(expander != null) expander.cancel();
            }
        }

        // The cancel intent is still queued by super, but onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent to trigger the loading of a playlist in the background
     *
     * @param filename The filename for the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553813_PlaylistManager.class);
        intent.putExtra(Audio553813_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
        // when maxAgeMillis is greater than 0.
        intent.putExtra(Audio553813_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, a file older than one day (86400000 ms) counts as stale.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	// A missing or empty filename fails at once with ERROR_LOADING and no file access,
            	// and the error broadcast then carries no filename when it was null.
            	if(filename == null || "".equals(filename)) {
            	    setStatus(PlaylistStatus.ERROR_LOADING);
            	    broadcastError(filename, null);
            	    return;
            	}
            	
            	// loadPlaylist() may set the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked only after loadPlaylist returns, so a playlist that was
                // read may already have reached AudioService.onPlaylistLoaded before this reports
                // CANCELLED_LOADING.
                if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                	// Broadcast that the playlist has been loaded
        	        Intent broadcastIntent = new Intent();
        	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        
        	        // currentPlaylist is replaced only on a successful load, so a failed or stale
        	        // load keeps the previous playlist available for expand and save.
        	        currentPlaylist = playlist;
                	
        	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	        broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                	// Broadcast that the playlist wasn't loaded
        	        Intent broadcastIntent = new Intent();
        	        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        
        	        // Carries STALE, NOT_FOUND or ERROR_LOADING.
        	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	        broadcastManager.sendBroadcast(broadcastIntent);
                }
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static field, so the rest of this branch works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = unexpandedPlaylist.id;
                // If a resource-id extra is absent it stays 0, which is not a valid resource id,
                // so getStringArray would throw Resources.NotFoundException on the worker thread.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false; for example,
                // with no filename and the flag true, savePlaylist is still called and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) &&
            	        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id); return;
                } else {
                    final Resources res = getResources();
                    
                    if (res == null)
                    {
                        expandedPlaylist = null;
                    } else {
                        // The expander is stored in the field before its work starts, so a cancel
                        // from onStartCommand or onDestroy can reach it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Artist, artwork, album and genre are copied from the unexpanded
                            // playlist, so the expanded result keeps the same metadata and id.
                            expander.artist = unexpandedPlaylist.artist;
                            expander.artwork = unexpandedPlaylist.artwork;
                            expander.album = unexpandedPlaylist.album;
                            expander.genre = unexpandedPlaylist.genre;
                            
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The cancel check comes after build, so the expanded result is thrown away, and
                // currentPlaylist left unchanged, when the expander was cancelled.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {
                	// Broadcast that the playlist has been expanded
                	setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if(expandedPlaylist != null) {
            	        Intent broadcastIntent = new Intent();
            	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	        // currentPlaylist is replaced only after AudioService has been given the
            	        // expanded playlist.
            	        currentPlaylist = expandedPlaylist;
                    	
            	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            	        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // Saving happens after the expanded broadcast, so receivers learn of the
                    // expansion before the file write starts.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the time this intent is handled, which
                // may be an earlier loaded or expanded result; a null playlist or missing filename
                // gives ERROR_SAVING.
                savePlaylist(Audio553813_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast method uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

	    // Cancel any loading
	    
	    if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
	    }

        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
	    
		super.onDestroy();
	}

	/**
     * Persists a status value of the playlist manager under the given key.
     */
    private void saveStatus(final String key, PlaylistStatus value) {
        // Uses the same preferences file that readStatus reads, so the static helpers see the
        // value stored here.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        
        editor.putString(key, value.name());
        // commit writes synchronously, so the worker waits until the status is stored before it
        // goes on and sends the matching broadcast.
        editor.commit();
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any context without
     * a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.LOADING ||
    	         currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.SAVING ||
    	         currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Loads the playlist from the given file, unless it is older than maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Assigning the field before opening lets a cancel from the main thread set this loader's
        // mode while open or read is running.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            // The time is taken before open, so the time spent opening does not add to the file's
            // age.
            final long currentTime = System.currentTimeMillis();

            try {
                loader.open(this, filename);
                
                if(!loader.isCancelled()) {
                    if(loader.hasFailed()) {
                        result = null;
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                        // currentTime, fileAge is 90000000, which exceeds the limit, so the status
                        // becomes STALE and null is returned.
                        final long fileAge = currentTime - loader.timestamp;
                        
                        // The file is stale if it is too old or its timestamp
                        // lies in the future
                        if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            result = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist here, before onHandleIntent
                            // checks for cancellation or sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch(FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null for every outcome except FRESH, so the caller's not-loaded broadcast
        // carries STALE, NOT_FOUND or ERROR_LOADING, or a cancelled state that the caller checks
        // first.
        return result;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // With no stored status, UNKNOWN is returned; a stored value goes to valueOf, which
        // accepts only enum constant names, and setStatus stores exactly those.
        if(prefs == null || !prefs.contains("STATUS"))
            return PlaylistStatus.UNKNOWN;
        else
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Callers set the failure status before calling this, so the broadcast reports why it
        // failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        // Filename and playlist id are added only when non-null, so receivers must check that an
        // extra is present.
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a null playlist and a null or empty filename before any file access, reporting
        // ERROR_SAVING with the filename when there is one.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a file for this playlist, so a later cancel or onDestroy
        // check acts on the save instead of an earlier load.
        loader = new Playlist.PlaylistFile(playlist);

        if (loader != null)
        {
            try {
                loader.save(Audio553813_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the slower write to preferences, so a broadcast sent right
        // after this call already reads the new status.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
}
