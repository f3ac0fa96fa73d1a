/*
 * Runs a screen that lists one playlist of audio tracks with play, pause, seek, previous, next,
 * shuffle and repeat controls, and lets the user share a track, view its details or set it as a
 * ringtone, notification or alarm sound. Playback is handled by a bound AudioService and caching
 * by a bound AudioCacheService. The activity sends them commands as intents and follows their
 * state through broadcasts, which AudioServiceReceiver turns into seek bar, title and button
 * updates only while the service plays this same playlist. The playlist is either built from
 * resource arrays or loaded, expanded and saved by Audio279514_PlaylistManager, which passes it
 * through a static field while PlaylistManagerReceiver applies the results. onStart binds the
 * services and registers the receivers and onStop undoes all of it, so service and view references
 * can be null outside that window.
 */
package com.mivorio.dev711926.app762197;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio279514 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Request codes for the three sound types. Each value is stored in pendingType, passed to
     * requestPermissions as the request code, and mapped back to a RingtoneManager type in
     * saveWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to retry
     * the pending save once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids used only with showDialog, removeDialog, onCreateDialog and onPrepareDialog, so
     * sharing numeric values with the request codes above causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Keys for the saved instance bundle, which lets track info, the fetch in progress, refresh
     * state and the status text survive a recreation such as a rotation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in this activity's private preferences, written by savePlaybackPosition; only the list
     * index is read back here, by refreshList.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYBACK_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the MUSIC_PREFS_NAME preferences holding the enum names of the shuffle and repeat
     * modes, read by getShuffleMode and getRepeatMode on every call.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Name of the shared preferences file that holds shuffle and repeat mode, so both settings
     * persist between launches.
     */
    private static final String MUSIC_PREFS_NAME = "com.mivorio.dev711926.app762197.AudioActivity";

    /**
     * File name handed to the playlist manager for load, save and expand, so all three actions
     * work on the same stored copy.
     */
    private static final String FILE_NAME = "Audio279514_playlist.json";

    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing so
     * onSaveInstanceState can store it, and the receiver compares it with the no_track string to
     * decide whether to blank the title.
     */
    private  String statusText;
    private int toolbarColor;

    /**
     * String resource id of the app label, used for share text when no track text is available; -1
     * means not resolved yet, and onCreate fills it in.
     */
    int appLabelRes = -1;
    /**
     * The sound type and list position waiting on a permission grant; -1 in either means nothing
     * is pending. Both are set before a permission dialog opens and cleared once the request
     * finishes or is refused.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one
     * still showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for controls in the on and off states. applyColors replaces both with toolbar-derived
     * colors, so these values hold only until it first runs.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set and clears both, and onStart binds only if neither
     * is set, so no second bind is requested.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Switches that decide which entries onItemContextMenu offers and which actions
     * onContextItemSelected will carry out.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * The cache service while bound; cacheBound is true from a successful bindService call, before
     * the connection arrives, and is cleared on disconnect or in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStore pendingTask;
    /**
     * The most recent cache sync run; syncCache cancels it before starting a new one and onStop
     * cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list this screen shows. It may be replaced by a loaded or expanded list from the
     * manager, or by the service's own instance when both hold the same tracks.
     */
    private Playlist playlist;
    /**
     * Which visibility the next blink step sets for the current time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; track info results
     * are shown through it.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private View trackInfoView; // must hang on to this while dialog is showing
    // Used temporarily while supporting call to show dialog:
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY; // save scroll position
    /**
     * Track whose info is being fetched. It is stored as a parcelable in the saved state, so a
     * fetch interrupted by rotation counts as showing info on restart.
     */
    AudioItem pendingTrackItem;
    /**
     * The background task fetching track info; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when its result is shown.
     */
    Loadable infoTask;
    /**
     * URL compared with a live stream's URL by hasChangedBadHtml. It is volatile so a write on any
     * thread is seen by main-thread reads.
     */
    volatile String lastBadHtml;

    /**
     * refreshNeeded keeps the refresh item in the options menu. progressPending records a spinner
     * request made before that menu item existed; onCreateOptionsMenu applies it later.
     */
    private boolean refreshNeeded, progressPending;
    /**
     * True when the playlist has external sources to expand; it decides whether onStop saves the
     * list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection plays from track 0, and the flag is
     * then cleared.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set when a configuration-change instance is being retained and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Views looked up lazily by the setters below; onStop drops trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has none; showRefreshProgress and
     * hideRefreshProgress put a spinner on it.
     */
    private MenuItem refreshMenuItem;
    private static boolean isFirstRun = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Shared helper that decides whether the parent screen can be reached, for isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper =
            new MivorioActivity.NavigationHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The BroadcastReceiver used to receive the results
     * from the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded list replaces the current one, takes over the current repeat and shuffle
            // settings, is merged with whatever the service plays, and is saved again.
            if ("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if it is idle or already on this playlist
                boolean handToService = audioService != null && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                // Keep the current repeat and shuffle settings for the loaded playlist
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager hands its result over through a static field; if nothing is there,
                // the broadcast changes nothing.
                Playlist loadedPlaylist = Audio279514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // mergePlaylist carries the service's current track into the new list and
                    // gives the list to the service, so the row being played stays marked after
                    // the swap.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Make sure the loaded playlist is saved for next time
                    savePlaylist();
                    // Done only when the service was idle or on the old version of this list, so a
                    // service playing another screen's list keeps it.
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time if the service is paused on this list, as after
                    // reopening the screen while paused.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy came back, so the playlist is built from its sources
                // instead; expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except the list is not saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean handToService = audioService != null && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));

                // Keep the current repeat and shuffle settings for the expanded playlist
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio279514_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no list came back, so the spinner never stays up after an expand
                // finishes.
                hideRefreshProgress();
            } else if ("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // We don't need to do anything here
            } else if ("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; valueOf throws IllegalArgumentException for
                // any other string. Only ERROR_EXPANDING clears the spinner.
                String status = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev711926.app762197.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The BroadcastReceiver for playback and streaming actions (playing, pausing, etc.)
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcasts are sent by the playback service for any playlist, so each one is
            // checked against this screen's list first.
            String action = intent.getAction();
            // Only process broadcasts while the service plays this playlist
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or is not a PlaybackState name is ignored.
                    if (!AudioService.isState(stateText)) {
                        return;
                    }
                    // Safe after the isState check above, which ensures the text is a
                    // PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Playback is about to start, so the pause button is shown and the time is
                        // reset to zero before the first position update arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The title is blanked unless it already reads no_track, so that message
                        // stays visible after a stop.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopBlink();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the new duration and restarts the once-a-second
                            // progress updates.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlink();
                            break;
                        // While paused, the current time blinks instead of advancing.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows draw per-track state icons, so the whole list is redrawn after each
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Brings cache entries in line with the new state, for example marking the
                    // current track as playing or paused.
                    syncCache();
                } else if ("com.mivorio.dev711926.app762197.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position in milliseconds, the same unit as the seek bar's maximum, which
                        // updateSeekBar sets from getDuration.
                        int position = intent.getIntExtra("com.mivorio.dev711926.app762197.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev711926.app762197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; a real text is blanked only while
                    // the service is stopped and this screen already shows a message other than
                    // no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))) {
                            // Don't show metadata when service is stopped and this
                            // activity has something else to show
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev711926.app762197.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here
                } else if ("com.mivorio.dev711926.app762197.broadcast.ERROR".equals(action)) {
                    // A message from the service replaces the title; a missing message leaves the
                    // title as it was.
                    String errorText = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service's binder holds a reference to the service, which is then used directly
            // for state queries and playlist handoff.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar and buttons from the service's state, since broadcasts sent
            // before binding were missed.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists: the service's list is adopted when it has the same
            // tracks, and an empty service is given this list.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Only take over the service's playlist if it has the same tracks as this one
                    if (playlist.matches(currentPlaylist)) {
                        // Sharing one instance means index changes made by the service are visible
                        // in this screen's rows.
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        // Connecting does not start playback; only explicit play commands do.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service isn't playing anything, so assign it this playlist:
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Done after the playlist handoff above, so playTrackAt plays from a list the
                // service already holds.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Icons are redrawn from the stored preferences, which may differ from what the
            // service reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder holds a reference to the cache service, which the sync task and context
            // menu then call directly.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Opens this screen's cache file in the service before the first sync reads entries
            // from it.
            cacheService.queueCache("Audio279514_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing pendingTask together with the flag means no task remains queued against a
            // service that has gone.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the current time display while blinking
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Leaves the time visible when blinking stops, so it is not stuck hidden partway through a
     * blink.
     */
    private void stopBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Converts a RingtoneManager type into the label used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Posts itself again every 1000 ms while the service is playing, so one call starts a loop
     * that ends once playback stops, the service is gone or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means the position is unknown; the text then shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on each call, because onStop drops it. It is enabled only
     * while the service plays this playlist, so the user cannot seek another screen's track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                // Duration and position are only read once the player is prepared; before that the
                // bar sits at zero.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means unknown and shows 0:00 as the total. For example,
                    // 185000 ms is passed through TimeFormatter for display.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the progress loop only while playing; a paused track keeps its
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call. Only user drags seek, and only on
                // this playlist; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Seeking is disabled while the service is missing or playing another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only when playback is running on this playlist; otherwise play shows.
     * When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean ourMusicIsPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourMusicIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourMusicIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text before touching the view, so statusText is correct even when the view cannot
     * be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Returns the bar and time label to zero, as after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the preferences. commit
     * writes synchronously, so getRepeatMode reads the new value right away. A null or empty
     * message shows no toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences pref = getSharedPreferences(MUSIC_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(KEY_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffling the local list reorders it. The service's list is reshuffled only when there is no
     * local list or isSameOrder reports a different order. Switching to SEQUENTIAL only changes
     * the mode and leaves the order as it is.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && (playlist == null || !currentPlaylist.isSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences pref = getSharedPreferences(MUSIC_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Play, pause and stop go to the service as intents; previous, next, shuffle and repeat are
     * handled here when the service is not playing this list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getId() == R.id.play) {
            if (audioService != null) {
                // The service is given this list before each play, so pressing play always plays
                // this screen's list, starting at its current index or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio279514.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev711926.app762197.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio279514.this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio279514.this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            // Moves the service to the previous track when it is playing this list; otherwise only
            // the list's pointer moves and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio279514.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                // This button doesn't start playing the given track; just updates pointer in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Just update status icons:
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio279514.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // This button doesn't start playing the given track; just updates pointer in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Just update status icons:
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast that names the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The main gate for playback UI: true only when both the service and the local list exist and
     * the list matches the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, such as on a device
     * without telephony, makes ringtones unavailable.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks up the cached file path the service stores under the URI and checks that the file
     * exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getString(uri)).exists();
    }

    /**
     * Joins the title with any artist, album and year. For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)", followed by the URL when showsUrl is true. Without a
     * title the URL is used, or an empty text, and the result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Negative positions, such as an item no longer bound to a row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list pointer to the position, then has the service play that index. If the adapter
     * has no item there, it returns after moving the pointer and nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        // The list and index are handed over before the intent is sent, so the service plays from
        // this screen's list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio279514.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev711926.app762197.extra.TRACK_INDEX", position);
            startService(intent);
            // Force the title to be refreshed once playback starts
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the connection
            // callback then refreshes the seek bar; when bound, it is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the list position;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only when the device has telephony.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position from onItemContextMenu and the group id selects the action.
     * Handled groups return true; unknown groups or a -1 position go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didSomething = false;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access is checked first; if it is missing, the user is sent
                    // to grant it, and the storage permission is requested afterwards.
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            saveWithPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            saveWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            saveWithPermission(REQUEST_WRITE_STORAGE_ALARM, position);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String nowPlayingText = buildNowPlayingText(playlistItem);
                                // Falls back to the app label when the track yields no text.
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppLabels.getLabel(Audio279514.this, appLabelRes);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                shareIntent = null;
                                Toast.makeText(Audio279514.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareIntent = null;
                            Toast.makeText(Audio279514.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            playlistItem.stream.isLive();
                            // The track is stored before showDialog, because onPrepareDialog reads
                            // it to start the info fetch.
                            pendingTrackItem = playlistItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download this URI to cache:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;
                            // Groups 11 and 12 differ only in autoplay. When the cache service is
                            // not bound, the same download is sent as a DOWNLOAD intent instead.
                            if (playlistItem.isDownloadable()) { // only HTTP files can be streamed to cache
                                if (!playlistItem.stream.isLive()) { // no need to cache a live stream
                                    if (cacheService != null) {
                                        cacheService.download(uri, false, true);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev711926.app762197.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", uri);
                                        i.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", true);
                                        startService(i);
                                    }
                                    getAnalyticsPrefix();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download this URI to cache without autoplay:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;
                            if (playlistItem.isDownloadable()) { // only HTTP files can be streamed to cache
                                if (!playlistItem.stream.isLive()) { // no need to cache a live stream
                                    if (cacheService != null) {
                                        cacheService.download(uri, false, false);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev711926.app762197.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", uri);
                                        i.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;
                            cacheService.cancelDownload(uri);
                        }
                    }
                    break;
                case 14:
                    // Same as clicking the list item:
                    playTrackAt(position);
                    getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Same as clicking the list item:
                    playTrackAt(position);
                    getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when this list is playing and the position is its
                    // current track, so a menu on another row does nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio279514.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio279514.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Reset this cache item so it can be downloaded again
                    if ((audioService != null) && (playlist != null)) {
                        boolean success = false;
                        if (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentTrack(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.urlAt(position), 0);
                            }
                            success = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.urlAt(position), 0);
                                success = true;
                            }
                        }
                        if (success) {
                            // Just update status icons:
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // Deletes the cached item through the bound service, or by a DELETE
                            // intent when it is not bound.
                            String uri = playlistItem.url;
                            if (cacheService != null) {
                                cacheService.deleteItem(uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev711926.app762197.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            didSomething = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return didSomething;
    }

    /**
     * Saves the type and position first, so the dialog callbacks and the permission result can
     * find them. If storage access is already granted, the sound is set at once and the pending
     * values are cleared.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission has not been granted; should we explain why it is needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio279514.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Before Android M no runtime grant exists, so writing settings is always allowed there.
     */
    private boolean canWriteSystemSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this)));
    }

    /**
     * Stores the pending values, then explains why and opens the system write-settings screen for
     * this package; onActivityResult retries the save with those values.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show the Manage Write Settings activity; the request is retried on return
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev711926.app762197"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable already set; other modes restore the
     * plain shuffle drawable in the off tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuf = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuf != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuf.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuf.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuf.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable in the on tint, ALL_TRACKS the plain drawable in the
     * on tint, and OFF or any other mode the plain drawable in the off tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to build the list from the resource arrays and external sources. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner stays up until one of
     * them is handled.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio279514_PlaylistManager.class);

        // Build an unpopulated Playlist which can be expanded in the Service:
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.filename = "Audio279514/playlist_762197_711926_279514";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // Store it in the manager's static field, then start the expand action:
        Audio279514_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio279514_track_files);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio279514_track_titles);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio279514_track_descriptions);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio279514_track_types);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", FILE_NAME);
        // Saving after expanding means the next start can load the stored copy instead of
        // expanding again.
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The playlist is placed in the manager's static field before the intent is sent, so the save
     * works on the current list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.action.SAVE", null,
                this, Audio279514_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", FILE_NAME);
        // The playlist to save is handed to the manager through its static field
        Audio279514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Requests the stored copy. The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver expand instead. onCreate passes 0 while track info is shown and one day
     * otherwise.
     */
    private void loadPlaylist(long millis) {
        Intent intent = new Intent("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.action.LOAD", null,
                this, Audio279514_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", FILE_NAME);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

    /**
     * Looks up the time view once and reuses it; text set before the layout has the view is
     * dropped.
     */
    private void setCurrentTime(String displayedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(displayedTime);
        }
    }

    private void setTotalTime(String displayedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(displayedTime);
        }
    }

    /**
     * Creates the managed dialogs. The track info view is kept in a field so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means a later recreation does not reopen the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

                break;
            case DIALOG_GET_TRACK_INFO: {
                // An indeterminate progress dialog shown while info is fetched; cancelling it
                // stops the task and forgets the track.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true); // interrupt the worker thread
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Saved in the bundle, so the info dialog is refilled and shown again after recreation;
     * onPrepareDialog fills it only while this is set.
     */
    boolean showingTrackInfo; // must save rotated state

    /**
     * May be called from a background callback, so the work is posted to the main thread. The flag
     * is set before showDialog because onPrepareDialog fills the view only when it is set.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfoText(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Called by Audio279514_MetadataCallback and Audio279514_InfoWithoutMetadata before
     * showDialog(DIALOG_TRACK_INFO): the info task is done, so it and its track are dropped, and the
     * dialog opens at the top.
     */
    void prepareTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Runs before every showing, including the automatic reshow after recreation. For the info
     * dialog it fills each section from the trackInfo fields; for the progress dialog it starts
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only when the text is
                    // non-empty, and hides all three otherwise; album, year, station and
                    // description follow the same rule.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the restored offset
                                // fits the content height. For example, a saved 240 returns the
                                // text to where it was before rotation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams get station statistics through an HTML fetch unless this URL equals
                // lastBadHtml; in that case the info is shown without statistics.
                if (trackItem.stream.isLive()) {
                    if (hasChangedBadHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        // Audio279514_StreamInfoCallback shows the info, and keeps a bad status page in lastBadHtml
                        HtmlFetchTask streamTask = new HtmlFetchTask(new Audio279514_StreamInfoCallback(this, trackItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Audio279514_MetadataCallback fills the fields from the tags and shows the info dialog
                    if (trackItem.isLocal()) {
                        MetadataLoader loader = new MetadataLoader(new Audio279514_MetadataCallback(this, trackItem));
                        infoTask = loader;
                        try {
                            String fileName = trackItem.url;
                            // Asset paths are joined as folder "/" file. For example, folder
                            // "audio" and file "a.mp3" give "audio/a.mp3". A null or empty folder
                            // leaves the file name alone, as does a playlist still loading.
                            String assetRoot = playlist != null ? playlist.folder : null;
                            String filePath = (assetRoot != null && !"".equals(assetRoot))
                                    ? assetRoot + "/" + fileName
                                    : fileName;
                            // Assumes the file is stored uncompressed in the assets, since openFd
                            // throws IOException otherwise, which the catch below turns into info
                            // without metadata.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio279514_InfoWithoutMetadata(this, trackItem));
                            }
                        }
                    } else {
                        // Remote tracks have their tags read from the URL on a background task.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio279514_MetadataCallback(this, trackItem));
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // No track is pending, so the progress dialog is removed by a post, which runs
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, including every non-null URL while
     * lastBadHtml is null.
     */
    private boolean hasChangedBadHtml(String htmlUrl) {
        return ((htmlUrl != null) && (!htmlUrl.equals(lastBadHtml)));
    }

    /**
     * Fills the fields that onPrepareDialog reads. The empty info is matched by identity with
     * ShoutcastInfo.empty(), and the track then shows only its title and description. Artist,
     * album and year are always cleared here.
     */
    private void setTrackInfoText(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        } else {
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getName().length() > 0) {
                // A station name is added below the title after one blank line, so the title reads
                // title, empty line, station name.
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getName();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            StringBuilder sb = new StringBuilder();
            // An online of 0 reads as offline. Any other value reads as online.
            sb.append((shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            trackInfoShoutcast = sb.toString();
            trackInfoDescription = item.description;
        }
    }

    /**
     * Checks that external storage is mounted, the playlist exists, the index is valid and the
     * track is not live before handing the work to SetRingtoneService; each failed check shows its
     * own toast.
     */
    private void setRingtoneForItem(int audioIndex, int ringtoneType) {
        // Only proceed if there is an external storage to write this file to
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(audioIndex)
                        ? playlist.getItem(audioIndex)
                        : null;
                if (item != null) {
                    if (!item.stream.isLive()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on any device.
                        if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the track, the playlist's asset folder and the
                            // sound type. Its outcome comes back as RINGTONE_SET or ERROR
                            // broadcasts.
                            intent.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The user came back from the write-settings screen. If access was granted the pending
        // save continues with the storage check; otherwise the pending values are dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The Manage Write Settings activity has returned; check whether permission was granted
            if (canWriteSystemSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    saveWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the sound type constant, and the position comes from pendingIndex. After
     * any result, including codes passed to the superclass, the pending values are cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Empty or null text shows nothing, so callers can pass null to skip the toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsPrefix() {
        String className = "Audio".toLowerCase();
        return className + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279514_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A contrastColor of -1 means the on tint is derived from the toolbar theme; if the theme
     * attribute is 0 as well, the current activeColor stays. The off tint starts equal to the on
     * tint and is derived from the theme when one is set.
     */
    private void applyColors(int contrastColor) {
        if (contrastColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = contrastColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and the time and title text get the on tint; shuffle and
        // repeat start with the off tint until their icons are redrawn.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuf = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuf != null) {
            shuf.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls background unchanged; the control tints are updated
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(contrastColor);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item stays only while
     * refreshNeeded is set, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                MenuItem item = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        subMenu.findItem(R.id.shuffle_mode_off) :
                        subMenu.findItem(R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is invoked when an item in the menu has been selected.
     *
     * @param item The menu item selected by the user
     * @return True if the menu item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean invalid = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The visible row is saved before the list is rebuilt, so refreshList can scroll
                // back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    invalid = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    invalid = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    invalid = true;
                }
                break;
            case R.id.share:
                // Uses the service's now-playing text and current item when the service is
                // prepared; otherwise it builds text from this list's current item. When neither
                // yields text, the app label is used.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Build a now-playing string from the title and the current item's link
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppLabels.getLabel(this, appLabelRes);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                invalid = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                invalid = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                invalid = true;
                break;
        }
        return !invalid || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the control bar and list, restores dialog and refresh state from the bundle, then
     * gets a playlist: it builds one from resources, asks the manager for a saved copy, or waits
     * for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279514_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps its own root id.
            controls.setInflatedId(-1);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                // No layout was inflated, so hide the ViewStub:
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; later starts reuse it.
        if (appLabelRes == -1) {
            appLabelRes = AppLabels.getLabelResource(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // A fetch that was still running also counts as showing info, so the stored playlist
            // is loaded regardless of age.
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        needsPlaylistRefresh = false;
        // When the manager is idle, this screen starts the work; when it is loading or expanding,
        // a broadcast will deliver the list.
        if (!Audio279514_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio279514_track_types, R.array.Audio279514_track_files);
            if (playlistExpandable) {
                // There is an external playlist to expand, so make it happen:
                refreshNeeded = true;
                long maxAgeMillis;
                if (showingTrackInfo || showingInfo) {
                    // Track info is being shown, so use any saved playlist regardless of age
                    maxAgeMillis = 0;
                } else {
                    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. A stored copy
                    // older than this is not used.
                    maxAgeMillis = 24 * 60 * 60 * 1000; // refresh after 1 day
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build an internal playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.filename = "Audio279514/playlist_762197_711926_279514";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio279514_track_files,
                        R.array.Audio279514_track_titles, R.array.Audio279514_track_descriptions,
                        R.array.Audio279514_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here, because no saved state
            // supplies it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio279514_track_types, R.array.Audio279514_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The service is already expanding, wait for the broadcast to arrive
            if (Audio279514_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops the info task and the blinking, and drops the service reference so later callbacks
     * find no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true); // interrupt the worker thread
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkController.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are stored each time the screen leaves the
        // foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, with -1 from an empty list turned into 0, together with
     * the playback state and current index. refreshList scrolls back to that row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int lastRowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastRowIndex == -1) {
                lastRowIndex = 0;
            }
            SharedPreferences prefs  = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(KEY_LIST_INDEX, lastRowIndex); // used next time this activity starts up
                    if (playlist != null) {
                        ed.putString(KEY_PLAYBACK_STATE, playlist.playbackState.name());
                        ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back. The scroll offset is stored only while the info dialog is
     * showing with its view; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback and cache services and registers the three receivers, each only when not
     * already done. The seek bar is then refreshed, since it was dropped in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev711926.app762197.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService; on connect it opens this screen's cache file
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev711926.app762197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev711926.app762197.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev711926.app762197.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev711926.app762197.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev711926.app762197.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279514.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio279514_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A sync in progress is cancelled so it does not touch the cache service after unbinding.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is undone too, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped because the screen may be recreated or its views replaced before the next start;
        // the setters look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * For expandable lists, a list that was expanded is expanded again, and one that was saved is
     * reloaded if no more than a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio279514_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives the loaded list to the service and carries over the track the service is playing. If
     * the service's list differs and does not match the loaded one, the service keeps its list.
     * Callers set playlist to the loaded list before calling.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                // Playlist.sync() is called before comparing the service's playlist with the loaded
                // one.
                Playlist.sync();
                if (!curPlaylist.isIdenticalTo(playlist)) { // lists are not the same
                    if (!curPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Keep the position of the track the service is playing
                    int playPosition = -1;
                    // With no current index, the playing item is looked up in the loaded list by
                    // item and then by URL. For example, an item at index 3 there makes 3 the
                    // loaded list's current index.
                    int currentIndex = curPlaylist.getCurrentIndex();
                    if (currentIndex == -1) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playPosition = loadedPlaylist.indexOf(audioItem);
                            if (playPosition == -1) { // try URI this time
                                playPosition = loadedPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                    } else {
                        AudioItem curItem = curPlaylist.getItem(currentIndex);
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (AudioItem.isSame(curItem, playingItem)) {
                            playPosition = currentIndex;
                        } else {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                playPosition = loadedPlaylist.indexOf(audioItem);
                                if (playPosition == -1) { // try URI this time
                                    playPosition = loadedPlaylist.indexOfUrl(audioItem.url);
                                }
                            }
                        }
                    }
                    // An index that was not found stays -1, so the loaded list's current track is
                    // not changed.
                    if (loadedPlaylist.isValidIndex(playPosition)) { // see if track is in downloaded playlist
                        loadedPlaylist.setCurrentIndex(playPosition);
                    }
                }
                // Copies the service's state so rows show the playing or paused track correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Assign the merged playlist to the service
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as item and context-menu listener;
     * afterwards it only swaps the list. It then scrolls to the row saved by savePlaybackPosition,
     * 0 if none.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio279514);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastRow = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastRow);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Starts from the top only when the service is idle or paused on another list, so
                // it does not interrupt playback.
                if (audioService.isIdle() || (audioService.isPaused() && !playingThisPlaylist)) {
                    // Start from the top:
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is recorded and onCreateOptionsMenu
     * applies it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears the pending request, even without a menu item, so a later menu does not show a
     * stale spinner.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * The stored name defaults to OFF. valueOf throws for an unknown name instead of returning
     * null, so the playlist and service fallbacks apply only when no preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(MUSIC_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(MUSIC_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Brings the cache database in line with the playlist and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio279514 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCleanup = CacheSettings.isAutoCleanup();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasKey(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A completed entry whose file is gone is no longer complete
                                if (cacheItem.persistent && !(autoCleanup && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued entries are downloaded when auto download is on, except
                                // for live or non-downloadable tracks; playing or streaming
                                // entries that are not the current track of this list become
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.putStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; other states leave it as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the persistent flags are checked, since no
                    // track can be current.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasKey(uri) && activity.cacheService.getItem(uri).persistent
                                    && !(autoCleanup && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled run leaves the list alone, because a newer run or onStop has taken over.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Syncs the cache states with playback; a run still in progress is replaced.
    private void syncCache() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // The activity is assigned before execute so doInBackground never sees it null.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
}
