package com.mivorio.dev711926.app762197;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlists
 * tasks requested in an intent: loading playlists from files, expanding
 * them with track details and saving them to files.
 */
public class Audio279514_PlaylistManager extends IntentService {

	/**
	 * Playlist load action: loads a playlist from a file.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.action.LOAD";

	/**
	 * Playlist save action: stores the current playlist in a file.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.action.SAVE";

	/**
	 * Playlist expand action: builds up detailed track information for
	 * the current playlist from string array resources.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.action.EXPAND";

	/**
	 * Intent cancel request: asks whatever operation is in progress to
	 * terminate as soon as possible.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev711926.app762197.PlaylistManager.extra.";

	/**
	 * Name of a file: either where to store or from where to load a
	 * playlist, depending on the action.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Maximum age in milliseconds of a playlist to be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// One day
	private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Resource id of an array of strings naming the file of each track.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Resource id of an array of strings containing the titles for each
	 * track in the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * Resource id of an array of strings containing descriptions for each
     * track in a playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Resource id of an array of strings, each denoting the type
     * of a track in a playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Save the playlist to a file immediately after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.";

	/**
	 * Error broadcast: something failed or was cancelled, indicated by
     * the extra EXTRA_STATUS set to one of the statuses
     * defined in the enumeration <code>PlaylistStatus</code>.
	 */
	public  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Successful playlist load broadcast: set alongside
	 * the filename from which the playlist was loaded.
	 */
	public  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Playlist not loaded broadcast: a playlist was not loaded,
     * the reason being given by the EXTRA_STATUS code.
	 */
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Successful playlist save broadcast: set alongside the
	 * EXTRA_FILENAME to which the playlist was saved.
	 */
	public  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Playlist expanded broadcast, accompanied by
	 * the playlist id (EXTRA_PLAYLIST_ID).
	 */
	public  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Playlist id or identifier.
	 */
	public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Status code describing the status of the playlist manager
     * at the moment of terminating. This is broadcast along with
     * <code>BROADCAST_ERROR</code> and
     * <code>BROADCAST_PLAYLIST_NOT_LOADED</code> broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// The playlist most recently loaded or expanded by the service.
	private static Playlist currentPlaylist = null;

	// Keep internal state regarding loading or cancellation
	private volatile Playlist.PlaylistFileHandler loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * currentPlaylist is static and not volatile. It is written on the worker thread, so readers
	 * on other threads are not guaranteed to see the latest value.
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	// Load a playlist, returning null if it is missing, stale or unreadable
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist p = null;
		loader = new Playlist.PlaylistFileHandler();

		if (loader != null) {
			try {
				long curtime = System.currentTimeMillis();
				loader.load(this, filename);

				// A failed load sets ERROR_LOADING; a cancelled one leaves the status to the
				// caller, which reports it with a cancel error.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Age is measured from the time read before loading, not after. The check uses the
				// playlist's stored timestamp. For example, a timestamp of 1000 and a current time
				// of 86401001 give an age of 86400001, which is stale under the default one-day
				// limit.
				long age = curtime - loader.timestamp;

				// A maxAge of zero or less turns the age check off. A timestamp in the future
				// (negative age) counts as stale whenever the check is on.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					p = null;
				} else {
					p = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
				p = null;
			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;
			}
		}

		return p;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding to
	 * the service. A stored name that does not match a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This key must match the one in setStatus, or readers and writers will use different
		// preference files.
		String PREFS_KEY = "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager";
		SharedPreferences sp = ctxw.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

		return;
	}

	// Save a playlist to the specified file
	private void savePlaylist(Playlist p, String filename) {

		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileHandler(p);

			if (loader == null) {
				return;
			}

			boolean isError = false;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException ioError) {
				ioError.printStackTrace();
				isError = true;
			}

			if (!isError) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);

				return;
			}
		}

		// Reached both when the save throws and when the playlist or filename is null or empty.
		// The status is still SAVING at this point in both cases.
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);

		return;
	}

	// Set the service status in its Shared Preferences
	private void setStatus(PlaylistStatus status) {

		// The in-memory copy is what broadcastError and the not-loaded broadcast send as
		// EXTRA_STATUS, so setStatus must be called before those broadcasts.
		this.status = status;

		String PREFS_KEY = "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager";
		SharedPreferences sp = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null) {
				ed.putString("STATUS", status.name());
				// Uses commit rather than apply, so the status is written synchronously before any
				// broadcast that follows. A receiver that calls getStatus then sees the new value.
				ed.commit();
			}
		}

		return;
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);

		return;
	}

	static boolean isExpanding(ContextWrapper ctxw) {
		return getStatus(ctxw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {

		PlaylistStatus status = getStatus(ctxw);

		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxw) {

		PlaylistStatus status = getStatus(ctxw);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	public Audio279514_PlaylistManager() {
		super("Audio279514_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A save in progress is never cancelled when the service is destroyed, so a playlist file
		// is not left half written. Any running or pending expansion is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get the filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Maximum age of the playlist in milliseconds (one day by default)
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The cancel check comes after the load returns, because onStartCommand can set
				// the flag or mark the loader while the load is running. A playlist that finished
				// loading is still thrown away if a cancel arrived meanwhile.
				if (this.cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast whether the playlist was loaded
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The loaded playlist is published before the broadcast, so receivers see
						// it through getCurrentPlaylist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);

					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Resources res;
				Playlist p = currentPlaylist;

				if (p != null) {
					final String playlistId = p.id;

					// A missing extra gives resource id 0. getStringArray then throws
					// Resources.NotFoundException, which is not caught in this method.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) is not caught here. In that case savePlaylist
					// rejects it and broadcasts a save error after the expanded broadcast has
					// already been sent.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						if (p != null && (res = this.getResources()) != null) {
							expander = new Playlist.PlaylistBuilder(p.id, p.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// These fields are copied from the current playlist so the
								// expanded playlist keeps its metadata. Only the tracks come from
								// the resource arrays.
								expander.annotation = p.annotation;
								expander.image = p.image;
								expander.info = p.info;
								expander.creator = p.creator;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					}

					// The cancel check comes before the result check, so a cancel during addTracks
					// is reported as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one before the broadcast
							// is sent, so receivers that call getCurrentPlaylist get the expanded
							// version.
							currentPlaylist = p;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(broadcast);

						}

						// The save happens only after the expanded playlist becomes current and
						// the expanded broadcast has been sent.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service once the worker thread is free. The cancelled flag stays set
				// on this instance, so later intents reaching this same instance are reported as
				// cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
