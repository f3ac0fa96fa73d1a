package com.mivorio.dev711926.app762197;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is given: a bundled asset under the playlist's
 * folder, or a remote file or live stream by its url. The screens bind it, drive it with the
 * action intents and follow it through the broadcasts below. Its state is mirrored into the
 * playlist's playbackState, which the list rows draw from.
 *
 * getPlaylist, getCurrentItem, isPlaying, isStreaming and isPaused are also called from worker
 * threads, so they only read volatile fields. Everything else runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusCallback {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Whether a STATE extra names a PlaybackState, so that valueOf takes it. */
    static boolean isState(String name) {
        for (PlaybackState state : PlaybackState.values()) {
            if (state.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev711926.app762197.extra.TRACK_INDEX";
    /** The url (or bundled asset path) that loadUrl plays. */
    static final String EXTRA_URL = "com.mivorio.dev711926.app762197.extra.URL";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev711926.app762197.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev711926.app762197.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev711926.app762197.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev711926.app762197.broadcast.ERROR";
    static final String EXTRA_STATE = "com.mivorio.dev711926.app762197.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev711926.app762197.extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev711926.app762197.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev711926.app762197.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev711926.app762197.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev711926.app762197.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev711926.app762197.playback";
    private static final int NOTIFICATION_ID = 1;
    /** Volume while another app holds focus with ducking allowed. */
    private static final float DUCK_VOLUME = 0.2f;

    /** Offset in ms applied once when the next track is prepared; the screens only set 0. */
    public volatile int startPosition = 0;

    volatile PlaybackState state = PlaybackState.Stopped;
    AudioFocusState focusState = AudioFocusState.UNFOCUSED;
    AudioFocusHelper focusListener;

    /** Seeks the prepared track, except for live streams. */
    PlaybackControls controls = new PlaybackControls() {
        @Override
        public boolean isActionSupported(MediaAction action) {
            return action == MediaAction.SEEK_TO && isPrepared() && !isLive();
        }

        @Override
        public void seekTo(int position) {
            AudioService.this.seekTo(position);
        }
    };

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile boolean prepared;
    private volatile String nowPlayingText = "";

    private MediaPlayer player;
    /** The asset path or url handed to the player. */
    private String dataSource;
    private boolean assetSource;
    /** False for a url played through loadUrl, which is not a track of the playlist. */
    private boolean fromPlaylist;
    private boolean autoPlay;
    private boolean pausedByFocusLoss;
    private boolean ducked;
    private String notificationText = "";
    private AudioFocusRequest audioFocusRequest;

    /**
     * Marks the track prepared, applies the start offset and the volume, starts it (after asking
     * for focus) and then calls onPrepared, where the state and the notification are set.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            int offset = startPosition;
            startPosition = 0;
            if (offset > 0 && !isLive()) {
                mp.seekTo(offset);
            }
            applyVolume();
            requestFocus();
            mp.start();
            onPlaybackStart();
            AudioService.this.onPrepared(mp);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        cancelNotification();
        state = PlaybackState.Stopped;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Dispatches the action intents; a null intent or an unknown action is ignored. START_NOT_STICKY:
     * the service is not recreated with a null intent after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (actionPlay().equals(action)) {
                play(intent);
            } else if (actionPause().equals(action)) {
                pause(true);
            } else if (actionSkip().equals(action)) {
                skip();
            } else if (actionStop().equals(action)) {
                stop();
            } else if (actionRewind().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    // Action names. Subclasses give their own; the getters hand them to the screens.
    public String actionPlay() { return "com.mivorio.dev711926.app762197.audio.action.PLAY"; }
    public String actionPause() { return "com.mivorio.dev711926.app762197.audio.action.PAUSE"; }
    public String actionStop() { return "com.mivorio.dev711926.app762197.audio.action.STOP"; }
    public String actionSkip() { return "com.mivorio.dev711926.app762197.audio.action.SKIP"; }
    public String actionRewind() { return "com.mivorio.dev711926.app762197.audio.action.REWIND"; }

    public String getPlayAction() { return actionPlay(); }
    public String getPauseAction() { return actionPause(); }
    public String getStopAction() { return actionStop(); }
    public String getNextAction() { return actionSkip(); }
    public String getPreviousAction() { return actionRewind(); }

    // Hooks, called at their moments; the base does nothing in them except notifyProgress.

    /** Reports a new playback position (after a seek or a pause) as POSITION_CHANGED. */
    protected void notifyProgress(String path, long position) {
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        sendBroadcast(intent);
    }

    /** The player was given this asset path or url. */
    protected void onDataSource(String dataSource) {}
    protected void onPlaybackStop() {}
    protected void onPlaybackPause() {}
    protected void onPlaybackComplete() {}
    protected void onPlaybackStart() {}

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /** Built once: abandoning focus on API 26+ must pass the request that gained it. */
    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(audioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Asks for focus unless it is held. A refused request leaves it unfocused and playback goes on;
     * the next start asks again.
     */
    @SuppressWarnings("deprecation")
    void requestFocus() {
        if (focusState != AudioFocusState.FOCUSED && focusListener != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocusWithRequest(buildFocusRequest())
                    : focusListener.requestFocus(getFocusType());
            if (granted) {
                focusState = AudioFocusState.FOCUSED;
            }
        }
    }

    @SuppressWarnings("deprecation")
    void abandonFocus() {
        if (focusState == AudioFocusState.FOCUSED && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocusRequest(buildFocusRequest())
                    : focusListener.abandonFocus();
            if (abandoned) {
                focusState = AudioFocusState.UNFOCUSED;
            }
        }
    }

    @Override
    public void onFocusGained() {
        focusState = AudioFocusState.FOCUSED;
        ducked = false;
        applyVolume();
        if (state == PlaybackState.Paused && pausedByFocusLoss) {
            resume();
        }
    }

    /** A loss with ducking lowers the volume; any other loss pauses until focus comes back. */
    @Override
    public void onFocusLost(boolean duck) {
        if (duck) {
            ducked = true;
            applyVolume();
        } else {
            focusState = AudioFocusState.UNFOCUSED;
            pause(false);
        }
    }

    /**
     * The prepared track has started: the state becomes Playing and the notification shows it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        setNotificationText(trackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /** The playlist moves on as its repeat and shuffle modes say; at its end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        onPlaybackComplete();
        Playlist list = playlist;
        if (fromPlaylist && list != null && list.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            AudioItem item = list.getCurrentItem();
            if (item != null) {
                load(item, list.folder, true);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("Cannot play " + trackName() + " (" + what + ", " + extra + ")");
        }
        return true;
    }

    /**
     * Plays the track at the intent's TRACK_INDEX (default: the playlist's current index, or 0 when
     * none). The track already loaded is not reloaded: when paused it resumes, otherwise it goes
     * on.
     */
    void play(Intent intent) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        int index = list.getCurrentIndex();
        if (intent != null) {
            index = intent.getIntExtra(EXTRA_TRACK_INDEX, index);
        }
        if (!list.isValidIndex(index)) {
            index = 0;
        }
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        if (isLoaded(item, list.folder)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            load(item, list.folder, true);
        }
    }

    /** Pauses a playing track. userRequest false: a focus loss, so regaining focus resumes. */
    void pause(boolean userRequest) {
        if (state == PlaybackState.Playing && player != null && prepared) {
            player.pause();
            pausedByFocusLoss = !userRequest;
            setState(PlaybackState.Paused);
            notifyProgress(dataSource, player.getCurrentPosition());
            setNotificationText(trackName());
            showNotification();
            onPlaybackPause();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Next track; at the end of a list that does not repeat, the current track goes on. */
    void skip() {
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrent(list);
        }
    }

    /** Previous track; when that is the loaded track (the first one), it starts again from 0. */
    void rewind() {
        Playlist list = playlist;
        if (list != null && list.previous()) {
            playCurrent(list);
        }
    }

    /** Stops and releases the player, gives up focus and removes the notification. */
    void stop() {
        releasePlayer();
        abandonFocus();
        cancelNotification();
        pausedByFocusLoss = false;
        streaming = false;
        setState(PlaybackState.Stopped);
        onPlaybackStop();
        stopSelf();
    }

    /**
     * Plays the url in the URL extra outside the playlist: an address with a scheme (http://...)
     * as a remote file, anything else as a bundled asset path. The playlist is left as it is.
     */
    void loadUrl(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        if (url != null && url.length() > 0) {
            AudioItem.TrackType type = url.contains("://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE;
            load(new AudioItem(url, null, null, type), "", false);
        }
    }

    void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = newState;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** The loaded track's title, or its url when it has none; "" when no track was loaded. */
    String trackName() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.url != null ? item.url : "";
    }

    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, label,
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(label)
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setOngoing(state == PlaybackState.Playing);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    // Called by the screens.

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps this very object: the screens share it with the service. A playlist it replaces is
     * marked Stopped. With auto-play on, a stopped service starts the new list's current track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        if (old != null && old != newPlaylist) {
            old.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = state;
            if (autoPlay && state == PlaybackState.Stopped && newPlaylist.getCurrentItem() != null) {
                playCurrent(newPlaylist);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The item loaded last (null before the first); also outside the playlist (loadUrl). */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** True while the loaded track is not a bundled asset (a remote file or a live stream). */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        if (isPrepared()) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException ex) {
                return -1;
            }
        }
        return -1;
    }

    /** Duration in ms, or -1 when no track is prepared (a live stream may report -1 or 0). */
    public int getDuration() {
        if (isPrepared()) {
            try {
                return player.getDuration();
            } catch (IllegalStateException ex) {
                return -1;
            }
        }
        return -1;
    }

    /** Seeks the prepared track; ignored before it is prepared and for live streams. */
    public void seekTo(int position) {
        if (isPrepared() && !isLive()) {
            player.seekTo(Math.max(position, 0));
            notifyProgress(dataSource, Math.max(position, 0));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The playlist applies the repeat mode when it moves on. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null && mode != null) {
            list.repeatMode = mode;
        }
    }

    // Player handling.

    /** Plays the list's current track; the loaded one starts again from 0 rather than reloading. */
    private void playCurrent(Playlist list) {
        AudioItem item = list.getCurrentItem();
        if (item == null) {
            return;
        }
        if (isLoaded(item, list.folder)) {
            if (controls.isActionSupported(PlaybackControls.MediaAction.SEEK_TO)) {
                controls.seekTo(0);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            load(item, list.folder, true);
        }
    }

    /** Whether this item is the one in the player (from the same folder), and not stopped. */
    private boolean isLoaded(AudioItem item, String folder) {
        return item != null && player != null && state != PlaybackState.Stopped
                && item.isLocal() == assetSource && sourceOf(item, folder).equals(dataSource);
    }

    private static String sourceOf(AudioItem item, String folder) {
        String url = item.url != null ? item.url : "";
        if (item.isLocal() && folder != null && folder.length() > 0) {
            return folder + "/" + url;
        }
        return url;
    }

    private boolean isLive() {
        AudioItem item = currentItem;
        return item != null && item.stream != null && item.stream.isLive();
    }

    /**
     * Loads the item into a new player and prepares it; the prepared listener starts it. The
     * state is Preparing meanwhile, and TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out.
     */
    private void load(AudioItem item, String folder, boolean inPlaylist) {
        releasePlayer();
        currentItem = item;
        fromPlaylist = inPlaylist;
        assetSource = item.isLocal();
        streaming = !assetSource;
        pausedByFocusLoss = false;
        nowPlayingText = trackName();
        String source = sourceOf(item, folder);

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setAudioAttributes(audioAttributes());
        try {
            if (assetSource) {
                AssetFileDescriptor afd = getAssets().openFd(source);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(source);
            }
            dataSource = source;
            onDataSource(source);
            setState(PlaybackState.Preparing);
            sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
            Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
            sendBroadcast(text);
            mp.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            fail("Cannot play " + trackName() + ": " + ex.getMessage());
        }
    }

    /** Resumes a paused track, asking for focus first. */
    private void resume() {
        if (player != null && prepared) {
            requestFocus();
            pausedByFocusLoss = false;
            player.start();
            setState(PlaybackState.Playing);
            setNotificationText(trackName() + " (" + getString(R.string.audio_notification_playing) + ")");
            showNotification();
            onPlaybackStart();
        }
    }

    /** Stops, then reports the message as ERROR (after Stopped, so the screen keeps showing it). */
    private void fail(String message) {
        stop();
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        prepared = false;
        dataSource = null;
        if (mp != null) {
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            mp.release();
        }
    }

    private void applyVolume() {
        if (player != null && prepared) {
            float volume = ducked ? DUCK_VOLUME : 1f;
            player.setVolume(volume, volume);
        }
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /** Broadcasts stay in this app; CATEGORY_DEFAULT makes the screens' filters match. */
    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
