/*
 * Keeps a map of audio items and their download state inside a service, and coordinates three
 * helper services through broadcasts: a file downloader, a cache saver and a cache loader.
 * Requests arrive as start intents or as direct calls once a client has bound, and the work is
 * handed off with startService. Each helper's reply comes back to one of three receivers
 * registered in onCreate, which update the map and rebroadcast AudioCache actions for the rest of
 * the app. The savingFile, loadingFile, loadedFile and pendingFile fields sequence cache files:
 * switching files saves the loaded one first, and the queued one is loaded only after that save
 * reports back.
 */
package com.mivorio.dev711926.app762197;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements CacheStore itself, forwarding each accessor to the current map so callers keep
 * one reference while the map underneath is swapped by loads and set to null by onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
  /**
   * One slot, not a list: addChangeListener replaces whatever was here, and the map listeners
   * forward each status change to it after broadcasting.
   */
  private CacheStore.StatusChangeListener listener;
  /**
   * Replaced wholesale when a cache file finishes loading, so any reference to the old map held
   * elsewhere stops seeing updates.
   */
  private CacheStore cache;
  private final Handler handler;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private boolean saving;
  /**
   * Name of the file handed to the saver service; replies naming any other file are ignored, and
   * saveCache refuses to start a second save of the same name.
   */
  private String savingFile;
  private AudioCacheLoaderReceiver loaderReceiver;
  private boolean loading;
  /**
   * Same role as savingFile but for the loader; only a LOADED reply for this exact name replaces
   * the map.
   */
  private String loadingFile;
  /**
   * Starts empty, so the first queueCache call loads directly instead of saving first.
   */
  private String loadedFile = "";

  // cache file to load once the current one has been saved
  private String pendingFile = "";

  /**
   * Starts with a fresh map so every accessor has something to read before any cache file has been
   * loaded.
   */
  public AudioCacheService() {
    cache = new AudioCacheMap();
    handler = new Handler();
  }

  /**
   * Mirrors downloader progress into the map. Each branch first checks cache.hasKey, so broadcasts
   * about URIs the current map does not hold are dropped without a rebroadcast.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev711926.app762197.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String from = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.hasKey(from)) {
          final String to = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.TO_PATH");
          cache.putStatus(from, CacheItem.CacheState.DOWNLOADING);
          Intent status = new Intent();
          status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.DOWNLOADING");
          status.addCategory(Intent.CATEGORY_DEFAULT);
          status.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", from);
          status.putExtra("com.mivorio.dev711926.app762197.extra.TO_PATH", to);
          sendBroadcast(status);
        }
      }
      // The downloaded flag is set before the status so that anything reacting to the DOWNLOADED
      // status already sees isDownloaded as true; autoplay is carried through from the
      // downloader's broadcast to the app's.
      if ("com.mivorio.dev711926.app762197.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String from = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.hasKey(from)) {
          final String to = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.TO_PATH");
          cache.putBoolean(from, true); // isDownloaded
          cache.putStatus(from, CacheItem.CacheState.DOWNLOADED);
          final boolean autoplay =
              intent.getBooleanExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", false);
          Intent status = new Intent();
          status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.DOWNLOADED");
          status.addCategory(Intent.CATEGORY_DEFAULT);
          status.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", from);
          status.putExtra("com.mivorio.dev711926.app762197.extra.TO_PATH", to);
          status.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", autoplay);
          sendBroadcast(status);
        }
      } else if ("com.mivorio.dev711926.app762197.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String from = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.hasKey(from)) {
          cache.putStatus(from, CacheItem.CacheState.CANCELLED);
        }
      } else if ("com.mivorio.dev711926.app762197.FileDownloader.broadcast.ERROR".equals(action)) {
        final String from = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.hasKey(from)) {
          cache.putStatus(from, CacheItem.CacheState.ERROR);
          // A non-empty message goes out through the one-argument overload; otherwise the
          // no-argument form sends an empty FILE extra.
          String message = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            broadcastError(message);
          } else {
            broadcastError();
          }
        }
      }
    }
  }

  /**
   * Handles loader replies. Comparing the filename with loadingFile discards results from a load
   * that has been superseded, for example when loadCache was called for a different file in the
   * meantime.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context c, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev711926.app762197.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          loadedFile = filename;
          // The loader sends back a whole map, which becomes the live cache; the listener added in
          // onCreate belonged to the old map, so a new one is attached below.
          cache = AudioCacheMap.class
                  .cast(intent.getParcelableExtra("com.mivorio.dev711926.app762197.extra.AUDIO_CACHE"));
          if (filename.equals(pendingFile)) {
            pendingFile = "";
          }
          // Same forwarding as in onCreate: broadcast the change, then tell the single external
          // listener if one is set.
          cache.addChangeListener(new StatusChangeListener() {
            @Override
            public void onStatusChanged(String item, CacheItem.CacheState status) {
              broadcastStatus(item, status);
              if (listener != null) {
                listener.onStatusChanged(item, status);
              }
            }
          });
          broadcastLoaded(filename);
          loading = false;
          loadingFile = "";
        }
      } else if ("com.mivorio.dev711926.app762197.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loading = false;
          loadingFile = "";
        }
      } else if ("com.mivorio.dev711926.app762197.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loading = false;
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Handles saver replies. Whatever the outcome, saved, cancelled or failed, a pending file is
   * then loaded, so one bad save does not block a queued switch.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context c, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev711926.app762197.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastSaved(filename);
          saving = false;
          savingFile = "";
          // Example: with loadedFile "a.dat", queueCache("b.dat") set pendingFile to "b.dat" and
          // started saving "a.dat"; when SAVED arrives for "a.dat", this starts loading "b.dat".
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.mivorio.dev711926.app762197.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          saving = false;
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.mivorio.dev711926.app762197.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          saving = false;
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Hands the whole map to the saver service and records the file name so its reply can be
   * matched; the cast is needed because the field is typed as the CacheStore interface. Does
   * nothing for an empty name, a null map, or a file already being saved.
   */
  private void saveCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
      Intent saver = new Intent(this, AudioCacheSaver.class);
      saver.putExtra("com.mivorio.dev711926.app762197.extra.AUDIO_CACHE", (AudioCacheMap) cache);
      saver.putExtra("com.mivorio.dev711926.app762197.extra.FILENAME", filename);
      saving = true;
      savingFile = filename;
      startService(saver);
    }
  }

  /**
   * Each accessor below checks for a null map because onDestroy sets it to null, and returns a
   * neutral default instead.
   */
  @Override
  public final CacheItem getItem(String item) {
    return cache != null ? cache.getItem(item) : CacheItem.empty();
  }

  @Override
  public final String getDirectory() {
    return cache != null ? cache.getDirectory() : "";
  }

  @Override
  public final void addChangeListener(StatusChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public final void putInt(String item, int position) {
    if (cache != null) {
      cache.putInt(item, position);
    }
  }

  @Override
  public final void putIntWithStatus(String item, int position, CacheItem.CacheState status) {
    if (cache != null) {
      cache.putIntWithStatus(item, position, status);
    }
  }

  @Override
  public final void putStatus(String item, CacheItem.CacheState status) {
    if (cache != null) {
      cache.putStatus(item, status);
    }
  }

  @Override
  public final void putString(String item, String value) {
    if (cache != null) {
      cache.putString(item, value);
    }
  }

  @Override
  public final void putBoolean(String item, boolean value) {
    if (cache != null) {
      cache.putBoolean(item, value);
    }
  }

  /**
   * Returns true when the item is already available or a download was started, and false for a
   * null map, an empty item or downloads turned off in FileDownloaderSettings.
   */
  public final boolean download(String item, boolean force, boolean autoplay) {
    if (cache == null || item == null || item.length() <= 0) {
      return false;
    }
    // An item already downloaded is not fetched again. Passing force skips this shortcut and always
    // starts a new download.
    if (!force && cache.isDownloaded(item)) {
      // the file may already be in the cache
      String path = cache.getString(item);
      // A downloaded flag alone is not enough; if the file has gone missing from disk the code
      // falls through and downloads it again.
      File destination = new File(path);
      if (destination.exists()) {
        cache.putStatus(item, CacheItem.CacheState.READY);
        broadcastAlreadyInCache(item, path, autoplay);
        return true;
      }
    }
    // Example: force false, item flagged downloaded and file present gives READY plus
    // ALREADY_IN_CACHE and true; the same item with its file deleted reaches here, becomes QUEUED
    // and is fetched.
    if (FileDownloaderSettings.isEnabled()) {
      cache.putStatus(item, CacheItem.CacheState.QUEUED);
      // ensure dir exists
      File dir = new File(cache.getDirectory());
      // The downloader is given a path inside this directory, so it is created first; mkdirs
      // returning false because it already exists is harmless.
      dir.mkdirs();
      String path = cache.getUrl(item);
      // The value from getUrl is stored as the item's string first, and TO_PATH below is read back
      // through getString, so the downloader and later ALREADY_IN_CACHE checks use the same stored
      // value.
      cache.putString(item, path);
      Intent download = new Intent(this, FileDownloader.class);
      download.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", item);
      download.putExtra("com.mivorio.dev711926.app762197.extra.TO_PATH", cache.getString(item));
      download.putExtra("com.mivorio.dev711926.app762197.extra.ACCEPT_HEADER", "audio/*");
      download.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", autoplay);
      download.putExtra("com.mivorio.dev711926.app762197.extra.OVERWRITE", false);
      ArrayList<String> unacceptable = new ArrayList<String>();
      unacceptable.add("text/html");
      download.putStringArrayListExtra("com.mivorio.dev711926.app762197.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
      startService(download);
      return true;
    }
    return false;
  }

  /**
   * Sends an ERROR broadcast whose FILE extra is empty.
   */
  final void broadcastError() {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.ERROR");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FILE", "");
    sendBroadcast(status);
  }

  final void broadcastError(final String error) {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.ERROR");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FILE", error);
    sendBroadcast(status);
  }
  
  final void broadcastCancelled(String filename) {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.CANCELLED");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FILENAME", filename);
    sendBroadcast(status);
  }

  final void broadcastSaved(final String filename) {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.SAVED");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FILENAME", filename);
    sendBroadcast(status);
  }
  
  final void broadcastLoaded(final String filename) {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.LOADED");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FILENAME", filename);
    sendBroadcast(status);
  }

  final void broadcastStatus(final String item, final CacheItem.CacheState status) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.STATUS_CHANGE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The enum is sent by name as a string, so receivers compare against CacheState names rather
    // than a parcelled enum.
    broadcast.putExtra("com.mivorio.dev711926.app762197.extra.STATUS", status.name());
    broadcast.putExtra("com.mivorio.dev711926.app762197.extra.FILE", item);
    sendBroadcast(broadcast);
  }

  final void broadcastAlreadyInCache(final String from, final String to, final boolean autoplay) {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.ALREADY_IN_CACHE");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", from);
    status.putExtra("com.mivorio.dev711926.app762197.extra.TO_PATH", to);
    status.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", autoplay);
    sendBroadcast(status);
  }
  
  @Override
  public final boolean hasKey(String item) {
    return cache != null ? cache.hasKey(item) : false;
  }

  @Override
  public final boolean isDownloaded(String item) {
    return cache != null ? cache.isDownloaded(item) : false;
  }

  @Override
  public final CacheItem.CacheState getStatus(String item) {
    return cache != null ? cache.getStatus(item) : CacheItem.CacheState.NONE;
  }

  @Override
  public final String getString(String item) {
    return cache != null ? cache.getString(item) : "";
  }

  @Override
  public final String getFilePath(String item) {
    return cache != null ? cache.getFilePath(item) : "";
  }

  @Override
  public final String getUrl(String item) {
    return cache != null ? cache.getUrl(item) : "";
  }

  /**
   * Starts the loader for a file unless it is empty, already being loaded, or the map is null
   * after onDestroy; clearing pendingFile here stops the saver receiver from loading the same file
   * a second time.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
      Intent loader = new Intent(this, AudioCacheLoader.class);
      loader.putExtra("com.mivorio.dev711926.app762197.extra.FILENAME", filename);
      loading = true;
      loadingFile = filename;
      startService(loader);
      if (filename.equals(pendingFile)) {
        pendingFile = "";
      }
    }
  }

  /**
   * Three cases: nothing loaded yet means load now; a different file loaded means remember the new
   * one and save the current one first, and the saver reply then loads it; the same file means
   * nothing to do, and any earlier queued switch is dropped.
   */
  public final void queueCache(String filename) {
    if (filename.length() > 0) {
      if (loadedFile == null || loadedFile.length() == 0) {
        loadCache(filename);
      } else if (!filename.equals(loadedFile)) {
        pendingFile = filename;
        saveCache(loadedFile);
      } else {
        pendingFile = "";
      }
    }
  }

  /**
   * Only an item the downloader reports as DOWNLOADING gets a cancel intent; QUEUED and every
   * other state are left unchanged.
   */
  public final void cancelDownload(String item) {
    if (cache == null || item == null || item.length() <= 0) {
      return;
    }
    CacheItem.CacheState status = cache.getStatus(item);
    if (status == CacheItem.CacheState.QUEUED) {
      // queued items are not cancelled
    } else if (status == CacheItem.CacheState.DOWNLOADING) {
      // tell the downloader to cancel
      Intent cancel = new Intent("com.mivorio.dev711926.app762197.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      cancel.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", item);
      startService(cancel);
    }
  }

  /**
   * Returns true once deletion has been accepted, not when it has finished; the real outcome
   * arrives later as a DELETED or ERROR broadcast from the callback. Returns false if downloads
   * are turned off or the item was never downloaded.
   */
  public final boolean deleteItem(final String item) {
    if (cache == null || item == null || item.length() <= 0 || !FileDownloaderSettings.isEnabled()) {
      return false;
    }
    if (!cache.isDownloaded(item)) {
      return false; // not isDownloaded
    }
    final String path = cache.getString(item);
    // A downloaded item with no stored path has nothing to remove, so it counts as done without
    // changing its state.
    if (path == null || path.length() <= 0) {
      return true;
    }
    final File file = new File(path);
    if (file.exists()) {
      FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
        @Override
        public void onResult(boolean success) {
          if (success) {
            cache.putBoolean(item, false); // isDownloaded
            cache.putStatus(item, CacheItem.CacheState.READY); // set to ready
            broadcastDeleted(item, path);
          } else {
            // This getString is Context's resource overload taking an int id, not the CacheStore
            // accessor of the same name, and it formats the path into the message.
            broadcastDeleteError(item, getString(R.string.unable_to_delete_file, path));
          }
        }
      });
      deleter.execute(path);
    } else {
      cache.putBoolean(item, false); // isDownloaded
      cache.putStatus(item, CacheItem.CacheState.READY);
    }
    return true;
  }

  final void broadcastDeleted(final String item, final String path) {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.DELETED");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", item);
    status.putExtra("com.mivorio.dev711926.app762197.extra.TO_PATH", path);
    sendBroadcast(status);
  }
  
  /**
   * Uses the same ERROR action as broadcastError, but also carries the message under ERROR_MESSAGE
   * and the item under FILE.
   */
  final void broadcastDeleteError(final String item, final String message) {
    Intent status = new Intent();
    status.setAction("com.mivorio.dev711926.app762197.AudioCache.broadcast.ERROR");
    status.addCategory(Intent.CATEGORY_DEFAULT);
    status.putExtra("com.mivorio.dev711926.app762197.extra.ERROR_MESSAGE", message);
    status.putExtra("com.mivorio.dev711926.app762197.extra.FILE", item);
    sendBroadcast(status);
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // Each bind gets a binder wrapping this service so clients can call its public methods
    // directly.
    return new ServiceBinder<>(this);
  }

  @Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again after all have left.
		return true;
	}

  /**
   * Receivers are registered only if their field is null, so a repeated call adds no duplicates;
   * onDestroy nulls the fields so a later create registers them again.
   */
  @Override
  public void onCreate() {
    // The maps have no Context, so the folder for downloaded files is set here, once for all maps.
    AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
    // The constructor has normally filled the map already; this covers a null map or the shared
    // EMPTY instance, which should not receive puts.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    cache.addChangeListener(new StatusChangeListener() {
      @Override
      public void onStatusChanged(String item, CacheItem.CacheState status) {
        broadcastStatus(item, status);
        if (listener != null) {
          listener.onStatusChanged(item, status);
        }
      }
    });
    if (downloaderReceiver == null) {
      // One receiver per helper service; the downloader filter covers all four actions
      // FileDownloaderReceiver checks.
      IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev711926.app762197.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev711926.app762197.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.mivorio.dev711926.app762197.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev711926.app762197.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.mivorio.dev711926.app762197.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.mivorio.dev711926.app762197.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.mivorio.dev711926.app762197.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, saverFilter);
        saving = false;
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev711926.app762197.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.mivorio.dev711926.app762197.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.mivorio.dev711926.app762197.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, loaderFilter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * From Android 13 on, the export flag is passed and set to not exported, so broadcasts from
   * other apps do not reach these receivers.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Returning START_NOT_STICKY below means Android does not restart the service with a null
    // intent after killing it.
    String action = intent.getAction();
    if (action.equals("com.mivorio.dev711926.app762197.AudioCache.action.START")) {
      // nothing to do, onCreate has already set up the service
    } else if (action.equals("com.mivorio.dev711926.app762197.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra(
          "com.mivorio.dev711926.app762197.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        // Without a file name, save and load both fall back to the same default file, so the two
        // actions pair up.
        filename = "com.mivorio.dev711926.app762197_cache.dat";
      }
      saveCache(filename);
    } else if (action.equals("com.mivorio.dev711926.app762197.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra(
          "com.mivorio.dev711926.app762197.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.mivorio.dev711926.app762197_cache.dat";
      }
      loadCache(filename);
    } else if (action.equals("com.mivorio.dev711926.app762197.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.mivorio.dev711926.app762197.AudioCache.action.DOWNLOAD")) {
      // The downloader's OVERWRITE extra is passed as download's force argument, skipping the
      // already-downloaded shortcut.
      download(intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FROM_URI"),
          intent.getBooleanExtra("com.mivorio.dev711926.app762197.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", false));
    } else if (action.equals("com.mivorio.dev711926.app762197.AudioCache.action.DELETE")) {
      deleteItem(intent.getStringExtra("com.mivorio.dev711926.app762197.extra.FROM_URI"));
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Receivers are removed first, so the saver's reply to the final save below is not handled by
   * this instance.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    // Skipped by saveCache when nothing was loaded, because loadedFile is then empty.
    saveCache(loadedFile);
    if (cache != null) {
      cache.addChangeListener(null);
    }
    // After this every accessor returns its default and loadCache and saveCache do nothing until
    // onCreate sets up a map again.
    cache = null;
  }
}
