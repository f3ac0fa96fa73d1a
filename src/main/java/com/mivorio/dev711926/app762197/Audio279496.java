/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and cache state through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays in onCreate or,
 * when expandable, requested from Audio279496_PlaylistManager through LOAD and EXPAND service
 * intents; the result comes back as broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so broadcast-driven UI
 * updates happen only while the activity is started. Player broadcasts update the buttons, seek
 * bar, status text and the blinking clock, and each player state change also starts a
 * CacheSyncTask that brings cache entries in line with what is playing. Row context menus set
 * ringtones after a chain of write-settings and storage permission checks, share text, show a
 * track-info dialog, or act on the cache.
 */
package com.mivorio.dev711926.app762197;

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
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, context-menu and item-click listener; refreshList passes this
 * instance three times to the PlaylistAdapter constructor, so row taps arrive at onItemClick and
 * row long-presses at onItemContextMenu.
 */
public class Audio279496 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu. It stays null until onCreateOptionsMenu runs, and it is
     * set back to null when refresh is removed from the menu; while it is null, showRefreshAction
     * only records progressPending instead of showing the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * checks it and shows the spinner then, and it is saved and restored with the instance state
     * so the request also survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the track list is resolved through the playlist manager (load, expand, save) rather
     * than built once from resources; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable in
     * onCreate and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * When true, the first track is started either when the player service connects or in
     * refreshList, and both places reset it to false after use. onCreate sets it to false.
     */
    private boolean playFirstTrackPending;
    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Vertical scroll of the description area in the track-info dialog. onSaveInstanceState
     * captures it, onCreate restores it, and onPrepareDialog scrolls back to it; each new info
     * result resets it to 0.
     */
    int trackInfoScrollY;
    private android.widget.SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * bindingPending covers the time between bindService and onServiceConnected, and serviceBound
     * covers the connected time. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a binding that has not connected yet is still released.
     */
    private boolean bindingPending = false;
    private boolean serviceBound = false;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateControls uses the null
     * value as a sign to fetch the now-playing text from the service again.
     */
    private TextView titleView;
    /**
     * The player service, taken from the binder in onServiceConnected and set to null only in
     * onDestroy. Many methods check it for null because it is unset until the first connection.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cache service from cacheConnection. When it is null, context-menu cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it the first time.
     */
    int appLabelRes = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a quick run of shuffle or repeat toggles changes the text of the shown
     * toast instead of queueing several.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint for the controls until applyColors replaces it. inactiveColor starts equal and
     * is later derived from activeColor through the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True while the track-info dialog (id 2) should be visible. Its OK button and cancel both
     * clear it, and it is saved so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo strings are the only input for dialog 2. showTrackInfo fills them,
     * onPrepareDialog turns each empty or null one into a hidden section, and onSaveInstanceState
     * keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as a Parcelable, so after
     * recreation onPrepareDialog for dialog 3 starts the fetch again for the same item.
     */
    AudioItem pendingTrack;
    /**
     * URL compared in isNewHtml to skip fetching a stream page. volatile makes a write from
     * another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata or HTML fetch. Cancelling the progress dialog and onDestroy both cancel
     * it with interruption.
     */
    Loadable pendingTask;
    /**
     * Last text given to setStatusText. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether to blank it.
     */
    private String statusText;
    private CacheStore cacheStore;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before it starts a new
     * one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as binding
     * starts, before the connection arrives; the disconnect callback clears it.
     */
    private boolean cacheBound;
    /**
     * A pending ringtone request: type 1, 2 or 3 means ringtone, notification or alarm, and data
     * is the playlist position; -1 in either means none. They bridge the asynchronous permission
     * dialog, settings screen and permission result, and each outcome resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestData = -1;

    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    private static boolean enabled = true;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches checked by onItemContextMenu and onContextItemSelected before a menu entry
     * is added or acted on; shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the clock blink; each blinker tick shows or hides the time and then flips this
     * value.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it, such
     * as showTrackInfo's dialog work, run on the main thread even when posted from a background
     * callback.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Display rotation read in onCreate; it stays -1 if the default display is null.
     */
    private int rotation = -1;

    /**
     * On connect, the activity and the service settle on one playlist. If the service already
     * holds a non-empty playlist that matches this one, the activity adopts the service's
     * instance, so both share a single object and the adapter shows its current index. If the
     * service's playlist is missing or empty, the activity's playlist is pushed to the service.
     * startPosition and auto-play are reset on both paths, so the service does not resume an old
     * position or start playing on its own. When playFirstTrackPending is set, the first track is
     * started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException
            // here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a paused player restores the blinking clock that signals pause.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist sync runs only once the activity has a playlist; before the manager has
            // answered, the PLAYLIST_LOADED handler does this step later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist when it is the same one
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // The indicators come from the saved preferences, not from the service's playlist, so
            // they show the user's last choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is left in place here, and bindingPending is not cleared, so onStop
            // still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told the cache file name and then a sync runs, so row
     * cache states are correct as soon as the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueCache("Audio279496_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStore is dropped along with the binding so a later connection starts without a
            // stale store.
            cacheStore = null;
        }
    };

    /**
     * BlinkController calls this runnable for each tick; each call flips the current time view,
     * and stopBlinking sets it back to visible so the time is not left hidden after a pause ends.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and clock moving by posting itself again one second later, but only while
     * the service reports playing, so pausing ends the loop by itself. A position of -1 is passed
     * to the seek bar as is, and the clock shows 0:00 for it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ensures WRITE_EXTERNAL_STORAGE before a ringtone is set. The type and position are stored
     * first because the permission callbacks get only the request code. When already granted it
     * acts at once; when a rationale is due it shows a confirm dialog; otherwise it asks the
     * system with requestType as the request code, which onRequestPermissionsResult maps back.
     * Example: alarm for row 4 with permission granted gives setRingtone(4, TYPE_ALARM) and then
     * both pending values go back to -1.
     */
    private void requestStoragePermission(int requestType, int requestData) {
        pendingRequestType = requestType;
        pendingRequestData = requestData;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType equals requestType here unless another
                                // request overwrote it while the dialog was open, and it is used
                                // as the request code.
                                ActivityCompat.requestPermissions(Audio279496.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // showConfirmDialog gives this listener to both buttons, so Cancel and
                            // any other button drop the pending request here.
                            default:
                                pendingRequestType = -1;
                                pendingRequestData = -1;
                                break;
                        }

                    }
                };
                // Back or a touch outside the dialog gives no button click, so this listener also
                // clears the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestData = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // With the permission already granted, the request type maps to a RingtoneManager
            // type; any value other than 1 to 3 does nothing.
            switch (requestType) {
                case 1: //Ringtone
                    setRingtone(requestData, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: //Notification
                    setRingtone(requestData, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: //Alarm
                    setRingtone(requestData, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestData = -1;
        }
    }

    /**
     * Builds the share text for one item as "title (artist, album, year) url", leaving out empty
     * parts and the brackets when all three are empty; with no title only the URL is used.
     * Example: title "Song", empty artist, album "A" and year "1999" give "Song (A, 1999)". The
     * result is always passed through the listening_to format string, with an empty description
     * for a null item.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The URL is added after the description only when the item says it shows its URL.
                if (audioItem.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis is passed
     * through unchanged. onCreate passes one day, or 0 when a track-info dialog is to be restored,
     * and onRestart passes one day. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.action.LOAD", null, this,
                Audio279496_PlaylistManager.class);

        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME",
                "Audio279496_playlist.json");
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(playlistIntent);
    }

    /**
     * Entry point for fetch results, which may arrive off the main thread: the pending fields are
     * cleared at once and the dialog work is posted to the main-thread handler. It removes
     * progress dialog 3, fills the trackInfo fields from the item and the optional Shoutcast
     * statistics, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // info is compared by identity, so only the object returned by
                    // ShoutcastInfo.empty() counts as no statistics; any other instance fills the
                    // Shoutcast section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty station name is shown under the track title after a blank
                        // line.
                        if (info.getName().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The Shoutcast section is online or offline status followed by four
                        // lines: current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Called by the metadata callbacks on the main thread: the fetch is over, so the pending task
     * and track are dropped, and the next dialog starts at the top.
     */
    void resetTrackInfoDialog() {
        pendingTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    /**
     * The dialog text is built from the trackInfo fields by onPrepareDialog on the next
     * showDialog(2), so nothing is kept apart from them.
     */
    void updateTrackInfoText() {
    }

    /**
     * onPrepareDialog refreshes dialog 2 from the trackInfo fields each time it is shown.
     */
    void refreshTrackInfoDialog() {
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * indicator, stores the mode and shows the optional toast. The service's list is shuffled only
     * when its order is not already the same as the local one, so when both are the same object
     * the order that was just shuffled is kept.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so a getShuffleMode call that follows at once reads the new
        // value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the local playlist, so the change
     * applies even when the service is playing another list; the mode is stored like the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF and unknown values show the repeat icon in the inactive tint, ONE_TRACK shows the
     * repeat-one icon in the active tint, and ALL_TRACKS shows the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces the earlier filter, so the active tint set on the
                    // next line is the one shown.
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is there; the other modes also set
     * the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause is shown only while playing and while the service is on this activity's playlist;
     * otherwise play is shown, so another list's playback leaves this screen ready to start its
     * own. The two buttons always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean relevant = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (relevant) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (relevant) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and given the activity so CacheSyncTask can call it from its worker thread. The cache
     * service maps the URL to a file path, and the result is true only when the service is bound,
     * the URL is not empty and that file exists.
     */
    private static boolean cachedFileExists(Audio279496 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getString(url)).exists();
    }

    /**
     * Both buttons get the same click listener, so the listener must switch on the button id; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener positiveAction,
            DialogInterface.OnCancelListener cancelAction) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveAction)
                .setNegativeButton(android.R.string.cancel, positiveAction)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * Asks the user to grant WRITE_SETTINGS. OK opens the system settings page for this package
     * with request code 50, and onActivityResult then goes on to the storage permission; Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettings(int requestType, int requestData) {
        pendingRequestType = requestType;
        pendingRequestData = requestData;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects which app the settings page opens for, so it
                        // must name this application.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev711926.app762197"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestData = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestData = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);

    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track and playback
     * state. When the service already holds a playlist that is not the local one and does not
     * match the new one, it returns and leaves the service alone. Example: the service's playlist
     * says index 3 but the service plays item X; X is then searched in the new list, by item and
     * then by URL, and if found at 5, index 5 becomes current. When no valid index is found, the
     * new list's own index is left as it is.
     */
    private void updateServicePlaylist(Playlist newServicePlaylist) {
        if (audioService != null && newServicePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service holds the local playlist itself, no index has to be carried
                // over, and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newServicePlaylist)) {
                        return;
                    }
                    // Keep the track the service is on when the playlist is replaced
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newServicePlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newServicePlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newServicePlaylist.isValidIndex(currentIndex)) {
                        newServicePlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied onto the new list so that the list's playback
                // state matches what the service is doing.
                newServicePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newServicePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; onPrepareDialog uses this to
     * show info without Shoutcast data instead of fetching that page again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * -1 means no palette color, so the active tint comes from the toolbar theme when one is set
     * and otherwise keeps its earlier value. The inactive tint starts equal to the active one and
     * is derived from it through the toolbar theme when there is one. Transport icons and time
     * texts get the active tint, and the shuffle and repeat icons start inactive until their
     * indicator updates run.
     */
    private void applyColors(int secondaryColor) {

        if (secondaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = secondaryColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView icon;
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS needs no runtime grant, so true is returned; from M on,
     * Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * The blinker is stopped only when the time view has been found, and the view is then made
     * visible so a pause that ends mid-blink leaves the clock on screen.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot ring for calls, so ringtone entries are hidden and
     * refused; a missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony; the first
     * failed check shows a toast and ends. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type. ringtoneType must be one of the three RingtoneManager types,
     * because ringtoneTypeName throws for any other value.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this,
                                    SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts the given row on the service with this activity's playlist. The playlist index is
     * moved first, even when the adapter yields no item. The play intent carries the index, and
     * titleView is cleared so the next updateControls pulls fresh now-playing text. If the service
     * object exists but is not bound, it is bound again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev711926.app762197.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped; broadcast handling and the transport controls use it to tell this list
     * apart from others.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. Controls are enabled only when
     * the service is on this playlist; when the track is prepared, the maximum, position, total
     * time and now-playing text are taken from the service, and the progress loop starts again if
     * playing. A duration or position of -1 shows 0:00.
     */
    private void updateControls() {
        seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is set on each call; a user drag seeks the service at once, but only
                // while the service is on this playlist, and the clock follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The time view is found lazily and then reused; setting text before the layout contains it
     * does nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored before the view lookup so it can be saved and compared later even when no
     * title view exists yet.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Events are ignored unless the service is playing this activity's playlist, so another
     * screen's playback never changes these controls. A STATE extra that names no PlaybackState
     * value is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
                    // valueOf would throw IllegalArgumentException for an unknown name, so such a
                    // state is checked first and ignored.
                    if (!AudioService.isState(newState)) {
                        return;
                    }
                    switch (AudioService.PlaybackState.valueOf(newState)) {
                        // While preparing, the pause button is shown ahead of playback and the
                        // clock starts from 0:00 with the new now-playing text.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // On stop the status text is blanked, except when it already shows the
                        // no_track placeholder, which is kept.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        // updateControls reads the new duration and restarts the one-second
                        // progress loop.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws every row so the current-track marker and cache
                    // states follow, then cache states are synced again.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    syncCache();
                } else if ("com.mivorio.dev711926.app762197.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev711926.app762197.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }  else if ("com.mivorio.dev711926.app762197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setStatusText(text);
                } else if (!"com.mivorio.dev711926.app762197.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev711926.app762197.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev711926.app762197.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored shuffle and repeat modes, hand it to the service and redraw the
     * list. NOT_LOADED starts an expansion from resources, and EXPANDED or an ERROR with
     * ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean pushToService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Worked out before playlist is replaced, so it tells whether the service had
                    // no playlist or was on the old version of this one; only then does the new
                    // list go to the service below.
                    pushToService = servicePlaylist == null ||
                            servicePlaylist.matches(playlist);
                }
                // The modes come from preferences, so the user's last choice wins over whatever
                // the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279496_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once through the manager.
                    savePlaylist();
                    // When pushToService is true, audioService was non-null at the check above,
                    // because pushToService can only become true inside that null check.
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused player on this list gets its blinking clock back after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    pushToService = servicePlaylist == null ||
                            servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279496_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to return.
                hideRefreshAction();
            } else if (!"com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279496_activity_title);
    }

    /**
     * Background reconciliation of cache entries with the playlist and the player. activity must
     * be set before execute, because doInBackground reads its fields on a worker thread. With the
     * player service present, each item can lose its persistent flag, be queued for download, have
     * a stale PLAYING or STREAMING state reset to STOPPED, or, if current, take PLAYING, STREAMING
     * or PAUSED. Without the service only the persistent-flag step runs. The returned Boolean says
     * whether anything was written.
     */
    final static class CacheSyncTask extends AsyncTask <Object, Object, Object> {

        Audio279496 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean cacheChanged = false;

            if (activity.playlist != null &&
                    activity.cacheService != null) {
                boolean autoCleanup = CacheSettings.isAutoCleanup();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null ) {
                    boolean isCurrentPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with an empty item
                    // instead, and the reset below also tests isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size) {
                        // Checked on each item, so a cancel from syncCache or onStop stops a stale
                        // run between items rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasKey(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // putBoolean(url, false) is written for a persistent entry unless
                                // auto-cleanup is on and its cached file exists. Example: with
                                // auto-cleanup off, every persistent entry in the list gets false.
                                if (cacheItem.persistent && !(autoCleanup && cachedFileExists(activity, url))) {
                                    activity.cacheService.putBoolean(url, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Only when auto-download is on, a QUEUED entry is downloaded, and
                                // only if the item is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.stream.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.putStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item of this list takes STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; the stopped state
                            // writes nothing.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.putStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasKey(url)
                                    && activity.cacheService.getItem(url).persistent
                                    && !(autoCleanup && cachedFileExists(activity, url))) {
                                activity.cacheService.putBoolean(url, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is unboxed below; doInBackground returns a Boolean on every path.
            Boolean cacheChanged = (Boolean)o;
            // A cancelled run leaves the list as it is, because a newer run will redraw it.
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Previous and next go to the service only when it is on this list; otherwise they
     * move the local index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.mivorio.dev711926.app762197.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.mivorio.dev711926.app762197.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279496_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, which
            // applyColors and onToolbarSwatchReady look up.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton;
        prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton;
        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a relayout of itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppLabels.getLabelResource(this);
        }
        boolean isDialogPending;
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState exactly, including their
            // spelling.
            final Bundle savedState = savedInstanceState;
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = savedState.getParcelable("GettingTrackInfo");
            // A dialog is pending when an info fetch was under way or the info dialog was showing,
            // and then the playlist load below passes 0 instead of one day.
            isDialogPending = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            isDialogPending = false;
        }

        playFirstTrackPending = false;
        // With the manager idle, an expandable list is loaded through the manager, and a plain
        // list is built from the resource arrays and shown at once. With the manager busy, its
        // broadcast will deliver the list, so only the flags are set and the spinner is shown
        // during an expansion.
        if (!Audio279496_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio279496_track_types,
                    R.array.Audio279496_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(
                        !showingTrackInfo && !isDialogPending ?
                            DateUtils.DAY_IN_MILLIS :
                            0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same file name as expandPlaylist uses, so both ways of building the list
                // describe the same playlist.
                builder.filename = "Audio279496/playlist_762197_711926_279496";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio279496_track_files,
                        R.array.Audio279496_track_titles,
                        R.array.Audio279496_track_descriptions,
                        R.array.Audio279496_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio279496_track_types,
                        R.array.Audio279496_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio279496_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no palette color yet; onToolbarSwatchReady calls this again when colors are
        // known.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, and its inflated view is kept in trackInfoView for
     * onPrepareDialog and for saving its scroll position. Dialog 3 is the indeterminate progress
     * shown while info is fetched; cancelling it cancels the task and removes the dialog, so the
     * next showDialog(3) creates it again and onPrepareDialog starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off.
     * Refresh is kept only when refreshNeeded, and a spinner requested before the menu existed is
     * shown now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running fetch is cancelled so its callback no longer targets this activity, and the
     * blinker is stopped so it does not keep ticking after the activity ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinker.stop();
    }

    /**
     * Negative positions, such as an invalid adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as item id and the action as group id, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 set sounds, 4
     * shares, 6 shows track info, and 11 to 19 handle downloads, playback and cache entries for
     * that row; other groups and invalid positions go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage. Example on API 23 or
                        // later without it, ringtone for row 2: requestWriteSettings(1, 2), the
                        // settings screen, onActivityResult with 50, requestStoragePermission(1,
                        // 2), then setRingtone(2, TYPE_RINGTONE).
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = describeItem(selectedItem);
                                // Empty share text falls back to a listening_to message naming the
                                // app.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            // Dialog 3 does the fetching: onPrepareDialog reads pendingTrack and
                            // starts the matching task.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay; without a bound cache service the same request goes out
                // as a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev711926.app762197.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download without autoplay, by the bound service or by intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev711926.app762197.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev711926.app762197.extra.FROM_URI",
                                        audioItem.url);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev711926.app762197.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    break;
                // Pause and stop act only on the row that is the current track of the service's
                // playlist, and they also reset the start position and auto-play.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restarts the row from the beginning: the stored position is set to 0, and when
                // the row is the playing track the player also seeks to 0; rows are redrawn only
                // if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.urlAt(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.urlAt(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, by the bound service or with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev711926.app762197.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev711926.app762197.extra.FROM_URI",
                                        audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Share text is taken from the service's now-playing text and URL when the player is prepared,
     * otherwise from this playlist's current item, and falls back to the app label. Refresh saves
     * the scroll position and then expands the playlist again. The shuffle entries leave handled
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:

                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;

                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position, player state and current track are saved each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills its five sections from the trackInfo fields, hiding heading, divider and text
     * together when a value is empty. Dialog 3 starts the fetch for pendingTrack: a live stream's
     * page unless its URL equals lastBadHtml, a local asset read through an AssetFileDescriptor,
     * or a remote file's metadata. With no pending track, empty info is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View spacer = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                spacer = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                spacer = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                spacer = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                spacer = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the description text has to be laid out
                            // before the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrack = item;
                        HtmlFetchTask.Callback listener = new Audio279496_StreamInfoCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    MetadataListener listener = new Audio279496_MetadataCallback(this, item);
                    if (item.isLocal()) {
                        MetadataLoader loader = new MetadataLoader(listener);
                        pendingTask = loader;
                        try {
                            String uri = item.url;
                            // A playlist still loading (after a rotation, say) has no folder yet.
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it has one, so
                            // "a.mp3" in folder "f" opens "f/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for an asset that is missing or stored
                            // compressed; the dialog then shows the item without metadata.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio279496_InfoWithoutMetadata(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // A null pendingTrack, for instance after recreation with no fetch under way,
                // shows an info dialog for an empty item instead of leaving the progress dialog
                // up.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.empty(), ShoutcastInfo.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * The submenu checks follow the stored modes, not the playlist object, matching what the
     * indicators show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = subMenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by requestStoragePermission, and the row
     * comes from pendingRequestData. A denial or an empty result array does nothing, and the
     * pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: //Ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestData, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: //Notification
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestData, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: //Alarm
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestData, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestData = -1;
    }

    /**
     * Coming back to a stopped activity re-checks the manager status: EXPANDED expands again, and
     * SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio279496_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while it is showing; otherwise no offset is saved
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action and the cache service, registers the player, ringtone
     * and playlist receivers once each, and refreshes the controls. Each step is guarded, so a
     * second onStart without an onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev711926.app762197.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether binding started, which becomes the flag before the
            // connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev711926.app762197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev711926.app762197.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev711926.app762197.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev711926.app762197.broadcast.ERROR");
            // CATEGORY_DEFAULT is required, so only broadcasts carrying that category reach these
            // receivers.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev711926.app762197.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the three receivers and drops cached views.
     * The receivers are removed here, so broadcasts sent while the activity is stopped are missed,
     * and onStart's updateControls and the connection callback bring the screen up to date.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio279496_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A primary color other than -1 becomes the control bar background; the secondary color, or
     * -1, goes to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist is handed to the manager through its static current playlist before the SAVE
     * intent, so the service finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.action.SAVE", null, this,
                Audio279496_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME",
                "Audio279496_playlist.json");
        Audio279496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), which refreshList scrolls
     * back to, together with the playlist's state name and current index, in this activity's
     * private preferences.
     */
    private void savePosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            prefs = getPreferences(0);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and then only given the new playlist, so the scroll and
     * listeners are kept. The first track is started only when playFirstTrackPending is set and the
     * service is idle, or paused on a different playlist.
     */
    private void refreshList() {
        // Creates the adapter once and later only gives it the new playlist, so rows keep their
        // listeners; the saved row is scrolled into view each time.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        Audio279496.this,
                        Audio279496.this, Audio279496.this,
                        playlist,
                        R.layout.audio_list_row_audio279496));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }

            }
            if (playFirstTrackPending && playlist != null && audioService != null) {
                boolean isSamePlaylist =
                        playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so the first track starts when the service is idle, or
                // when it is paused on a different list.
                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the modes and owner class, sends the
     * resource array ids to build from together with the file name and save-after-expanding set to
     * true, and shows the spinner until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev711926.app762197.Audio279496.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio279496_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.filename = "Audio279496/playlist_762197_711926_279496";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio279496_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio279496_track_files);
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio279496_track_titles);
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio279496_track_descriptions);
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio279496_track_types);
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME",
                "Audio279496_playlist.json");
        playlistIntent.putExtra(
                "com.mivorio.dev711926.app762197.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws for a name that is not a ShuffleMode.
     * The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistMode = prefs.getString("PLAYLIST_MODE", defaultShuffleMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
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
     * Same rules as getShuffleMode with OFF as the default; a stored name that is not a RepeatMode
     * throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            String playlistRepeatMode = prefs.getString("REPEAT_MODE", defaultRepeatMode);
            repeatMode = Playlist.RepeatMode.valueOf(playlistRepeatMode);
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
     * Without a menu item yet, the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the request flag as well, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to supply this screen's layout, which holds the stub,
        // recycler and ad container used in onCreate.
        setContentView(R.layout.audio_main);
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static helper with the
        // "material" argument.
        return helper.isParentReachable(this, "material");
    }

    private static String getAnalyticsEvent() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants WRITE_SETTINGS
        if (requestCode == 50) {
            // The flow continues only when both pending values are still set, so a request cleared
            // in the meantime is not resumed; without the grant the request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestData != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestData);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestData = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Brings the cache states in line with playback: run when the cache service connects and
     * after each state change of the player, replacing a run still in progress.
     */
    private void syncCache() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                // Cancelling with interruption makes the old run stop at its next isCancelled
                // check and skip its redraw in onPostExecute.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // Must be set before execute, because doInBackground reads the activity's playlist and
            // services as soon as it starts.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
}
