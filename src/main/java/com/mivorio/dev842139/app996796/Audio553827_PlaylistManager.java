/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, chosen by the
 * intent's action, and reports each outcome as a local broadcast. Every step records a status both
 * in a field and in shared preferences, so other components can query progress through the static
 * readers without binding to the service. Loading reads a file through Playlist.PlaylistFile,
 * checks its age and hands the result to AudioService. Expanding builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save it afterwards. The
 * static currentPlaylist carries state between actions, so expand and save act on whatever the
 * last successful load or expand stored.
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

public class Audio553827_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError also sends it as the failure reason.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives any one service instance; set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each load or save; volatile so a cancel handled in onStartCommand reaches the
	 * helper currently in use.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class clears it, so once a cancel arrives, every later load or expand
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app996796.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Actions and broadcasts use the prefix from getActionPrefix, which differs from the extras
	 * prefix; being a static method, it is usable in these static initializers.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Name of the preferences file holding the status, shared by setStatus and the static readers.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app996796.Audio553827.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	
	public Audio553827_PlaylistManager() 
	{
		super("Audio553827_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.";
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist; without this extra, onHandleIntent
	 * would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio553827_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, read error, stale, missing or unreadable file. If the read reports
	 * cancel without throwing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playList = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) 
		{
			try
			{
				// Taken before open, so time spent opening the file does not add to its age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false)
				{
					// A positive max age rejects files older than it or dated in the future
					long age = now - loader.timestamp;
					// Example: with a max age of 86400000 and a file stamped two hours ago, the
					// age is 7200000 and the file is read; a stamp one minute ahead gives a
					// negative age and STALE.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
					{
						// The read playlist goes to AudioService here, before onHandleIntent
						// stores it as currentPlaylist and broadcasts it.
						playList = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playList);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playList;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, falls straight to ERROR_SAVING plus an error
	 * broadcast. Success returns early after SAVED and the saved broadcast, while an IOException
	 * falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, but onDestroy leaves it unflagged while status is
			// SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
		        } 
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		        }
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the persisted copy together, so the static readers and broadcastError
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
    	final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null)
    	{
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
	    	}
    	}
	}
	
	/**
	 * The reason sent is the current status field, so callers set the status first; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
    	final Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
		    intent.putExtra(EXTRA_FILENAME, filename);
		}
	    if (playlistId != null)
	    {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
    /**
     * These readers use the persisted status, so they work from any context and report the last
     * value written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
    
    static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name matching no constant would
	 * make valueOf throw.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(PREF_STATUS))
    	{
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Must be set before any onHandleIntent call, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() 
    {
		// While status is SAVING, an active writer is not flagged as cancelled; otherwise a read
		// or write in progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
		{
			loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();	    
		    if (ACTION_LOAD.equals(action))
		    {
		    	setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    	Playlist playlist = null;
		    	// A null or empty filename gives ERROR_LOADING and an error broadcast without
		    	// touching the file.
		    	if (filename != null && !"".equals(filename))
			    {
			    	playlist = loadPlaylist(filename, maxAgeMillisecs);
			    }
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	    		// Cancellation is checked after the load from three sources: the flag, the
	    		// loader's mode, or an expander left over from an earlier expand by this instance.
	    		// A cancelled load reports CANCELLED_LOADING even if a playlist was read, and
	    		// currentPlaylist stays unchanged.
	    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		}
	    		else
	    		{
	    			if (playlist != null)
	    			{
		    			if (playlist != null) {
	    			    	final Intent broadcastIntent = new Intent();
		    			    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			    // Only a successful load replaces currentPlaylist, so failures keep
		    			    // the previous one for later expand and save actions.
		    			    currentPlaylist = playlist;
		    			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			    broadcastManager.sendBroadcast(broadcastIntent);
		    			}
	    			}
	    			else
	    			{
    			    	final Intent broadcastIntent = new Intent();
	    			    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			    // Receivers get the reason as the status: STALE, NOT_FOUND or ERROR_LOADING.
	    			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			    broadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    		}
		    }
		    else if (ACTION_EXPAND.equals(action))
		    {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Copied to a local so the whole expansion works on one playlist even if the
		    	// static field changes meanwhile.
		    	final Playlist unexpandedPlaylist = currentPlaylist;
		    	String playlistId = null;
		    	Playlist expandedPlaylist = null;
		    	if (unexpandedPlaylist != null)
		    	{
		    		playlistId = unexpandedPlaylist.id;
			    	// Missing extras default to 0; each id must name a string-array resource for
			    	// getStringArray below.
			    	final int filesResId =  intent.getIntExtra(Audio553827_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId =  intent.getIntExtra(Audio553827_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId =  intent.getIntExtra(Audio553827_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId =  intent.getIntExtra(Audio553827_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(Audio553827_PlaylistManager.EXTRA_FILENAME);
			    	boolean saveAfterExpanding = false;
			    	// An empty filename forces saving off; a null filename passes this test, and
			    	// savePlaylist then rejects it with ERROR_SAVING.
			    	if (!"".equals(filename))
			    	{
			    		saveAfterExpanding = intent.getBooleanExtra(Audio553827_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			    	}
			    	// A cancel that arrived before building starts stops the expansion here,
			    	// before any resources are read.
			    	if (cancelled)
			    	{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, unexpandedPlaylist.id); return;
			    	}
			    	else if (unexpandedPlaylist != null)
			    	{
			        	final Resources resources = getResources();
			        	if (resources != null)
			        	{
			    			// Stored in the field so a cancel intent can reach it while addTracks
			    			// and build run; the album metadata is then copied from the original
			    			// playlist.
			    			expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
			        		if (expander != null)
			        		{
			        			final String[] files = resources.getStringArray(filesResId);
			        			final String[] titles = resources.getStringArray(titlesResId);
			        			final String[] descriptions = resources.getStringArray(descriptionsResId);
			        			final String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			expander.artist = unexpandedPlaylist.artist;
			        			expander.genre = unexpandedPlaylist.genre;
			        			expander.album = unexpandedPlaylist.album;
			        			expander.artwork = unexpandedPlaylist.artwork;
			        			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
			    	}
		    		// A cancel during building reports CANCELLED_EXPANDING even if a playlist was
		    		// built, and that playlist is not stored.
		    		if (expander != null && expander.isCancelled())
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
		    		else
		    		{
		    			if (expandedPlaylist != null)
		    			{
		    				setStatus(PlaylistStatus.EXPANDED);
		    				// AudioService gets the expanded playlist.
		    				// currentPlaylist is replaced only after this call.
		    				AudioService.onPlaylistExpanded(expandedPlaylist);
		    				if (expandedPlaylist != null) {
		    			    	final Intent broadcastIntent = new Intent();
			    			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			    currentPlaylist = expandedPlaylist;
			    			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    			    broadcastManager.sendBroadcast(broadcastIntent);
			    			}
			    	    	// Runs after the expanded broadcast; savePlaylist then moves the
			    	    	// status on to SAVED or ERROR_SAVING.
			    	    	if (saveAfterExpanding)
			    	    	{
				    			savePlaylist(expandedPlaylist, filename);
				    		}
			    		}
			    		else
			    		{
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			broadcastError(null, playlistId);
			    		}
		    		}
		    	}
		    	else
		    	{
	    			// With no current playlist there is nothing to expand, so the error carries a
	    			// null playlist id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
		    	}
		    }
		    else if (ACTION_SAVE.equals(action))
		    {
		    	setStatus(PlaylistStatus.SAVING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
		    	// ERROR_SAVING.
		    	savePlaylist(currentPlaylist, filename);
		    }
	    }
	}
	
	@Override
    public int onStartCommand(Intent intent, int flag, int startId) 
    {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// works through the queue one intent at a time, so a cancel takes effect here without
		// waiting behind the running task. The cancel intent is still passed on and later reaches
		// onHandleIntent, which matches no branch for it.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) 
		{
			cancelled = true;
			if (loader != null)
			{
				loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
		}
		return super.onStartCommand(intent, flag, startId);
    }
}
