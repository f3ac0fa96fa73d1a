/*
 * A sound-board version of the shared audio service. It supplies its own intent action strings,
 * plays on the system stream and leaves the progress and playback callbacks empty. onStartCommand
 * matches each intent's action and calls the inherited playback method for it. play first seeks a
 * sound that is still playing back to its start. Focus is requested and abandoned through the
 * inherited focusListener: on Android O and later with one cached AudioFocusRequest, and below
 * that with the older stream-based call. focusState changes only when the system call succeeds.
 */
package com.mivorio.dev711926.app762197;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String actionPlay() { return "com.mivorio.dev711926.app762197.soundboard.action.PLAY"; }
    @Override
    public final String actionPause() { return "com.mivorio.dev711926.app762197.soundboard.action.PAUSE"; }
    @Override
    public final String actionStop() { return "com.mivorio.dev711926.app762197.soundboard.action.STOP"; }
    @Override
    public final String actionSkip() { return "com.mivorio.dev711926.app762197.soundboard.action.SKIP"; }
    @Override
    public final String actionRewind() { return "com.mivorio.dev711926.app762197.soundboard.action.REWIND"; }

    @Override
    protected final void notifyProgress(String path, long position) {
		// N/A, no progress being recorded for soundboard
	}
	
	@Override
	final int getStreamType() {
		// The system stream ties sound-board volume to the system volume setting rather than to
		// the media volume.
		return AudioManager.STREAM_SYSTEM;
	}
	
	@Override
	final int getFocusType() {
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}
	
	@Override
	protected final void onDataSource(String dataSource) {}
	
	// No callbacks needed for soundboard
	@Override
	protected final void onPlaybackStop() {}
	@Override
	protected final void onPlaybackPause() {}
	@Override
	protected final void onPlaybackComplete() {}
	@Override
	protected final void onPlaybackStart() {}
	
	@Override
	final void play(Intent intent) {
		// Restart from the beginning if a sound is already playing
		if(state == PlaybackState.Playing && controls != null && controls.isActionSupported(PlaybackControls.MediaAction.SEEK_TO)) {
			// The SEEK_TO check keeps seekTo off controls that report they cannot seek, so the
			// replay from zero happens only where seeking is supported.
			controls.seekTo(0);
		}

		super.play(intent);		
	}
	
	/**
	 * The request is built on first use and then reused, so abandonFocus passes the same object
	 * that requestFocus did. On O and later, abandoning a request is matched against the request
	 * that was granted.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	@TargetApi(Build.VERSION_CODES.O)
	final AudioFocusRequest buildFocusRequest() {
		if(focusRequest == null) {
			AudioAttributes attributes = audioAttributes();
			// Asks for transient focus that others may duck and accepts a delayed grant.
			// setWillPauseWhenDucked makes the system send a focus change to focusListener instead
			// of ducking the sound automatically.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(attributes)
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}

		return focusRequest;
	}

	@SuppressWarnings("deprecation")
	@Override
	final void requestFocus() {
		// Both branches skip the request when focus is already held or no listener is set, so
		// repeated calls do not stack requests.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != AudioFocusState.FOCUSED && focusListener != null) {
				if(focusListener.requestFocusWithRequest(buildFocusRequest())) {
					// State changes only when the request succeeds; a refused grant leaves it
					// unfocused so a later call can retry. A delayed grant counts as success.
					focusState = AudioFocusState.FOCUSED;
				}
			}
		}
		else {
			if (focusState != AudioFocusState.FOCUSED && focusListener != null) {
				if (focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					focusState = AudioFocusState.FOCUSED;
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	final void abandonFocus() {
		// Mirrors requestFocus. If the abandon call fails, focusState stays FOCUSED and a later
		// call tries again.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == AudioFocusState.FOCUSED && focusListener != null) {
				if(focusListener.abandonFocusRequest(buildFocusRequest())) {
					focusState = AudioFocusState.UNFOCUSED;
				}
			}
		}
		else {
			if (focusState == AudioFocusState.FOCUSED && focusListener != null) {
				if (focusListener.abandonFocus()) {
					focusState = AudioFocusState.UNFOCUSED;
				}
			}
		}
	}

    @Override
    public IBinder onBind(Intent ignored) {
        // A new binder wrapping this instance is returned, so bound clients can call the service
        // directly.
        return new ServiceBinder<SoundboardService>(this);
    }

	@Override
	public void onPrepared(MediaPlayer player) {
		// Called once the player has finished preparing. The state becomes Playing, and the
		// notification shows the track name followed by the localized playing label in
		// parentheses.
		setState(PlaybackState.Playing);
		setNotificationText(trackName() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of these strings has no effect.
        if(intent != null) {
            String action = intent.getAction();
        
            if (actionPlay().equals(action)) {
            	play(intent);
            }
            else if (actionPause().equals(action)) {
                pause(true);
            }
            else if (actionSkip().equals(action)) {
                skip();
            }
            else if (actionStop().equals(action)) {
                stop();
            }
            else if (actionRewind().equals(action)) {
            	rewind();
            }
            else if("com.mivorio.dev711926.app762197.soundboard.action.URL".equals(action)) {
            	loadUrl(intent);
            }
            else if("com.mivorio.dev711926.app762197.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            	pauseIfPlaying();
            }
            else if("com.mivorio.dev711926.app762197.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            	playIfPaused(intent);
            }
        }
        
        // START_NOT_STICKY keeps the system from recreating the service after it kills it, so
        // playback resumes only when a new intent arrives.
        return START_NOT_STICKY;
    }
}
