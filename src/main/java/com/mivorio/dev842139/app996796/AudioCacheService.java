/*
 * Keeps one current AudioCacheMap of audio URIs to local paths and drives helper services that
 * load, save, download and update it, reacting to their local broadcasts through four inner
 * receivers registered in onCreate. download() shows a foreground notification, counts it in
 * activeDownloads and marks the URI pending; the receivers set item states, release that
 * bookkeeping on terminal results, and when the count reaches zero save if changed and leave the
 * foreground. loadingFileName and savingFileName drop repeat requests for a file in flight, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. Maps are registered by
 * filename in the static caches registry.
 */
package com.mivorio.dev842139.app996796;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app996796.CacheCallbacks.CacheUpdateListener;
import com.mivorio.dev842139.app996796.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
	/**
	 * Passed as the first constructor argument to each AudioCacheMap this service creates.
	 */
	static final int DEFAULT_CACHE_SIZE = 1024;
	
	/**
	 * Set in onCreate and used both to register the four receivers and to send each AudioCache
	 * broadcast.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * When non-null, statusListener forwards each item state change to it after broadcasting
	 * STATUS_CHANGE.
	 */
	private CacheUpdateListener listener;
	/**
	 * URIs whose download is under way. It is kept null rather than empty: every removal that
	 * empties it sets it back to null and addPendingDownload recreates it, so readers go through
	 * isPending or a null check.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of notifications shown by download() not yet matched by a terminal result. Each
	 * terminal handler decrements and clamps at zero, so surplus results cannot drive it negative:
	 * at 1, two results give 0 and then -1 clamped to 0, and each of them calls saveIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Filename whose map is held in cache; "" means no file chosen yet, which setCurrentFile takes
	 * as the signal to merge the default map into the first file it opens.
	 */
	private String currentFileName = "";
	/**
	 * File whose save is in flight, "" when idle. startSaver skips a request for the same name,
	 * and the saver receiver acts only on results whose filename matches, then clears it.
	 */
	private String savingFileName;
	/**
	 * When non-empty, the saver receiver loads this file once the running save ends; loadFile
	 * clears it when it starts that file itself.
	 */
	private String queuedFileName = "";
	/**
	 * File whose normal load is in flight. loadFile skips a second request for it, and the loader
	 * receiver clears it on LOADED for the current file, on CANCELLED or on ERROR.
	 * Merge-and-delete loads never set it.
	 */
	private String loadingFileName;
	/**
	 * Wall-clock millis compared by hasChangedSinceSave. lastSaveTime is stamped when the SAVED
	 * broadcast arrives, and lastChangeTime on each status change and after each applied load.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Static registry of maps by filename, shared by every instance of the service; created as a
	 * ConcurrentHashMap on the first registration.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Every call raises activeDownloads by one, so each must be matched by one terminal download
	 * result. Reusing one notification id means a later call replaces the notification shown by an
	 * earlier one.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Null or empty names are ignored. A null map removes the entry; otherwise any earlier map
	 * under the same name is replaced.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			if (caches != null) {
				cache = caches.get(filename);
			}
		}
		return cache;
	}
	
	/**
	 * Persists a "notfound_" + filename flag in the "AudioCacheService" preferences. apply()
	 * writes to disk asynchronously, but the in-memory preferences hold the value at once, so an
	 * immediate isNotFound already returns true.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * False for a null or empty name or when the flag was never written. mergeAndDelete uses it to
	 * avoid requesting a file already merged or found missing.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}
	
	/**
	 * The map is registered under the name before the saver starts, and savingFileName is set
	 * before the start so a repeated request for the same file is dropped. A request for a
	 * different file replaces savingFileName, after which results for the first file no longer
	 * match and the saver receiver ignores them.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFileName)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra("com.mivorio.dev842139.app996796.extra.FILENAME", filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}
	
	/**
	 * With no registered map, a fresh one is created and the file is loaded asynchronously; the
	 * data arrives later through the LOADED broadcast. Otherwise the registered map is reused with
	 * this service's listeners attached. Either way the old entries are merged in when merge is
	 * true.
	 */
	private void openCache(String filename, boolean merge) {
		AudioCacheMap existingCache = getCache(filename);
		if (existingCache == null) {
			// Keeps the outgoing map so its entries can be carried into the fresh one.
			AudioCacheMap oldCache = cache;
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
			cache.statusListener = statusListener;
			if (merge && oldCache != null) {
				cache.mergeFrom(oldCache);
			}
			registerCache(filename, cache);
			loadFile(filename);
		} else {
			// Reattaching the listeners makes deletions and state changes in the reused map reach
			// this service.
			existingCache.deleteListener = cacheListener;
			existingCache.statusListener = statusListener;
			// The identity check keeps a map from being merged into itself when the registered map
			// is already the current one.
			if (merge && cache != null && existingCache != cache) {
				existingCache.mergeFrom(cache);
			}
			cache = existingCache;
		}
		// Set last; the LOADED broadcast for this file is applied only while the file equals
		// currentFileName.
		currentFileName = filename;
	}
	
	/**
	 * Writes the current map under currentFileName only when a change is newer than the last
	 * completed save. With no current file, startSaver ignores the empty name.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, cache);
		}
	}
	
	/**
	 * Used before switching files, so the outgoing map is registered and saved under its own name
	 * while cache still refers to it.
	 */
	private void persistCurrent() {
		registerCache(currentFileName, cache);
		saveFile(currentFileName);
	}
	
	/**
	 * Always saves the current map, whatever filename is given, so SAVE_CACHE with an explicit
	 * name writes the current contents under that name.
	 */
	private void saveFile(String filename) {
		startSaver(filename, cache);
	}
	
	/**
	 * Starts the loader with a plain startService; the map arrives later through a LOADED
	 * broadcast. A repeat request for the file already loading is dropped, and starting the queued
	 * file clears the queue.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev842139.app996796.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}
	
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Relays map deletions. Success becomes a DELETED broadcast; failure becomes an ERROR
	 * broadcast carrying the unable_to_delete_file message formatted with the path.
	 */
	private final AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String audioUri, String hashedPath, boolean success) {
			if (success) {
				broadcastDeleted(audioUri, hashedPath);
			} else {
				broadcastErrorMessage(audioUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, hashedPath));
			}
		}
	};

	/**
	 * Field initializers run in source order, so cacheListener above is already set when this map
	 * is built. statusListener is declared later and is attached in onCreate instead.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
	
	/**
	 * Treats the saver's SAVED, CANCELLED and ERROR results alike, except that only SAVED stamps
	 * lastSaveTime and relays SAVED. Each result acts only when its filename matches
	 * savingFileName; it then clears that field and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev842139.app996796.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Stamped on completion. With a change at 1000 and this stamp at 1500,
					// hasChangedSinceSave returns false until the next change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev842139.app996796.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev842139.app996796.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
		
	}
	
	/**
	 * Applies loader results. A merge-and-delete load folds another file's map into the current
	 * one and discards that file. A normal load merges into, or replaces, the current map only if
	 * the loaded file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Set by mergeAndDelete; such loads were never recorded in loadingFileName.
					final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(currentFileName)) {
								// The loaded map is looked up in the static registry under its own
								// filename. If none is registered, nothing happens and no LOADED
								// is relayed.
								final AudioCacheMap loadedCache = getCache(filename);
								if (loadedCache != null) {
									if (loadedCache != null) {
										loadedCache.deleteListener = cacheListener;
										loadedCache.statusListener = statusListener;
										// The current entries are merged into the loaded map,
										// which then becomes the current map. It is re-registered
										// under currentFileName, not the loaded name, so the
										// current file owns the combined entries.
										if (loadedCache != cache && cache != null) {
											loadedCache.mergeFrom(cache);
										}
										cache = loadedCache;
										registerCache(currentFileName, cache);
									}
									// the merged cache file is no longer needed
									final File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if (file.exists()) {
										new FileDeleteTask(new FileDeleteTask.Listener() {
											@Override
											public final void onFinished(boolean success) {
											}
										}).execute(path);
									}
									// Flagging the file keeps mergeAndDelete from requesting it
									// again, and removing its registry entry drops the map under
									// the old name.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0) {
										if (caches != null) {
											caches.remove(filename);
										}
									}
									// Stamping a change makes the next saveIfChanged write the
									// merged map to the current file.
									lastChangeTime = System.currentTimeMillis();
									broadcastLoaded(filename);
								}
							}
						}
					} else if (filename.equals(currentFileName)) {
						// loadingFileName still equals filename here. If openCache finds no
						// registered map and calls loadFile, that call is therefore skipped as a
						// duplicate instead of starting a second load, which is why
						// loadingFileName is cleared only afterwards. Merging keeps entries added
						// while the load ran.
						openCache(filename, true);
						if (filename.equals(queuedFileName)) {
							queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that belong to another cache file. Only URIs still pending here release their count. If the
	 * current map lacked the URI, the DOWNLOADED handler left its pending entry and count
	 * untouched, so this SAVED releases them. If the map had it, DOWNLOADED already released them,
	 * and this SAVED relays DOWNLOADED without touching the count again.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String audioUri, hashedPath;
			if ("com.mivorio.dev842139.app996796.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.KEY");
				if (audioUri != null && audioUri.length() > 0) {
					hashedPath = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is sent before the bookkeeping; a cancelled
					// PendingIntent is ignored.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(audioUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audioUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(audioUri, hashedPath);
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(audioUri, hashedPath);
					}
				}
			} else if ("com.mivorio.dev842139.app996796.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.KEY");
				if (audioUri != null && audioUri.length() > 0) {
					if (isPending(audioUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audioUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev842139.app996796.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.KEY");
				if (audioUri != null && audioUri.length() > 0) {
					if (isPending(audioUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(audioUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives FileDownloader broadcasts. isCurrentFile compares the AUDIO_CACHE_FILENAME extra,
	 * which download() fills with the file that was current when the download started, against the
	 * current file now. Events for another file still update the current map when it contains the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			String audioUri, hashedPath;
			filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFile = filename != null && filename.equals(currentFileName);
			if ("com.mivorio.dev842139.app996796.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || cache.contains(audioUri))) {
					hashedPath = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.TO_PATH");
					cache.setStatus(audioUri, CacheItemState.DOWNLOADING);
					// Pending is a set, so a URI already added by download() stays a single entry.
					// No count is added here.
					addPendingDownload(audioUri);
					broadcastDownloading(audioUri, hashedPath);
				}
			}
			if ("com.mivorio.dev842139.app996796.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || cache.contains(audioUri))) {
					hashedPath = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.TO_PATH");
					cache.setDownloaded(audioUri, true);
					cache.setStatus(audioUri, CacheItemState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Taken before the pending entry is removed below, since the removal would
					// make isPending false.
					boolean updateForeground = isCurrentFile || isPending(audioUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(audioUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(audioUri, hashedPath);
					if (updateForeground) {
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// the download belongs to another cache file, so let the updater record it there
				if (!isCurrentFile) {
					hashedPath = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.TO_PATH");
					// The updater starts only when file, URI and path are all non-empty. The
					// downloader's extras are copied first, then those three values are set under
					// the updater's keys.
					if (filename != null && !filename.isEmpty() && audioUri != null && !audioUri.isEmpty() && hashedPath != null && !hashedPath.isEmpty()) {
						Intent updaterIntent = new Intent("com.mivorio.dev842139.app996796.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.mivorio.dev842139.app996796.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.mivorio.dev842139.app996796.extra.KEY", audioUri);
						updaterIntent.putExtra("com.mivorio.dev842139.app996796.extra.PATH", hashedPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.mivorio.dev842139.app996796.FileDownloader.broadcast.PROGRESS".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || cache.contains(audioUri))) {
					final long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app996796.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app996796.extra.TOTAL_BYTES", 0);
					String contentText = "";
					hashedPath = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.TO_PATH");
					// The notification text is the last path segment, so "/x/y/ab.mp3" gives
					// "ab.mp3". A path with no slash is tried with backslashes, and with neither
					// separator the whole path is shown.
					if (hashedPath != null) {
						contentText = hashedPath;
						int index = hashedPath.lastIndexOf('/');
						if (index < 0) {
							index = hashedPath.lastIndexOf('\\');
						}
						if (index >= 0) {
							contentText = hashedPath.substring(index + 1);
						}
					}
					// The shared builder keeps the title and flags from getNotificationBuilder.
					// Notifying under the foreground notification's id updates that notification
					// in place.
					final Notification notification = getNotificationBuilder()
							.setContentText(contentText)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev842139.app996796.FileDownloader.broadcast.CANCELLED".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FROM_URI");
				// Status is set only for a download started under the current file or a URI the
				// current map contains.
				if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || cache.contains(audioUri))) {
					cache.setStatus(audioUri, CacheItemState.CANCELLED);
				}
				// A download started under another file still holds its pending entry and count.
				if (isCurrentFile || isPending(audioUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(audioUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev842139.app996796.FileDownloader.broadcast.ERROR".equals(action)) {
				audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || cache.contains(audioUri))) {
					cache.setStatus(audioUri, CacheItemState.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE");
					// With a message, the ERROR broadcast carries it and the URI in FILE. Without
					// one, broadcastError sends a generic error with an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FILE", audioUri);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}
				}
				// A download started under another file still holds its pending entry and count.
				if (isCurrentFile || isPending(audioUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(audioUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Attached to each current map. Every state change stamps lastChangeTime, which is what lets
	 * saveIfChanged and SAVE_CACHE with ONLY_IF_CHANGED write the map. It then broadcasts
	 * STATUS_CHANGE and forwards the change to listener.
	 */
	private final CacheUpdateListener statusListener = new CacheUpdateListener() {
		@Override
		public final void onCacheUpdate(String audioUri, CacheItemState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(audioUri, state);
			if (listener != null) {
				listener.onCacheUpdate(audioUri, state);
			}
		}
	};
	
	/**
	 * Each AudioCache broadcast adds CATEGORY_DEFAULT. An intent matches a filter only if the
	 * filter lists every category of the intent, so local receivers must add that category, as
	 * this service's own filters do.
	 */
	final void broadcastLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * FILE is set to "" to mark an error tied to no particular item, and no message is included.
	 */
	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastErrorMessage(String audioUri, String message) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FILE", audioUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDownloaded(String audioUri, String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioUri);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	void broadcastDownloading(String audioUri, String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioUri);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The state goes out as its enum name, so receivers can turn it back with
	 * CacheItemState.valueOf.
	 */
	private void broadcastStatusChange(String audioUri, CacheItemState newState) {
		final Intent statusBroadcast = new Intent();
		statusBroadcast.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.STATUS_CHANGE");
		statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcast.putExtra("com.mivorio.dev842139.app996796.extra.STATUS", newState.name());
		statusBroadcast.putExtra("com.mivorio.dev842139.app996796.extra.FILE", audioUri);
		localBroadcastManager.sendBroadcast(statusBroadcast);
	}
	
	/**
	 * Sent by download() instead of starting a downloader when the file is already present.
	 */
	private void broadcastAlreadyInCache(String audioUri, String hashedPath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioUri);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.TO_PATH", hashedPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Null-safe for both the set and the URI.
	 */
	final boolean isPending(String audioUri) {
		return pendingDownloads != null && audioUri != null && pendingDownloads.contains(audioUri);
	}
	
	final void broadcastDeleted(String audioUri, String hashedPath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev842139.app996796.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioUri);
		broadcastIntent.putExtra("com.mivorio.dev842139.app996796.extra.TO_PATH", hashedPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Creates the set on first use; the ArraySet keeps one entry per URI.
	 */
	private void addPendingDownload(String audioUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(audioUri);
	}
	
	/**
	 * Built once and reused for the foreground and progress notifications on the "audio_cache"
	 * channel, which onCreate registers on API 26 and later. setOnlyAlertOnce keeps progress
	 * updates from alerting again, and download() resets the content text to "" for each new
	 * download.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Dispatches on the action; START only brings the service up. START_NOT_STICKY means the
	 * system does not recreate the service after killing it unless further start requests are
	 * pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		String filename;
		if (action.equals("com.mivorio.dev842139.app996796.AudioCache.action.START")) {
			// starting the service is all that is needed
		} else if (action.equals("com.mivorio.dev842139.app996796.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
			// With no filename extra the current file is used. If there is none either, startSaver
			// ignores the empty name.
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// ONLY_IF_CHANGED makes the save depend on hasChangedSinceSave. Without it the save
			// starts unless the same file is already saving.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveFile(filename);
			}
		} else if (action.equals("com.mivorio.dev842139.app996796.AudioCache.action.LOAD_CACHE")) {
			// Same fallback to the current file as for saving; an empty name is ignored by
			// loadFile.
			filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev842139.app996796.AudioCache.action.SET_ITEM")) {
			// not handled here
		} else if (action.equals("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD")) {
			final String audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT");
			download(audioUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev842139.app996796.AudioCache.action.DELETE")) {
			final String audioUri = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.FROM_URI");
			deleteCache(audioUri);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Returns true when storage is available and the map marks the URI downloaded, even though the
	 * deletion runs asynchronously and its outcome arrives later as DELETED or ERROR; otherwise it
	 * returns false. A file that is already missing is reset to not-downloaded and READY at once,
	 * with no broadcast. An empty path leaves the item unchanged and still returns true.
	 */
	public final boolean deleteCache(final String audioUri) {
		if (cache != null && audioUri != null && audioUri.length() > 0) {
			if (CachePolicy.isStorageAvailable()) {
				if (cache.isDownloaded(audioUri)) {
					final String path = cache.getPath(audioUri);
					if (path != null && path.length() > 0) {
						final File file = new File(path);
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.Listener() {
								@Override
								public final void onFinished(boolean success) {
									// On success the item is marked not downloaded and READY
									// before DELETED is sent.
									if (success) {
										cache.setDownloaded(audioUri, false);
										cache.setStatus(audioUri, CacheItemState.READY);
										broadcastDeleted(audioUri, path);
									} else {
										broadcastErrorMessage(audioUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							cache.setDownloaded(audioUri, false);
							cache.setStatus(audioUri, CacheItemState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A download with no overwrite and no autoplay.
	 */
	public final boolean downloadFile(final String audioUri) {
		return download(audioUri, false, false, null);
	}
	
	/**
	 * A URI that is already pending returns true with no new notification. Otherwise a foreground
	 * notification is shown and counted when the downloader is started.
	 */
	public final boolean download(final String audioUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		boolean result = false;
		if (isPending(audioUri)) {
			result = true;
		} else {
			if (cache != null && audioUri != null && audioUri.length() > 0) {
				// Without overwrite, an item the map marks downloaded whose file still exists is
				// served from the cache: it becomes READY, ALREADY_IN_CACHE is sent and autoplay
				// fires at once, with no downloader and no count. If the file has vanished,
				// execution falls through to a fresh download.
				if (!overwrite && cache != null && cache.isDownloaded(audioUri)) {
					String localFile = cache.getPath(audioUri);
					File file = new File(localFile);
					if (file.exists()) {
						cache.setStatus(audioUri, CacheItemState.READY);
						broadcastAlreadyInCache(audioUri, localFile);
						if (autoplay && autoplayIntent != null) { try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { } }
						result = true;
					}
				}
				if (!result) {
					// Without storage the result stays false and the item's state is untouched.
					if (CachePolicy.isStorageAvailable()) {
						// QUEUED is set before the downloader starts, which lets cancelDownload
						// act on the item.
						cache.setStatus(audioUri, CacheItemState.QUEUED);
						File directory = new File(cache.getDirectory());
						directory.mkdirs();
						// A new path is generated and stored in the map, and the stored value is
						// what the downloader receives as TO_PATH.
						String localFilePath = cache.createPath(audioUri);
						cache.setPath(audioUri, localFilePath);
						Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
						intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioUri);
						intent.putExtra("com.mivorio.dev842139.app996796.extra.TO_PATH", cache.getPath(audioUri));
						intent.putExtra("com.mivorio.dev842139.app996796.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", autoplay);
						// Records the file that owns this download. The downloader receiver
						// compares it with currentFileName when results arrive, so a download that
						// finishes after a file switch is routed to the updater.
						intent.putExtra("com.mivorio.dev842139.app996796.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.mivorio.dev842139.app996796.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.mivorio.dev842139.app996796.extra.OVERWRITE", overwrite);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.mivorio.dev842139.app996796.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						startService(intent);
						final Notification initialNotification = getNotificationBuilder()
								.setContentText("")
								.build();
						// Each download started here shows and counts one notification and marks
						// the URI pending; the matching terminal result undoes both.
						showForegroundNotification(initialNotification);
						addPendingDownload(audioUri);
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns "" after onDestroy has cleared the map.
	 */
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}
	
	/**
	 * Empty names are ignored, and reopening the current file does nothing. The outgoing file is
	 * saved first, and the merge flag is true only when no file was current. Starting from "" with
	 * items in the default map, setCurrentFile("a") carries them into a's map; a later
	 * setCurrentFile("b") saves a and opens b without a's entries.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName != null && currentFileName.length() > 0) {
					persistCurrent();
				}
			}
			openCache(filename, currentFileName == null || currentFileName.length() <= 0);
		}
	}
	
	/**
	 * Asks the loader for another file with MERGE_AND_DELETE set, and the loader receiver folds
	 * that file's map into the current one. Files flagged not found and the current file are
	 * skipped. No loadingFileName is recorded, so repeat calls are not deduplicated here.
	 */
	public final void mergeAndDelete(final String filename) {
		if (filename.length() > 0 && !isNotFound(this, filename)) {
			if (!filename.equals(currentFileName)) {
				final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev842139.app996796.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev842139.app996796.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	/**
	 * With no map, returns the item from CacheItem.empty() instead of null.
	 */
	public final CacheItem getCacheItem(String audioUri) {
		if (cache != null) {
			return cache.getItem(audioUri);
		}
		return CacheItem.empty();
	}
	
	/**
	 * This setter and the ones below delegate to the current map and do nothing when it is null,
	 * as after onDestroy.
	 */
	public final void setItemStatusWithSize(String audioUri, int size, CacheItemState state) {
		if (cache != null) {
			cache.setSizeAndStatus(audioUri, size, state);
		}
	}
	
	public final void setItemStatus(String audioUri, CacheItemState state) {
		if (cache != null) {
			cache.setStatus(audioUri, state);
		}
	}
	
	public final void setSize(String audioUri, int size) {
		if (cache != null) {
			cache.setSize(audioUri, size);
		}
	}
	
	/**
	 * Sets the map's downloaded flag, the same flag that isCached reads and that deleteCache and
	 * download test.
	 */
	public final void setFlagged(String audioUri, boolean flagged) {
		if (cache != null) {
			cache.setDownloaded(audioUri, flagged);
		}
	}
	
	/**
	 * True once the map holds an entry for the URI, whether downloaded or not; isCached below
	 * reads the downloaded flag instead.
	 */
	public final boolean isTracked(String audioUri) {
		if (cache != null) {
			return cache.contains(audioUri);
		}
		return false;
	}
	
	public final boolean isCached(String audioUri) {
		if (cache != null) {
			return cache.isDownloaded(audioUri);
		}
		return false;
	}
	
	/**
	 * Returns "" with no map; getCacheFileName below does the same.
	 */
	public final String getCachePath(String audioUri) {
		if (cache != null) {
			return cache.getPath(audioUri);
		}
		return "";
	}
	
	public final String getCacheFileName(String audioUri) {
		if (cache != null) {
			return cache.getFileName(audioUri);
		}
		return "";
	}
	
	/**
	 * Only a QUEUED or DOWNLOADING item sends a cancel to the downloader. The outcome arrives as a
	 * FileDownloader CANCELLED broadcast, whose handler sets CANCELLED and releases the pending
	 * entry and count.
	 */
	public final void cancelDownload(String audioUri) {
		if (cache != null && audioUri != null && audioUri.length() > 0) {
			final CacheItemState state = cache.getStatus(audioUri);
			if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
				final Intent intent = new Intent("com.mivorio.dev842139.app996796.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioUri);
				intent.putExtra("com.mivorio.dev842139.app996796.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev842139.app996796.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
	
	/**
	 * Strictly greater. Both times start at 0, so a fresh service reports no change; a change at
	 * 1000 after a save at 900 returns true.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, and the "audio_cache" builder posts to
		// this channel there. It is low importance, hidden on the lock screen, with no badge,
		// lights or vibration.
		if (Build.VERSION.SDK_INT >= 26) {
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing or EMPTY map, then attaches statusListener, which is initialized
		// after the cache field and so is not set by its initializer.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
		}
		cache.statusListener = statusListener;
		
		// Each receiver is created and registered only if not already present. Its filter lists
		// the helper's actions with CATEGORY_DEFAULT.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev842139.app996796.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev842139.app996796.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev842139.app996796.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app996796.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app996796.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app996796.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// savingFileName and loadingFileName start null; setting them to "" here and in
				// onDestroy gives them the same idle value the receivers use.
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app996796.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app996796.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no results arrive during teardown. savingFileName has
	 * been cleared by the time saveIfChanged runs, so the final save is not skipped as a duplicate
	 * of a save still in flight. startSaver registers the map under the current file before the
	 * field is cleared, and listeners are then detached so a map kept in the registry no longer
	 * calls into this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
}
