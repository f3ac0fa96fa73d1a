/*
 * IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * LOAD, EXPAND and SAVE intents one at a time in onHandleIntent. Each step records its progress
 * through setStatus, which writes the status both to a field and to private shared preferences, so
 * other components can read it through the static getStatus helpers. Results leave as broadcasts
 * (loaded, not loaded, expanded, saved, error), and a loaded or expanded playlist is stored in the
 * static currentPlaylist. EXPAND and SAVE read currentPlaylist, so a LOAD or a setCurrentPlaylist
 * call must come first. A CANCEL intent, seen in onStartCommand, marks the running load or build
 * as cancelled and stops the service.
 */
package com.mivorio.dev711926.app762197;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279496_PlaylistManager extends IntentService
{
    /**
     * Handler for the current load or save, replaced on each loadPlaylist or savePlaylist call;
     * volatile because onStartCommand and onDestroy read it from the main thread.
     */
    private volatile Playlist.PlaylistFileHandler playlistFile;
    /**
     * Builder for the current expansion, set in startPlaylistExpander and cancelled by CANCEL or
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status passed to setStatus; its name goes into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this instance; once true, a LOAD result is reported as
     * CANCELLED_LOADING and EXPAND stops before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; written after a successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last recorded step even after
     * the service has stopped; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager", Context.MODE_PRIVATE);

        final String key = "STATUS";
        if(prefs != null && prefs.contains(key)) {
            status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True while the last recorded step is a load or an expansion; a stored EXPANDING makes this,
     * isSavingOrExpanding and isExpanding all true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        //noinspection RedundantIfStatement
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public Audio279496_PlaylistManager() {
        super("Audio279496_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a LOAD or
     * EXPAND is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null) {
            final String action = intent.getAction();

            if("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    // Marks the running handler as cancelled so the LOAD branch reports
                    // CANCELLED_LOADING once load returns.
                    playlistFile.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a pending or running load
                // or build but not a save.
                stopSelf();
            }
        }
        
        // CANCEL is still passed on and queued; onHandleIntent ignores it because it matches none
        // of its actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel load/expand on destroy, but don't cancel save.
        if ( status != PlaylistStatus.SAVING && playlistFile != null
                            && (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename fails at once; otherwise the playlist is published, or
            // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as NOT_FOUND, STALE
            // or ERROR_LOADING.
            if ("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms; zero or
                // below turns the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any cancellation wins over a loaded playlist, including a cancelled expander
                    // left over from an earlier EXPAND.
                    if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadComplete = new Intent();
                                loadComplete.setAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadComplete.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save playlist in global variable for local service clients.
                                currentPlaylist = playlist;

                                loadComplete.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(loadComplete);
                            }
                        } else {
                            final Intent loadFailed = new Intent();
                            loadFailed.setAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set in loadPlaylist, for example STALE for a file older
                            // than the limit.
                            loadFailed.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.STATUS", status.name());
                            loadFailed.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadFailed);
                        }
                    }
                }
            } else if ("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND rebuilds currentPlaylist with tracks taken from four string-array
                // resources and may then save the result.
                setStatus(PlaylistStatus.EXPANDING);

                // NOTE: Assume that a different playlist hasn't been loaded 
                // in the mean time.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Four parallel resource ids, passed on as files, titles, descriptions and
                    // track types.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point skips the build entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if(resources != null) {
                            playlist = startPlaylistExpander(playlist, resources, filesResId, titlesResId,
                                    descriptionsResId, trackTypesResId);
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A builder cancelled during the build reports CANCELLED_EXPANDING even if
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        // The playlist is published and broadcast before any save, so listeners
                        // get PLAYLIST_EXPANDED first and the status then moves on to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandComplete = new Intent();
                            expandComplete.setAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandComplete.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save playlist in global variable for local service clients.
                            currentPlaylist = playlist;

                            expandComplete.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(expandComplete);
                        }
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without failure or cancellation and is fresh;
     * every other outcome returns null and leaves its reason in status. startTime is taken before
     * load, so the time spent loading does not count towards the file's age.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Load playlist from file that is not too old.
        playlistFile = new Playlist.PlaylistFileHandler();
        if (playlistFile != null) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // A cancel is reported by the caller; a failure is a load error.
                    if(playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillis 86,400,000, a file stamped two hours before
                    // startTime has fileAge 7,200,000 and is FRESH; a timestamp after startTime
                    // gives a negative age and is STALE.
                    final long fileAge = startTime - playlistFile.timestamp;
                    if(maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // TODO: handle exception
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Seeds a new builder with the given playlist's id, title, creator, info, annotation and
     * image, then adds the four resource arrays as tracks. The builder is stored in expander so
     * CANCEL and onDestroy can cancel it mid-build.
     */
    private Playlist startPlaylistExpander(Playlist playlist, Resources resources, final int filesResId, final int titlesResId,
                                       final int descriptionsResId, final int trackTypesResId) {
        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        if(expander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            final Playlist.PlaylistBuilder playlistExpander = expander;
            playlistExpander.creator = playlist.creator;
            playlistExpander.info = playlist.info;
            playlistExpander.annotation = playlist.annotation;
            playlistExpander.image = playlist.image;
            return playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        }

        return null;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException from save all fall through to ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFileHandler(playlist);
            if(playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent saveComplete = new Intent();
                    saveComplete.setAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    saveComplete.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saveComplete);
                    // Returning here skips the error path below, which every other route reaches.
                    return;
                } catch (IOException e) {
                    // TODO: handle exception
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus elsewhere sees it at once; callers run on the worker thread, so the blocking write
     * stays off the main thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

        return;
    }

    /**
     * Sends ERROR with the current status name, adding filename and playlist id only when
     * non-null: LOAD and SAVE pass a filename, and EXPAND passes a playlist id or neither when
     * there is no playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent error = new Intent();
        error.setAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            error.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            error.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);

        return;
    }
}
