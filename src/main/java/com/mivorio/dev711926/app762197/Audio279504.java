/*
 * Plays a fixed audio playlist through a bound AudioService and keeps the list's cache entries in
 * step through a bound AudioCacheService. onCreate either builds the playlist straight from four
 * resource arrays or asks Audio279504_PlaylistManager to load or expand it; the result comes back
 * as a broadcast to PlaylistManagerReceiver, which installs it and hands it to the player service.
 * Playback commands go to the service as startService intents, and the service's state, position
 * and title come back as broadcasts to AudioServiceReceiver, which redraws the seek bar, buttons
 * and title and then starts PlaylistCacheSyncTask. onStart binds both services and registers the
 * three receivers, and onStop undoes all of it, so the playlist, audioService and cacheService
 * fields are only live between those two calls. Shuffle and repeat modes are kept in shared
 * preferences, and the track info dialog goes through showDialog, with onPrepareDialog starting
 * the metadata fetch.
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

public class Audio279504 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * String resource id of the app label, used as the share text when there is no track text. It
	 * stays -1 until onCreate fills it from AppLabels.getLabelResource.
	 */
	int appId = -1;
	/**
	 * Request code (ringtone, notification or alarm) carried from the menu choice through the
	 * rationale dialog, the write-settings screen and the permission callback. -1 means nothing is
	 * pending, and every path that ends the flow resets it together with pendingIndex.
	 */
	private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track waiting on the pending permission flow. It is only meaningful
     * while pendingPermissionRequest is not -1.
     */
    private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast infoToast = null;
	/**
	 * Tint for active controls; applyThemeColors replaces it at the end of onCreate and whenever
	 * onToolbarSwatchReady delivers a text colour. inactiveColor starts equal to it and is derived
	 * from it in the same call.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private static boolean initialized = true;

	/**
	 * Builds "audio_event" by lower-casing the literal "Audio" and appending "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
	 * onStop, so it only hears results while the activity is started.
	 */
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
	 * Request code passed to startActivityForResult for the system write-settings screen;
	 * onActivityResult matches on it to resume the ringtone flow.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;
	/**
	 * Dialog ids for showDialog: INFO shows the gathered track details, LOADING is the spinner
	 * shown while they are fetched.
	 */
	private static final int INFO_DIALOG_ID = 2;
	private static final int LOADING_DIALOG_ID = 3;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * These three codes name both the Android permission request and the kind of sound to set.
	 * setRingtoneWithPermission and onRequestPermissionsResult each map them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * True once onServiceConnected has stored audioService. bindingRequested is set as soon as
     * bindService is called, so onStart and playTrackAt do not bind twice while a connection is
     * still on its way; onStop clears both and unbinds if either is set.
     */
    private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * Feature switches: each one gates both the matching context menu entry in onItemContextMenu
	 * and its handling in onContextItemSelected. shareOnActionBar decides whether
	 * onCreateOptionsMenu pins the share item to the action bar or removes it.
	 */
	private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and filled in by
	 * onPrepareDialog; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
    /**
     * The trackInfo* strings and flags below are the whole state of the track info dialog.
     * onSaveInstanceState writes them out and onCreate reads them back, so an open dialog
     * reappears with the same text and scroll position after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * URL compared by isNewHtml: a live stream whose URL equals this value skips the HTML fetch
     * and gets empty stream info. It is volatile, so a value written on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. Set before showDialog(LOADING_DIALOG_ID) and read by
     * onPrepareDialog; it is cleared when the fetch ends or is cancelled, and it is saved across
     * recreation so the fetch can restart.
     */
    AudioItem pendingTrack;
    /**
     * Fetch task running for pendingTrack, kept so that cancelling the loading dialog or
     * destroying the activity can stop it.
     */
    Loadable pendingInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;

	/**
	 * Whether the playlist comes from Audio279504_PlaylistManager, loaded or expanded, rather than
	 * built from resources. It also decides whether onStop saves the playlist, whether onRestart
	 * reloads it and whether the refresh action exists.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started as soon as both the playlist and the service are
	 * ready, either in onServiceConnected or in refreshPlaylistView, and the flag is then cleared.
	 */
	private boolean expandPending;
    private boolean retainingInstance;

    /**
     * Both receivers are created and registered in onStart only while null, and onStop unregisters
     * them and sets them back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * The refresh item captured in onCreateOptionsMenu. It is null when the menu is not built yet
     * or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu. progressPending records a refresh
     * animation asked for before the menu item existed, so onCreateOptionsMenu can start it once
     * the item is there.
     */
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * Both references come from the binder in the connection callbacks. Code that reads them
     * checks for null, because they are only set while bound; onStop clears cacheService and
     * onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
	/**
	 * The activity's playlist. After onServiceConnected or syncServicePlaylist it may be the very
	 * object the service holds, in which case index and mode changes made here reach the service
	 * directly.
	 */
	private Playlist playlist;

    private boolean cacheBound;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

    private CacheStore loadingTask;
    /**
     * At most one cache sync runs at a time: syncCache cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Views looked up lazily on first use. onStop sets trackTitleView and seekBar to null so they
     * are looked up again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Last text put in the title view; it is saved across recreation and compared with no_track to
     * decide whether a stop should blank the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Created on the UI thread along with the activity, so the runnables posted to it, including
     * those from background fetch callbacks, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Each run flips the elapsed time view between visible and invisible, which makes the time
     * blink while playback is paused. Every place that stops the blinker then forces the view
     * VISIBLE, because the last flip may have left it hidden.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Writing system settings needs a runtime grant only from Android 6.0 (API 23); on older
     * versions it is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no telephony; a missing
     * TelephonyManager counts as available. The ringtone menu entry and setRingtoneFor both use
     * this to refuse ringtones on devices that cannot take calls.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The cache service maps a track URL to a file path through getString, and the track counts as
     * cached only if that file exists. A null or empty URL, or an unbound cache service, gives
     * false.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getString(url)).exists();
    }

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service already holds, which matters when the service outlives the activity and is still
     * playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, so after this the activity
			// calls the service's methods directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
            // Redraw the seek bar, times and buttons from the service first, so a screen recreated
            // mid-playback shows the live position at once.
            updateSeekBar();
            // A service that is already paused should show the blinking time, just as the Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist is given this one, without autoplay and starting from
                // position 0, so it is ready when the user presses play.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays a matching list, take over its instance so both
                    // share one current index and playback state, and point the adapter at it. A
                    // list that does not match is left alone, and the service keeps playing the
                    // other list.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            // The indicators follow the modes stored in preferences, which getPlaylistMode and
            // getRepeatMode read.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
		}

		// called when the connection is lost in an unplanned way when the service is killed, for example
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, and onStop still
			// unbinds because serviceBound or bindingRequested may remain set.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is pointed at this activity's cache file, and a sync
            // brings the cache states in line with the current playback.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueCache("Audio279504_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference in cacheService is left in place here; onStop is what clears it.
            cacheBound = false;
            loadingTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Reacts to the player service's broadcasts. Every action is ignored unless the service is
	 * playing this activity's playlist, so another screen's playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
			if ("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.STATE");
                intent.getIntExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
                // An extra that is missing or names an unknown state is ignored.
                if (!AudioService.isState(stateName)) {
                    return;
                }
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped: progress and time go back to zero, play shows, blinking stops. The
                    // title is blanked only when it does not already read no_track, so that
                    // message stays visible.
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: show the service's now-playing text straight away and switch to
                    // the pause button while the track loads from zero.
                    case Preparing:
                        if (Audio279504.this.audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: updateSeekBar sets the new duration and starts the progress polling
                    // again, and blinking stops with the time left visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: show play and start blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row, since the rows show which track is playing,
                // and then re-syncs the cache states to the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
			} else if ("com.mivorio.dev711926.app762197.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same unit as the seek bar's maximum, which
                // updateSeekBar sets from getDuration, so it can go straight into setProgress. A
                // missing extra reads as 0.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev711926.app762197.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev711926.app762197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A text that arrives after the player
                // stopped blanks the title instead, unless the title already reads no_track.
                String now_playing_text = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.NOW_PLAYING_TEXT");
                if ((now_playing_text == null) || now_playing_text.length() == 0) {
                    now_playing_text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        now_playing_text = "";
                    }
                }
                setTrackTitle(now_playing_text);
			} else if ("com.mivorio.dev711926.app762197.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev711926.app762197.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message leaves the
                // title unchanged.
                String info = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.ERROR_MESSAGE");
                if (info != null) {
                    setTrackTitle(info);
                }
			}
		}
	}

    /**
     * Only WRITE_EXTERNAL_STORAGE is ever requested, so the first grant result decides. The
     * request code picks the sound type for the track saved in pendingIndex, and the pending state
     * is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingIndex = -1;
    }


    /**
     * OK and Cancel share one click listener, which switches on the button. The cancel listener
     * covers dismissal by back press or an outside touch, which fires no button click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The second step of setting a sound, after write-settings access is confirmed. With storage
     * permission already granted it sets the sound at once and clears the pending state. Otherwise
     * it asks the system, showing the rationale dialog first when Android says one is due, and the
     * result arrives in onRequestPermissionsResult with requestCode.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest holds the same requestCode stored at
                                // the top of this method, so the callback can tell which sound
                                // type was asked for.
                                ActivityCompat.requestPermissions(Audio279504.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining at the rationale step ends the flow, so nothing stays
                                // pending for a later permission result.
                                pendingPermissionRequest = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Map the request code to its RingtoneManager type; an unknown code does nothing but
            // still clears the pending state.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Used on Android 6.0 and later when canWriteSettings is false. OK opens the system screen
     * where the user grants write-settings access to this package, and onActivityResult picks up
     * the saved request code and index when the user returns.
     */
    private void showWriteSettingsDialog(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Identifies this app's package, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev711926.app762197"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingIndex = -1;
            }
        });
    }

	/**
	 * Coming back from the write-settings screen: if access is now granted and a request is
	 * pending, continue with the storage permission step; otherwise drop the request. Other
	 * request codes go straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingIndex);
                }
			} else {
                pendingPermissionRequest = -1;
                pendingIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Gives the readable name of a sound type for toast messages. Only the three RingtoneManager
     * types are known, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

	/**
	 * Hands the sound-setting work to SetRingtoneService, after checks that each end in a toast:
	 * external storage must be mounted, a playlist must exist, the position must be valid, the
	 * track must not be a live stream, and a ringtone needs telephony. The service gets the item,
	 * the playlist folder and the type; its result arrives as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFor(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
					if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
						Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						ringtoneService.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The three text setters look their view up on first use and do nothing while the view is not
     * in the layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the title is still saved in onSaveInstanceState
        // and compared by the receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Polls the service for the playback position and reposts itself on the seek bar every
	 * PROGRESS_INTERVAL_MILLISECONDS (1000, once a second) while the service is playing. It stops
	 * on its own once playback stops, the seek bar is dropped in onStop or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getPosition();
					// A position of -1 means the service has none to report, and the time text
					// shows 0:00.
					if (time != -1) {
                        seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, PROGRESS_INTERVAL_MILLISECONDS);
                    }
				}
			}
		}
	};

    /**
     * Builds the share text for one track: the title, followed by album, artist and year in
     * brackets with the empty ones left out, and the URL when the item shows it. For example title
     * "Intro", album empty, artist "Band" gives "Intro (Band)". With no title the URL stands
     * alone, and with neither the text is empty; in every case the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackInfo) {
        String nowPlaying = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.year;
                boolean albumOk = (album != null && album.length() > 0);
                boolean artistOk = (artist != null && artist.length() > 0);
                boolean yearOk = (year != null && year.length() > 0);
                // The bracket opens only when at least one of the three parts is present, and
                // commas go only between parts that are present.
                if (albumOk || artistOk || yearOk) {
                    title += " (";
                    if (albumOk) {
                        title += album;
                        if (artistOk) {
                            title += ", " + artist;
                        }
                        if (yearOk) {
                            title += ", " + year;
                        }
                    } else if (artistOk) {
                        title += artist;
                        if (yearOk) {
                            title += ", " + year;
                        }
                    } else {
                        if (yearOk) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                // The URL follows the title after a single space.
                if (trackInfo.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackInfo.url;
                }
            } else {
                // With no title the URL is the whole text, or an empty string when the URL is null
                // or empty.
                title = trackInfo.url;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = trackInfo.url;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

	/**
	 * Re-reads the seek bar from the layout and sets it up from the service. It is enabled only
	 * while the service plays this playlist; its maximum is the track duration, and polling starts
	 * if audio is playing. A service that is not yet prepared gets progress 0. It runs on connect,
	 * on start, on Playing broadcasts and after playTrackAt.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view has not been looked
                    // up yet, for example after playTrackAt cleared it, so a title set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 is reported as unknown and shows 0:00.
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECONDS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. Seeks happen only for drags by the
                // user, and only while this playlist is the service's; otherwise only the time
                // text follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
}

    /**
     * Exactly one of play and pause is visible. Pause shows only when audio is playing and the
     * service holds this playlist, so a button press here never controls another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingTrack = isPlaying ? isCurrentPlaylistPlaying() : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Handles every control in the music panel. Play, pause and stop are sent to the service as
	 * intents built from its own action names; prev and next move the service when it plays this
	 * list and only the local selection otherwise; the two indicators cycle the modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}
	        // Play hands this playlist to the service every time, so pressing play switches the
	        // service to this list from the playlist's current index, or 0 when there is no
	        // playlist.
	        audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    Audio279504.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev711926.app762197.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            startIntent.putExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
			startService(startIntent);
            getEventName();
            getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
	        if (audioService == null) {
	            return;
	        }
	        startService(new Intent(audioService.getPauseAction(), null, Audio279504.this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
	        if (audioService == null) {
	            return;
	        }
	        startService(new Intent(audioService.getStopAction(), null, Audio279504.this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
            // While the service plays this list it moves to the previous track itself; otherwise
            // only the local current index moves, and the rows redraw to show the new selection.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio279504.this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, Audio279504.this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
            // it off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            switch (getRepeatMode()) {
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

    /**
     * Context menu group ids name the action, while the item id carries the playlist position, as
     * set in onItemContextMenu. DOWNLOAD_TRACK_GROUP_ID + 1, that is 12, stands for a download
     * without autoplay.
     */
    private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;

    private static final int DOWNLOAD_TRACK_GROUP_ID = 11;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_CONTEXT_TRACK_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_TRACK_GROUP_ID = 16;
    private static final int STOP_CONTEXT_TRACK_GROUP_ID = 17;
    private static final int RESET_CONTEXT_TRACK_GROUP_ID = 18;
    private static final int DELETE_CACHED_ITEM_GROUP_ID = 19;

    /**
     * Dispatches a context menu choice by group id, with the item id taken as the playlist
     * position. An item id of -1 and any unknown group fall through to super. Every known group
     * reports the item as handled, even when a flag or a missing service stopped it from doing
     * anything.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case TRACK_INFO_GROUP_ID:
					// Remember the track and show the loading dialog; its onPrepareDialog starts
					// the actual fetch.
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(itemId);
			            if (selectedTrack != null) {
                            selectedTrack.stream.isLive();
                            pendingTrack = selectedTrack;
                            showDialog(LOADING_DIALOG_ID);
			            }
			        }
					handled = true;
					break;
				case RINGTONE_GROUP_ID:
					// Setting a sound takes two steps: without write-settings access (Android 6.0
					// and later) the user is sent to the system screen first, and the storage
					// permission step follows through onActivityResult.
					if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            showWriteSettingsDialog(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
					}
					handled = true;
					break;
				case NOTIFICATION_GROUP_ID:
					if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            showWriteSettingsDialog(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
					}
					handled = true;
					break;
				case ALARM_GROUP_ID:
					if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            showWriteSettingsDialog(ALARM_PERMISSION_REQUEST, itemId);
                        }
					}
					handled = true;
					break;
				// Shares the chosen track's text through an ACTION_SEND chooser as plain text; a
				// missing playlist or item shows an error toast instead.
				case SHARE_GROUP_ID:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
				            AudioItem selectedTrack = playlist.getItem(itemId);
				            if (selectedTrack != null) {
							 	String nowPlaying = buildNowPlayingText(selectedTrack);
				    			if (nowPlaying.length() == 0) {
				    				nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
				    			}
				        		intent = new Intent(Intent.ACTION_SEND);
				    			intent.setType("text/plain");
				    			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				            } else {
				            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				            }
				        } else {
				        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				        }
				        if (intent != null) {
				        	startActivity(intent);
				    	}
					}
					handled = true;
					break;
				case PLAY_GROUP_ID:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
					break;
                // Downloads only a downloadable, non-live track, with autoplay on. A bound cache
                // service is called directly; otherwise the request goes as a DOWNLOAD intent that
                // starts AudioCacheService.
                case DOWNLOAD_TRACK_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.url, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev711926.app762197.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", selectedTrack.url);
                                serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy, directly through the bound service or by a DELETE
                // intent when it is not bound.
                case DELETE_CACHED_ITEM_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedTrack.url);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev711926.app762197.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", selectedTrack.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as the download above but with autoplay off, in both the direct call and
                // the intent extra.
                case DOWNLOAD_TRACK_GROUP_ID + 1:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.url, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev711926.app762197.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.FROM_URI", selectedTrack.url);
                                serviceIntent.putExtra("com.mivorio.dev711926.app762197.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            cacheService.cancelDownload(selectedTrack.url);
                        }
                    }
                    handled = true;
                    break;
                case PLAY_CONTEXT_TRACK_GROUP_ID:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case PAUSE_CONTEXT_TRACK_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio279504.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case STOP_CONTEXT_TRACK_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio279504.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Resetting the current track seeks the player to 0 and stores 0 for its URL in
                // the cache service. For any other track only the stored 0 is written, which needs
                // the cache service. The rows redraw only when something was written.
                case RESET_CONTEXT_TRACK_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.urlAt(itemId), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.urlAt(itemId), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE intent,
     * so the manager finds it when the intent arrives; the file name matches the one used by load
     * and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.SAVE", null,
                Audio279504.this, Audio279504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", "Audio279504_playlist.json");
        Audio279504_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which a row can report when it no longer maps to an item, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the track at position and starts it through the service's play action. The item
     * comes from the adapter, so nothing plays before the adapter exists or before the service is
     * connected. Clearing trackTitleView makes updateSeekBar take the new title from the service;
     * if no connection exists yet, the same play intent is used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = adapter != null ?
                (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio279504.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev711926.app762197.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid position. The item id of every entry is the position,
        // which onContextItemSelected uses to find the track again.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; notification and alarm sounds depend only on
        // their flags.
        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * Asks the playlist manager to build the playlist anew from the four resource arrays. The
	 * builder's playlist is passed over through the static setter and carries the file name, the
	 * current modes and the owner class. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR, each of which stops the refresh animation started here.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.EXPAND", null,
		        getApplicationContext(), Audio279504_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.filename = "Audio279504/playlist_762197_711926_279504";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio279504_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279504_track_files);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279504_track_titles);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279504_track_descriptions);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279504_track_types);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", "Audio279504_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		startRefreshAnimation();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before any view lookup here, since the lookups need the layout to be
        // set.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279504_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // Passing View.NO_ID lets the inflated layout keep its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden, so the layout does not reserve space for an
            // empty panel.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // All six panel buttons send their clicks to onClick; any button missing from the layout
        // is skipped.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list layout is fixed and linear, so the list's size does not depend on its contents.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppLabels.getLabelResource(this);
        }
        boolean restoringDialog;
        // Restores the track info state. restoringDialog is true when a fetch was in flight or the
        // info dialog was open, which makes the playlist load below ignore the age limit.
        if (savedInstanceState != null) {
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringDialog = pendingTrack != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }
        expandPending = false;
        // When the manager is not already loading, an expandable playlist is loaded, accepting a
        // stored copy up to 86400000 ms old (24 × 60 × 60 × 1000, one day). When restoring a
        // dialog the maximum age is 0. A playlist that cannot be expanded is built from the
        // resource arrays at once and shown.
        if (!Audio279504_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio279504_track_types,
                    R.array.Audio279504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.filename = "Audio279504/playlist_762197_711926_279504";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio279504_track_files,
                        R.array.Audio279504_track_titles,
                        R.array.Audio279504_track_descriptions,
                        R.array.Audio279504_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after a rotation: only a fresh start
            // recomputes the flags, and the spinner returns if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio279504_track_types,
                        R.array.Audio279504_track_files);
            }
            if (Audio279504_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its colours from the toolbar theme, since no swatch
        // colour is known yet.
        applyThemeColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Clearing the flag on OK or cancel keeps a later
										// recreation from reopening the dialog.
										showingTrackInfo = false;
									}
								})
				                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }})
								.create();
				break;
			case LOADING_DIALOG_ID: {
			        ProgressDialog loadingDialog = new ProgressDialog(this);
			        dialog = loadingDialog;
			        loadingDialog.setMessage(getString(R.string.getting_track_info));
			        loadingDialog.setIndeterminate(true);
			        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			                // With no task running the spinner simply closes, and pendingTrack is
			                // left as it is.
			                if (pendingInfoTask != null) {
								pendingInfoTask.cancel(true);
								pendingInfoTask = null;
			                    pendingTrack = null;
			                    removeDialog(LOADING_DIALOG_ID);
			                }
			            }
			        });
		}
                break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title still shows a line, the track_has_no_title text; every other
                    // section is hidden when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider and text of a section are shown or hidden together, so an
                // empty artist leaves no bare heading. Album, year, stream info and description
                // follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, restoring the position saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
		} else if (id == LOADING_DIALOG_ID) {
            // Chooses the fetch by track kind. A live stream gets its HTML stream info unless its
            // URL equals lastBadHtml, in which case the dialog opens with empty info. A local
            // track has its metadata read from the app's assets. Any other track has it fetched
            // from its URL.
            final AudioItem selectedItem = pendingTrack;
            if (selectedItem != null) {
                if (selectedItem.stream.isLive()) {
                    if (isNewHtml(selectedItem.url)) {
                        pendingTrack = selectedItem;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio279504_StreamInfoCallback(this, selectedItem));
                        pendingInfoTask = task;
                        task.execute(new String[]{selectedItem.url});
                    } else {
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = selectedItem;
                    MetadataListener callback = new Audio279504_MetadataCallback(this, selectedItem);
                    if (selectedItem.isLocal()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        pendingInfoTask = task;
                        try {
                            // A track in a folder is opened as folder/url, so a folder "music" and
                            // a url "a.mp3" open "music/a.mp3".
                            String filename = selectedItem.url;
                            // A playlist still loading (after a rotation, say) has no folder yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio279504_InfoWithoutMetadata(this, selectedItem));
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingInfoTask = task;
                        task.execute(new String[]{selectedItem.url});
                    }
                }
            } else {
                // With no pending track, for example when the dialog is restored after the fetch
                // ended, the spinner is removed. The removal is posted so it runs after this
                // prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(LOADING_DIALOG_ID);
                        }
                    });
                }
            }
        }
	}

    /**
     * Called from the stream info callback, possibly off the UI thread, so all field writes and
     * dialog calls are posted to the handler. Pending state is cleared at once, so a cancel
     * arriving meanwhile finds nothing to stop.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(LOADING_DIALOG_ID);
                            // ShoutcastInfo.empty() is compared by identity as a marker: with it,
                            // or with null, the title is the item's title and the stream section
                            // stays empty.
                            if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                // With real stream info the station name goes two line breaks
                                // under the title, and the stream section lists status, current
                                // and unique listeners, peak, maximum and bitrate, one per line.
                                String lineSeparator = System.getProperty("line.separator");
                                String trackTitle = item.title;
                                if (shoutcastInfo.getName().length() > 0) {
                                    trackTitle += lineSeparator + lineSeparator + shoutcastInfo.getName();
                                }
                                trackInfoTitle = trackTitle;
                                trackInfoShoutcast = (shoutcastInfo.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) +
                                        lineSeparator + getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                            }
                            // Stream tracks have no artist, album or year, so those sections are
                            // cleared to stay hidden, and the scroll starts at the top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(INFO_DIALOG_ID);
                            isNewHtml(item.url);
                         }
                    }
            );
        }
    }

    /**
     * Called by Audio279504_MetadataCallback and Audio279504_InfoWithoutMetadata: the fetch is over,
     * so nothing is pending.
     */
    void resetTrackInfoDialog() {
        pendingInfoTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info text is built from the trackInfo* fields by onPrepareDialog, which the following
     * showDialog(INFO_DIALOG_ID) runs, so there is nothing to do here.
     */
    void updateTrackInfoText() {
    }

    /** As updateTrackInfoText: showDialog(INFO_DIALOG_ID) refreshes the dialog's views. */
    void refreshTrackInfoDialog() {
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		// Applies the shuffle mode to this playlist and to the service's. The service's list is
		// reshuffled only when its order differs from this one, so a shared instance that was just
		// shuffled is not shuffled a second time. The mode is then saved under PLAYLIST_MODE, and
		// commit writes it before returning.
		Playlist playlist = null;

        if (this.playlist != null) {
		    this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isNew = (this.playlist != null ? !playlist.isSameOrder(this.playlist) : true);
                if (isNew) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity",
                Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
	}

    /**
     * Applies the repeat mode to the service and to this playlist and stores it under REPEAT_MODE,
     * which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode get the plain icon in the inactive colour; SHUFFLE keeps the
     * icon and takes the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Note: The icon does not change for SHUFFLE mode.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon. ALL_TRACKS uses the plain repeat icon in the active colour, and
     * OFF the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry matching the stored shuffle mode, and likewise for repeat, each
        // time the menu opens.
        MenuItem orderMenuItem = menu.findItem(R.id.shuffle_mode);
        if (orderMenuItem != null) {
            SubMenu orderSubmenu = orderMenuItem.getSubMenu();
            if (orderSubmenu != null) {
                int idToCheck = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = orderSubmenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int idToCheck;
                switch (getRepeatMode()) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToCheck = repeatSubMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		    // The list position is saved before expanding, so the new list scrolls back to where
		    // the user was.
		    case R.id.refresh:
                saveListPosition();
		        expandPlaylist();
				handled = true;
                getEventName();
                getActivityTitleForAnalytics();
				break;
            // The shuffle entries apply the mode without a toast and leave handled false, so the
            // choice also reaches super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the choice goes on
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        	case R.id.share:
                // Builds the share text from the service's now-playing text, leaving out no_track,
                // and adds the current item's URL when the item shows it. Without a prepared
                // service it uses the playlist's current item, and the app label is the last
                // resort.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && currentTitle.length() > 0) {
                        if (!currentTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
        		if (nowPlaying.length() == 0) {
        			nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
        		}
        		Intent intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    	        startActivity(intent);
    	        handled = true;
        		break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        Audio279504.this, audioService.getClass()));
                }
                handled = true;
                break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private static final int PROGRESS_INTERVAL_MILLISECONDS = 1000;

	/**
	 * True whenever the service holds a playlist matching this one, whether or not audio is
	 * playing; matches compares playlists, not instances.
	 */
	private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The stored preference decides, with OFF when nothing is stored; valueOf throws for a stored
     * name that is not a constant. The playlist and service are asked only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                result = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app762197.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                result = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

	private void startRefreshAnimation() {
		// With no menu item yet, progressPending records the request so onCreateOptionsMenu can
		// start it later.
		if (refreshMenuItem != null) {
            // The refresh item's action view is replaced with the progress layout, which stands in
            // as the spinner.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
        // Clearing the action view restores the plain refresh icon; progressPending is dropped in
        // every case, so a later menu build starts no stale animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
		progressPending = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen saves the scroll position and the playback state, which
		// refreshPlaylistView reads back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Null URLs are never new, so no fetch starts for them.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

    /**
     * Runs on a background thread and reads the activity's fields through activity, which
     * syncCache sets before execute. It walks the playlist, stopping early when cancelled, and
     * writes cache states, returning true when it wrote anything so onPostExecute can redraw the
     * rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Boolean, Boolean, Boolean> {
        Audio279504 activity;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean changed;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cleanupEnabled = CacheSettings.isAutoCleanup();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // The current track counts only while the service plays this playlist;
                    // otherwise AudioItem.empty() stands for it, so no row counts as current.
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playlistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem selectedTrack = activity.playlist.getItem(i);
                        if (selectedTrack == null) {
                            continue;
                        }
                        String url = selectedTrack.url;
                        boolean isCurrent = selectedTrack.isSameAs(currentTrack);
                        if (activity.cacheService.hasKey(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // Clears the persistent flag unless auto-cleanup is on and the file
                            // exists. For example, with cleanup off a persistent entry is always
                            // cleared, and with cleanup on one whose file is missing is cleared
                            // too.
                            if (cacheItem.persistent && !(cleanupEnabled && activity.hasCachedFile(url))) {
                                activity.cacheService.putBoolean(url, false);
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.status;
                            // With auto-download on, a QUEUED entry for a downloadable, non-live
                            // track is downloaded without autoplay. A PLAYING or STREAMING mark
                            // left on a track that is no longer current becomes STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (selectedTrack.isDownloadable() && !selectedTrack.stream.isLive()) {
                                    activity.cacheService.download(selectedTrack.url, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !isCurrent)) {
                                activity.cacheService.putStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the player: STREAMING or PLAYING
                        // while audio plays, PAUSED while paused, and unchanged otherwise.
                        if (playlistActive && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.putStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.putStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.putStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player service only the persistent flags are brought up to date,
                    // using the same rule as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem selectedTrack = activity.playlist.getItem(i);
                        if (selectedTrack == null) {
                            continue;
                        }
                        String url = selectedTrack.url;
                        if (activity.cacheService.hasKey(url) && activity.cacheService.getItem(url).persistent
                                && !(cleanupEnabled && activity.hasCachedFile(url))) {
                            activity.cacheService.putBoolean(url, false);
                            changed = true;
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only for a run that finished without cancellation and changed
            // something.
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Asks the manager for the saved playlist file and passes maxEntryAge as the maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxEntryAge) {
        Intent intent = new Intent("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.LOAD", null,
                Audio279504.this, Audio279504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", "Audio279504_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxEntryAge);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At the call sites playlist has already been set to newPlaylist, so the identity check
        // compares the service's old list with the new one. A service playing a list that does not
        // match is left unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.isIdenticalTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by URL, and an index that is not found (-1) leaves the new list's
                    // current index as it was.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null) {
                            index = newPlaylist.indexOf(selectedTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(selectedTrack.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows and saved state
                // show whether it is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Installs playlists produced by the manager. The stored modes are applied to the new list,
     * which is then synced into the service and shown. LOADED also saves the list, redraws the
     * seek bar and resumes blinking if paused; NOT_LOADED falls back to expanding; an expansion
     * error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = false;
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // held nothing or the old list; only then is the service given the new one.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Audio279504.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio279504.this.getPlaylistMode();
                Playlist newPlaylist = Audio279504_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Audio279504.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio279504.this.getPlaylistMode();
                Playlist newPlaylist = Audio279504_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; only
                    // ERROR_EXPANDING has an effect here.
                    switch (PlaylistStatus.valueOf(errorStatus)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
	}

	/**
	 * The adapter is created once, with this activity as both the click and the context menu
	 * listener, and afterwards only given the new playlist. The list then scrolls to the position
	 * saved by saveListPosition.
	 */
	private void refreshPlaylistView() {
		if (recycler != null) {
		    if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio279504);
                recycler.setAdapter(adapter);
		    } else {
		    	PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		    	if (adapter != null) {
                    adapter.setPlaylist(playlist);
		    	}
		    }
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null) {
		    	int index = prefs.getInt("listIndex", 0);
		    	if (layoutManager != null) {
		    		layoutManager.scrollToPosition(index);
		    	}
		    }
		    // A pending autostart plays track 0 only when the service is idle or paused on another
		    // list, so it does not interrupt playback; the flag is cleared once the service
		    // exists.
		    if (expandPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isIdle() || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(0);
                    }
                    expandPending = false;
                }
            }
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, and the
	 * playlist's playback state and current index, in this activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
		    int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (currentIndex == -1) {
		    	currentIndex = 0;
		    }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list picks its route from the manager's last status: an
		// expanded list is expanded again, and a saved one is loaded if it is at most one day old.
		if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio279504_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
		// Marks that the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle instanceState) {
		// pendingTrack is written only when present, since onCreate reads a missing parcelable as
		// null.
		super.onSaveInstanceState(instanceState);
		if (pendingTrack != null) {
			instanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		instanceState.putString("LastBad7Html", lastBadHtml);
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog here, because the field is otherwise only
        // updated when the dialog closes.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                instanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
	}

	@Override
    protected void onStart() {
        // Binding and receiver registration live here and their undoing lives in onStop, so the
        // activity listens only while visible. The START intent binds without starting playback.
        super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev711926.app762197.audio.action.START", null,
                    Audio279504.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev711926.app762197.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while null; onStop nulls them after unregistering, so each
        // start registers exactly once.
        if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711926.app762197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711926.app762197.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev711926.app762197.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev711926.app762197.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app762197.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711926.app762197.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the last known seek state; until the service connects it only disables the bar.
        updateSeekBar();
	}

	@Override
    protected void onStop() {
		super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio279504_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before cacheService is cleared below, because it reads that
        // field from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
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
        // Views cached from this layout are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown on the action bar the share item always appears there with its own icon;
        // otherwise it is removed from the menu.
        if (shareOnActionBar) {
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
        // The refresh item is kept only when the playlist can be expanded, and any animation asked
        // for before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void setContentView() {
        // Supplies the layout the activity uses for its content.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast is reused, so quick taps on the mode buttons replace the message instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (infoToast == null) {
                infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (infoToast != null) {
                infoToast.setText(message);
                infoToast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void onDestroy() {
        // Stops a fetch that would otherwise call back into a destroyed activity, and stops the
        // blinker.
        super.onDestroy();
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279504_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch colour of -1 means none was found, so the panel keeps its background; the text
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * -1 takes the active colour from the toolbar theme, and any other value is used as is. The
     * inactive colour starts equal to it and is derived from it when the theme attribute exists.
     * Controls get the active colour and the two mode indicators the inactive one; the indicator
     * methods recolour them afterwards.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;

        int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

	/**
	 * Brings the cache states in line with playback: run when the cache service connects and
	 * after each state change of the player, replacing a run still in progress.
	 */
	private void syncCache() {
		if (cacheService != null) {
			// A run still in progress is cancelled so two tasks never write cache states at once,
			// and the new task gets this activity as its source of fields.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
}
