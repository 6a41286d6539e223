/*
 * Keeps an in-memory map of cached audio items, tied to a named cache file, and drives separate
 * helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through
 * intents, answering each event with a local AudioCache broadcast. Requests come in through
 * onStartCommand or the CacheRequest methods. A download started by startDownload is counted in
 * activeDownloads and pendingDownloads while the service runs in the foreground. Four inner
 * receivers turn the helpers' broadcasts into status changes; when the last counted download ends,
 * the map is saved if it changed and the notification is removed. A static filename-to-map
 * registry, plus the savingFilename and loadingFilename guards, let saves, loads and merges of
 * different files proceed without starting the same job twice.
 */
package com.selratia.ensay;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {

	/**
	 * Process-wide registry shared by every instance and reachable through getCacheMap, created
	 * lazily on first registration. ConcurrentHashMap rejects null keys and values, so the methods
	 * below filter both.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * A null or empty filename is ignored. A null map removes the entry: registerCacheMap("a",
	 * null) drops whatever was registered under "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null when the name is empty or when nothing has been registered yet, because the
	 * registry is then still null.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() == 0 || cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Empty means no cache file has been chosen yet. setCache treats that case specially, and
	 * startSaver refuses to save under an empty name.
	 */
	private String currentFilename = "";
	/**
	 * hasChanges compares this with lastSaveTime. The status listener and successful loads advance
	 * it; only a SAVED event from the saver advances lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Assigned in onCreate; every broadcast method depends on it being set.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Incremented once per download started by startDownload and decremented when a pending
	 * download ends. Each decrement is clamped at zero, and reaching zero saves the cache and
	 * leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Name of the file the saver is writing, or empty. startSaver refuses a second save of the
	 * same name until a saver event clears it.
	 */
	private String savingFilename;
	/**
	 * Name of the file being loaded, or empty. It plays the same role for startLoader, and the
	 * non-merge loader events only act when their filename matches it.
	 */
	private String loadingFilename;

	/**
	 * When non-empty after a save finishes, the saver receiver starts loading this file and then
	 * clears it.
	 */
	private String pendingFilename = "";

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so text set on it by one progress update stays until another call
	 * overwrites it.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Reacts to FileDownloader broadcasts. An event acts on the current map when the download was
	 * stamped with the current cache filename or when its key is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.selratia.ensay.extra.AUDIO_CACHE_FILENAME");
			// startDownload stamps each download with currentFilename. After setCache switches
			// files, older downloads no longer match, so they are handled here only if their key
			// is still present in the map.
			boolean currentCache = filename != null && filename.equals(currentFilename);

			if ("com.selratia.ensay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Guards every branch below: an event whose URI is empty, or that belongs to
					// another file and is unknown here, leaves the map untouched.
					if (currentCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.selratia.ensay.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

						// Also recorded here so that a download reported by FileDownloader counts
						// as pending. The set ignores a URI that startDownload already added.
						addPendingDownload(fromUri);

						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("com.selratia.ensay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean stopping = false;
					if (currentCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.selratia.ensay.extra.TO_PATH");
						// The downloaded flag is set before the status change, so listeners
						// notified by setStatus already see the item as downloaded.
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// Playback is started only when the request asked for autoplay and
						// supplied a PendingIntent. A canceled PendingIntent is silently skipped.
						if (intent.getBooleanExtra("com.selratia.ensay.extra.AUTOPLAY", false)) {
							PendingIntent autoplayAction = intent.getParcelableExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT");
							if (autoplayAction != null) {
								try {
									autoplayAction.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Decided before the URI is removed from pendingDownloads below; checking
						// afterwards would always report not pending and the count would never
						// drop.
						if (currentCache || isPending(fromUri)) {
							stopping = true;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// An empty set is replaced by null, which isPending and
							// addPendingDownload both handle.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Clamping at zero keeps a duplicate end event from driving the count
						// negative. At zero the cache is saved if it changed, and
						// stopForeground(true) also removes the progress notification.
						if (stopping) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveCurrentCache();

								stopForeground(true);
							}
						}
					}
					// Runs whether or not the block above ran. A download stamped with another
					// cache file is always handed to AudioCacheUpdater so that file records it,
					// even when the key was also updated in the current map.
					if (!currentCache) {
						String toPath = intent.getStringExtra("com.selratia.ensay.extra.TO_PATH");
						startUpdater(filename, fromUri, toPath, intent);
					}
				}
				return;
			}

			// Progress only updates the notification; it changes neither the map nor the download
			// count.
			if ("com.selratia.ensay.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentCache || cacheMap.contains(fromUri)) {
						long done = intent.getLongExtra("com.selratia.ensay.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.selratia.ensay.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.selratia.ensay.extra.TO_PATH");

						// Keeps the part after the last slash, or after the last backslash if
						// there is no slash. For example "/files/audio_cache/a.mp3" becomes
						// "a.mp3"; a path with neither separator is shown whole.
						String shortFilename = "";
						if (toPath != null) {
							String name = toPath;
							int start = name.lastIndexOf('/');
							if (start < 0) {
								start = name.lastIndexOf('\\');
							}
							if (start >= 0) {
								name = name.substring(start + 1);
							}
							shortFilename = name;
						}

						Notification notification = getNotificationBuilder()
							.setContentText(shortFilename)
							.setProgress((int)total, (int)done, false)
							.build();

						// Uses the same id that startDownload passes to startForeground, so this
						// replaces the foreground notification instead of adding a second one.
						notificationManager.notify(
							R.id.audio_download_notification,
							notification
						);
					}
				}
				return;
			}

			// The status and broadcast go out for any matching key, but the count is released only
			// for downloads that are current or pending, mirroring the DOWNLOADED branch.
			if ("com.selratia.ensay.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentCache || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// Sends the URI in the FILENAME extra of the AudioCache CANCELLED
						// broadcast, the same extra the saver and loader paths use for file names.
						broadcastCancelled(fromUri);

						if (currentCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveCurrentCache();

								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.selratia.ensay.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentCache || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

						// When FileDownloader supplies a message it is forwarded; otherwise the
						// generic error with an empty FILE extra is sent.
						String errorMessage = intent.getStringExtra("com.selratia.ensay.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// The message is sent in the FILE extra
							Intent intentError = new Intent();
							intentError.setAction("com.selratia.ensay.AudioCache.broadcast.ERROR");
							intentError.addCategory(Intent.CATEGORY_DEFAULT);
							intentError.putExtra("com.selratia.ensay.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(intentError);
						} else {
							broadcastError();
						}

						// Same release of the pending entry and the count as for a cancelled
						// download.
						if (currentCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveCurrentCache();

								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}

	// Marks a download as finished in another cache file than the current one
	private void startUpdater(String cacheFilename, String key, String path, Intent source) {
		// A filename, key and path are all required; if any is missing, nothing is sent and the
		// other cache file is not updated.
		if (cacheFilename == null || cacheFilename.isEmpty()) {
			return;
		}
		if (key == null || key.isEmpty()) {
			return;
		}
		if (path == null || path.isEmpty()) {
			return;
		}
		Intent intent = new Intent("com.selratia.ensay.AudioCacheUpdater.action.SET_DOWNLOADED", null,
			getApplicationContext(), AudioCacheUpdater.class);
		if (source != null) {
			// The source extras are copied first so that the three explicit extras below override
			// any values with the same keys, while the autoplay extras are carried over to the
			// updater.
			intent.putExtras(source.getExtras());
		}
		intent.putExtra("com.selratia.ensay.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		intent.putExtra("com.selratia.ensay.extra.KEY", key);
		intent.putExtra("com.selratia.ensay.extra.PATH", path);
		// On API 26 and later this uses startForegroundService, which requires the started service
		// to call startForeground shortly after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	private void saveCurrentCache() {
		// Skips saving unless something changed since the last confirmed save. startSaver also
		// does nothing while currentFilename is empty.
		if (!hasChanges()) {
			return;
		}
		startSaver(currentFilename, cacheMap);
	}

	/**
	 * Persistent flag read by mergeAndDelete; once set for a filename, that file is never loaded for
	 * merging again. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		// The flag is stored per file, for example under "notfound_" followed by the file's name,
		// and nothing in this class ever clears it.
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Handles only events for the file in savingFilename; events about any other name are ignored.
	 * Each outcome clears savingFilename so that file can be saved again, then starts any waiting
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.ensay.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a confirmed save moves lastSaveTime forward; a cancelled or failed save
					// leaves hasChanges true, so the next saveCurrentCache tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.selratia.ensay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.selratia.ensay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Splits loader events into merge loads, flagged with MERGE_AND_DELETE and started by
	 * mergeAndDelete, and plain loads started by startLoader, which are tracked through
	 * loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.ensay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// MERGE_AND_DELETE loads another cache file only to fold it into the current
					// one. The current map's entries are merged into the loaded map, which then
					// becomes the current map under currentFilename. The merged file is deleted,
					// flagged as not found and dropped from the registry, so mergeAndDelete never
					// loads it again.
					if (intent.getBooleanExtra("com.selratia.ensay.extra.MERGE_AND_DELETE", false)) {
						boolean updated = false;
						AudioCacheService service = AudioCacheService.this;
						// Merging the current file into itself is skipped.
						if (!filename.equals(service.currentFilename)) {
							// Uses whatever map is registered under the loaded name; if none is
							// registered, the event changes nothing and no LOADED broadcast is
							// sent.
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
							if (cacheMap != null) {
								// The listeners are rewired so that status changes and deletions
								// in the adopted map reach this service.
								cacheMap.deleteListener = service.mapListener;
								cacheMap.statusListener = service.cacheStatusListener;
								if (cacheMap != service.cacheMap && service.cacheMap != null) {
									cacheMap.merge(service.cacheMap);
								}
								service.cacheMap = cacheMap;
								// Re-registering under the current name makes the adopted map the
								// one that saves and later lookups see for this file.
								AudioCacheService.registerCacheMap(service.currentFilename, service.cacheMap);
								File file = service.getFileStreamPath(filename);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion result is ignored; the notfound flag and the
									// registry removal below do not wait for it.
									new FileDeleteTask(success -> {
									}).execute(filePath);
								}
								updated = true;
								AudioCacheService.markNotFound(service, filename);
								if (AudioCacheService.cacheMaps != null) {
									AudioCacheService.cacheMaps.remove(filename);
								}
							}
						}
						if (updated) {
							// Marks the merged content as changed, so the next saveCurrentCache
							// writes it under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A LOADED event for a file other than currentFilename, for example one
						// left over from before a switch, is ignored.
						if (filename.equals(currentFilename)) {
							// The loaded file's name is already registered, so switchCache reuses
							// that registered map. If the loader registered a different map, the
							// entries gathered meanwhile are merged into it; if it is the same
							// object, the merge is skipped.
							switchCache(filename, true);

							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							// Cleared only here and in the cancel, error and not-found branches;
							// merge loads never set or clear it.
							loadingFilename = "";
						}
					}
				}
				return;
			}
			if ("com.selratia.ensay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			// For a merge load the file is flagged so mergeAndDelete stops asking for it;
			// markNotFound ignores a null or empty name.
			if ("com.selratia.ensay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
				if (intent.getBooleanExtra("com.selratia.ensay.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.selratia.ensay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
				// Errors in merge loads are dropped without setting the notfound flag, so a later
				// mergeAndDelete call retries that file.
				if (!intent.getBooleanExtra("com.selratia.ensay.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater jobs started by startUpdater for downloads stamped
	 * with another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selratia.ensay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.selratia.ensay.extra.PATH");
					if (intent.getBooleanExtra("com.selratia.ensay.extra.AUTOPLAY", false)) {
						PendingIntent autoplayAction = intent.getParcelableExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT");
						if (autoplayAction != null) {
							try {
								autoplayAction.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A download started here before a cache switch, whose key is not in the new
					// map, is still pending when DOWNLOADED hands it to the updater, so its count
					// is released here instead.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCurrentCache();

							stopForeground(true);
						}
					} else {
						// Not pending because the downloader receiver already released it; only
						// the DOWNLOADED broadcast is sent.
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}

			if ("com.selratia.ensay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Cancelled and failed updater jobs release a pending download the same way,
					// but send no AudioCache broadcast.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCurrentCache();

							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.selratia.ensay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.ensay.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveCurrentCache();

							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives the outcome of deletions performed by AudioCacheMap. On failure the path is
	 * formatted into the unable_to_delete_file string.
	 */
	private AudioCacheMap.DeleteListener mapListener = (key, path, deleted) -> {
		if (deleted) {
			broadcastDeleted(key, path);
		} else {
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Optional extra listener, called after the broadcast when one is set.
	 */
	private StatusListener statusListener;
	/**
	 * Every status change counts as a modification for hasChanges and is re-broadcast as
	 * STATUS_CHANGE.
	 */
	private StatusListener cacheStatusListener = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();
		broadcastStatus(key, status);
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * mapListener must stay declared above this field, because instance field initializers run in
	 * textual order.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Reuses a map already registered under filename, or else registers a map and starts loading
	 * it; the loaded entries arrive through LOADED. With the merge flag the previous entries are
	 * added to the registered map, or, when none is registered, are kept as the map registered for
	 * the load, which LOADED merges into the loaded map; without it that map starts empty.
	 * currentFilename is set last, after the map is in place.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap != null) {
			cacheMap.deleteListener = mapListener;
			cacheMap.statusListener = cacheStatusListener;

			if (merge && this.cacheMap != null) {
				if (cacheMap != this.cacheMap) {
					cacheMap.merge(this.cacheMap);
				}
			}
			this.cacheMap = cacheMap;
		} else {
			if (!merge || this.cacheMap == null) {
				this.cacheMap = new AudioCacheMap(mapListener);
			}
			// In this branch the status listener is attached to whichever map was kept, whether
			// new or carried over.
			this.cacheMap.statusListener = cacheStatusListener;

			registerCacheMap(filename, this.cacheMap);

			startLoader(filename);
		}
		currentFilename = filename;
	}

	/**
	 * Both times start at zero, so a fresh service reports no changes. For example, a change at
	 * 5000 ms after a save at 4000 ms returns true, and equal times return false.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The channel id "audio_cache" matches the channel that onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache"
			)
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns a new ServiceBinder wrapping this instance for each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The shared directory is set before any map builds paths; startDownload and
		// getCachedFilePath read it through getDirectory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26 on. Low importance, no lights, no vibration
		// and a hidden lock-screen entry keep the progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channelAudioCache = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channelAudioCache.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channelAudioCache.setShowBadge(false);
			channelAudioCache.enableLights(false);
			channelAudioCache.enableVibration(false);
			notificationManager.createNotificationChannel(channelAudioCache);
		}

		// Makes sure the service owns a real map before attaching its status listener, instead of
		// writing a listener onto the shared EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = cacheStatusListener;

		// Each receiver is registered once; the null checks keep a repeated onCreate from
		// registering it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.ensay.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.selratia.ensay.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.selratia.ensay.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.selratia.ensay.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.selratia.ensay.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.ensay.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.selratia.ensay.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.selratia.ensay.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Starts with no save or load in progress, so the equality checks in the receivers
			// match nothing.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.ensay.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.selratia.ensay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.selratia.ensay.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.selratia.ensay.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.ensay.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.selratia.ensay.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.selratia.ensay.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no helper events arrive while the service tears
		// down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The saver is started, but its SAVED event can no longer be received here, so
		// lastSaveTime is not advanced.
		saveCurrentCache();

		// Detaching the listeners stops a map still held in the static registry from calling back
		// into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every branch returns START_NOT_STICKY, so the system does not recreate the service after
		// killing it. START and SET_ITEM only get the service running.
		String action = intent.getAction();

		if (action.equals("com.selratia.ensay.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}

		if (action.equals("com.selratia.ensay.AudioCache.action.SAVE_CACHE")) {
			String filenameToSave = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
			// Without a FILENAME extra the current file is used; if both are empty, saveCache
			// reaches startSaver, which ignores the empty name.
			if ((filenameToSave == null || filenameToSave.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filenameToSave = currentFilename;
			}
			// With ONLY_IF_CHANGED the save happens only when hasChanges is true; otherwise it
			// always happens.
			if (intent.getBooleanExtra("com.selratia.ensay.extra.ONLY_IF_CHANGED", false)) {
				if (hasChanges()) {
					saveCache(filenameToSave);
				}
			} else {
				saveCache(filenameToSave);
			}
			return START_NOT_STICKY;
		}

		if (action.equals("com.selratia.ensay.AudioCache.action.LOAD_CACHE")) {
			String filenameToLoad = intent.getStringExtra("com.selratia.ensay.extra.FILENAME");
			// Same fallback to the current file; startLoader ignores an empty name or a load
			// already in progress.
			if ((filenameToLoad == null || filenameToLoad.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filenameToLoad = currentFilename;
			}
			startLoader(filenameToLoad);
			return START_NOT_STICKY;
		}

		if (action.equals("com.selratia.ensay.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}

		if (action.equals("com.selratia.ensay.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");

			startDownload(
				fromUri,
				intent.getBooleanExtra("com.selratia.ensay.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.selratia.ensay.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT")
			);

			return START_NOT_STICKY;
		}

		if (action.equals("com.selratia.ensay.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");

			deleteCache(fromUri);

			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Saves the current map under the given name regardless of hasChanges.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	private void startSaver(String filename, AudioCacheMap cacheMapToSave) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		if (cacheMapToSave == null) {
			return;
		}
		// A save of the same name is already running; a second saver would write the same map
		// again.
		if (filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Registering before the saver starts makes the map reachable under this name through
		// getCacheMap.
		AudioCacheService.registerCacheMap(filename, cacheMapToSave);
		intent.putExtra("com.selratia.ensay.extra.FILENAME", filename);

		savingFilename = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no file chosen yet, the entries gathered so far are carried into the new file. For
	 * example, going from "a" to "b" first registers and saves "a", then switches to "b" with a
	 * fresh or already-registered map. Choosing the current name again does nothing.
	 */
	public void setCache(String filename) {
		if (filename.length() == 0) {
			return;
		}
		if (cacheMap != null) {
			if (filename.equals(currentFilename)) {
				return;
			}
			if (currentFilename != null && currentFilename.length() > 0) {
				registerCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			} else {
				switchCache(filename, true);
				return;
			}
		}
		switchCache(filename, false);
	}

	// Loads another cache file to merge it into the current one and delete it
	public final void mergeAndDelete(String filename) {
		if (filename.length() == 0) {
			return;
		}
		boolean notFound = false;
		// Files flagged by markNotFound after an earlier merge or a missing file are never
		// requested again.
		SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences != null) {
			notFound = preferences.getBoolean("notfound_" + filename, false);
		}
		if (!notFound && !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.selratia.ensay.extra.FILENAME", filename);
			intent.putExtra("com.selratia.ensay.extra.MERGE_AND_DELETE", true);
			// Started with startService rather than as a foreground service.
			startService(intent);
		}
	}

	/**
	 * The AudioCache broadcasts below share the default category and carry either a FILENAME, a
	 * URI and path pair, or a FILE key.
	 */
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * loadingFilename is set before the loader starts, so repeated requests for the same file are
	 * ignored until a loader event clears it. A matching pendingFilename is cleared because that
	 * load is now under way.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		if (filename.equals(loadingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.selratia.ensay.extra.FILENAME", filename);
		loadingFilename = filename;

		startService(intent);

		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FROM_URI", key);
		intent.putExtra("com.selratia.ensay.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FROM_URI", key);
		intent.putExtra("com.selratia.ensay.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by startDownload when a file is already on disk and no overwrite was requested.
	 */
	final void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FROM_URI", key);
		intent.putExtra("com.selratia.ensay.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name string, and the key travels in the FILE extra.
	 */
	final void broadcastStatus(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.STATUS", status.name());
		intent.putExtra("com.selratia.ensay.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the message in ERROR_MESSAGE, whereas the downloader error branch puts its message
	 * in FILE.
	 */
	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.selratia.ensay.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty FILE extra marks an error that is not tied to a particular item.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.ensay.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.ensay.extra.FROM_URI", fromUri);
		intent.putExtra("com.selratia.ensay.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

// CacheRequest

	@Override
	public void setProgress(String key, int position) {
		if (cacheMap == null) {
			return;
		}
		cacheMap.setProgress(key, position);
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		if (cacheMap == null) {
			return;
		}
		cacheMap.setDownloaded(key, downloaded);
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap == null) {
			return;
		}
		cacheMap.setStatus(key, status);
	}

	@Override
	public CacheItem getCacheItem(String key) {
		if (cacheMap == null) {
			return CacheItem.empty();
		}
		return cacheMap.getItem(key);
	}

	/**
	 * Returns true whenever the key has an entry in the current map.
	 */
	@Override
	public boolean isDownloaded(String key) {
		if (cacheMap == null) {
			return false;
		}
		return cacheMap.contains(key);
	}

	@Override
	public boolean isCached(String key) {
		if (cacheMap == null) {
			return false;
		}
		return cacheMap.isCached(key);
	}

	@Override
	public String getFilePath(String key) {
		if (cacheMap == null) {
			return "";
		}
		return cacheMap.getPath(key);
	}

	/**
	 * The path of a file in the cache folder, such as the fileName of a CacheItem.
	 */
	public String getCachedFilePath(String fileName) {
		if (cacheMap == null) {
			return "";
		}
		return new File(cacheMap.getDirectory(), fileName).getPath();
	}

	/**
	 * URIs whose download end has not yet been counted; null whenever empty. ArraySet also ignores
	 * duplicate additions.
	 */
	private Set<String> pendingDownloads;

	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Safe to call with a null set or a null URI; both return false.
	 */
	final boolean isPending(String uri) {
		if (pendingDownloads == null) {
			return false;
		}
		if (uri == null) {
			return false;
		}
		return pendingDownloads.contains(uri);
	}

	@Override
	public boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	public boolean startDownload(String fromUri, boolean shouldOverwrite, boolean doAutoplay, PendingIntent autoplayIntent) {
		// A download already pending returns true at once, before any other check, even when
		// cacheMap is null.
		if (isPending(fromUri)) {
			return true;
		}

		if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
			return false;
		}

		// Without overwrite, a cached key whose file still exists is only marked READY and
		// announced. A cached key whose file is missing falls through and is downloaded again.
		if (!shouldOverwrite) {
			if (cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				if (new File(toPath).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(fromUri, toPath);

					return true;
				}
			}
		}
		// With caching disabled the call returns false before any path, notification or count is
		// touched.
		if (CacheSettings.isEnabled()) {
			cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

		} else {
			return false;
		}

		File dir = new File(cacheMap.getDirectory());
		// The result of mkdirs is not checked; a directory that already exists is left as it is.
		dir.mkdirs();

		String toPath = cacheMap.createPath(fromUri);

		// The new path is stored in the map first and read back when the intent is built.
		cacheMap.setPath(fromUri, toPath);

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();

		// Counted before startForeground, so the receivers' decrements balance this increment once
		// the download ends.
		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.selratia.ensay.extra.FROM_URI", fromUri);
		intent.putExtra("com.selratia.ensay.extra.TO_PATH", cacheMap.getPath(fromUri));
		intent.putExtra("com.selratia.ensay.extra.ACCEPT_HEADER", "audio/*"); // we only accept "audio/*" mime types.

		intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", doAutoplay);
		// The receivers compare this stamp with currentFilename to decide whether an event belongs
		// to the current cache file.
		intent.putExtra("com.selratia.ensay.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.selratia.ensay.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", autoplayIntent);
		}

		intent.putExtra("com.selratia.ensay.extra.OVERWRITE", false);

		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");

		// text/html is listed as unacceptable, so that an HTML page returned in place of
		// audio is rejected.
		intent.putStringArrayListExtra("com.selratia.ensay.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

		this.startService(intent);

		// Added after the downloader has been started; the DOWNLOADING handler may add the same
		// URI again without effect.
		addPendingDownload(fromUri);

		return true;
	}

	@Override
	public void cancelDownload(String fromUri) {
		// Only queued or running downloads are cancelled. The result returns as a CANCELLED
		// broadcast, which releases the pending entry and the count.
		if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
			return;
		}
		CacheItem.CacheState state = cacheMap.getStatus(fromUri);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.selratia.ensay.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.selratia.ensay.extra.FROM_URI", fromUri);
			intent.putExtra("com.selratia.ensay.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.selratia.ensay.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	@Override
	public boolean deleteCache(String key) {

		// Returns false for a missing map, an empty key, disabled caching or a key that is not
		// cached.
		if (cacheMap == null || key == null || key.length() == 0) {
			return false;
		}

		if (!CacheSettings.isEnabled()) {
			return false;
		}

		if (cacheMap.isCached(key)) {

			String path = cacheMap.getPath(key);
			if (path != null && path.length() > 0) {

				// An existing file is deleted asynchronously and its entry is updated in the
				// callback. A missing file only resets the entry at once, and an empty path
				// returns true with no change.
				if (new File(path).exists()) {
					new FileDeleteTask(success -> {
						if (success) {
							cacheMap.setDownloaded(key, false);
							cacheMap.setStatus(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				} else {
					cacheMap.setDownloaded(key, false);
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}
}
