/*
 * Robolectric tests that drive the audio player through its three screens, AudioService and
 * SoundboardService, and check the playlist's advance rules, time formatting, audio focus handling
 * and the broadcasts the service sends. Each test gets a fresh Host, through which it starts
 * services, fetches their instances and moves the clock. Helpers join the service's state and the
 * playlist's current index into strings such as "Playing@2", and tests wait for those before
 * asserting. Screens are checked through their views (row markers, time labels, seek bar) after
 * the RecyclerView is laid out so that its rows exist.
 */
package com.mivorio.dev711926.app762197;

import static com.mivorio.dev711926.app762197.Playlist.AdvanceReason.MANUAL;
import static com.mivorio.dev711926.app762197.Playlist.AdvanceReason.TRACK_COMPLETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Playback: the screens' controls, AudioService, SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the SoundboardService actions; soundboard() appends a name such as PLAY or SKIP to
     * it.
     */
    private static final String SOUNDBOARD = "com.mivorio.dev711926.app762197.soundboard.action.";
    /**
     * Drawable the marker of the current row shows while playing; marker() compares resource ids
     * against it.
     */
    private static final int PLAY = R.drawable.ic_play_circle_outline_black_24dp;

    /**
     * Made anew before each test, so one test's services and clock are not shared with another.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void rowTapAndControlsDrivePlaybackOnEveryScreen() {
        // The same playthrough runs on each screen class. A failure is rethrown with the class's
        // simple name in front, so the message shows which screen failed.
        for (Class<? extends Activity> cls : Arrays.asList(Audio279496.class, Audio279504.class, Audio279514.class)) {
            try {
                playThrough(cls);
            } catch (AssertionError e) {
                throw new AssertionError(cls.getSimpleName() + ": " + e.getMessage(), e);
            }
        }
    }

    /** Row tap, Pause (with the blinking time), Play, seek, Next, Previous and menu Stop on one screen. */
    private void playThrough(Class<? extends Activity> cls) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        Activity a = controller.get();
        // Waits until rows exist and none is still a bundled PLAYLIST entry, so that row 0 is a
        // real track before it is tapped.
        assertTrue(host.await(() -> settled(a)));
        AudioService s = host.service(AudioService.class);

        row(a, 0).performClick();
        awaitState(s, "Playing@0");
        // A state broadcast without a state, as another app may send, changes nothing.
        a.sendBroadcast(new Intent("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED"));
        // Lets the stray broadcast be delivered before the title and markers are checked, so a
        // change it made would show.
        host.step();
        Playlist list = s.getPlaylist();
        assertEquals(list.getItem(0).title, text(a, R.id.track_title));
        // "0:03" is Host's 3000 ms track length formatted.
        assertEquals("0:03", text(a, R.id.time_total));
        assertEquals(PLAY, marker(a, 0));
        // 0 from marker() means row 1's marker is hidden.
        assertEquals(0, marker(a, 1));

        a.findViewById(R.id.pause).performClick();
        awaitState(s, "Paused@0");
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, marker(a, 0));
        View time = a.findViewById(R.id.time_current);
        // While paused the current time blinks: one interval hides it and a second interval shows
        // it again.
        host.advance(BlinkController.INTERVAL_MS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(BlinkController.INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());

        a.findViewById(R.id.play).performClick();
        awaitState(s, "Playing@0");
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would; both the
        // service position and the time label must follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.step();
        assertEquals(2000, s.getPosition());
        assertEquals("0:02", text(a, R.id.time_current));

        a.findViewById(R.id.next).performClick();
        awaitState(s, "Playing@1");
        assertEquals(list.getItem(1).title, text(a, R.id.track_title));
        assertEquals(0, marker(a, 0));
        assertEquals(PLAY, marker(a, 1));
        a.findViewById(R.id.prev).performClick();
        awaitState(s, "Playing@0");
        // assertSame checks that Previous returned to the very same AudioItem, not just an equal
        // one.
        assertSame(list.getItem(0), s.getCurrentItem());

        // Stop comes from the options menu. It keeps index 0, shows the stop drawable and resets
        // the current time to 0:00.
        shadowOf(a).clickMenuItem(R.id.stop);
        awaitState(s, "Stopped@0");
        assertEquals(R.drawable.ic_stop_black_24dp, marker(a, 0));
        assertEquals("0:00", text(a, R.id.time_current));
        // Tears the screen down before the next class is built.
        controller.pause().stop().destroy();
    }

    @Test
    public void trackEndMovesOnAsRepeatAndShuffleSay() {
        AudioService s = host.service(AudioService.class);
        Playlist list = tones();
        s.setPlaylist(list);
        play(s, 1);
        // With the default repeat mode the end of track 1 moves on to 2, and the end of the last
        // track stops on it.
        endTrack(s, "Playing@2");
        endTrack(s, "Stopped@2");

        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(s, 2);
        endTrack(s, "Playing@2");
        // A position under 1000 ms shows the replay started from the beginning.
        assertTrue("ONE_TRACK plays it again from the start", s.getPosition() < 1000);

        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index back to 0.
        endTrack(s, "Playing@0");

        // The list is shuffled before play, so the item at index 1 is read from the shuffled order
        // and must be the one the track end moves to.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        play(s, 0);
        AudioItem following = list.getItem(1);
        endTrack(s, "Playing@1");
        assertSame(following, s.getCurrentItem());
    }

    @Test
    public void playlistAdvanceRules() {
        Playlist empty = new Playlist();
        // at() joins whether the move happened with the index after it; an empty list moves
        // nowhere and keeps index -1.
        assertEquals("false@-1", at(empty.next(MANUAL), empty));
        assertEquals("false@-1", at(empty.previous(), empty));

        Playlist p = tones();
        // With no current track, next picks index 0, and previous stays on 0 because OFF does not
        // wrap.
        assertEquals("no track yet: the first", "true@0", at(p.next(TRACK_COMPLETED), p));
        assertEquals("OFF: stays on the first", "true@0", at(p.previous(), p));
        p.setCurrentIndex(2);
        assertEquals("OFF: the end", "false@2", at(p.next(TRACK_COMPLETED), p));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK repeats the index when a track completes, but a manual next still advances and
        // stops at the last index instead of wrapping.
        assertEquals("true@1", at(p.next(TRACK_COMPLETED), p));
        assertEquals("true@2", at(p.next(MANUAL), p));
        assertEquals("ONE_TRACK: no wrap", "false@2", at(p.next(MANUAL), p));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("true@0", at(p.next(TRACK_COMPLETED), p));
        assertEquals("true@2", at(p.previous(), p));

        // shuffle() runs ten times before SHUFFLE is set; each time the current item must stay
        // current and the set of items must not change.
        HashSet<AudioItem> before = items(p);
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        for (int i = 0; i < 10; i++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
            assertEquals(before, items(p));
        }
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // With SHUFFLE and ALL_TRACKS, a manual next from index 2 wraps to 0, and the items are
        // still the same set.
        assertEquals("SHUFFLE wraps in a new order", "true@0", at(p.next(MANUAL), p));
        assertEquals(before, items(p));
    }

    @Test
    public void timeFormatterEdges() {
        // Minutes are unpadded and seconds padded; partial seconds are dropped (59999 gives 0:59),
        // an hour field appears at 3600000 ms and a negative value shows as 0:00.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void audioFocusLossPausesDuckLowersGainRestores() {
        AudioService s = host.service(AudioService.class);
        s.setPlaylist(tones());
        play(s, 0);
        // The MediaPlayer is read from the service's private player field so its volume can be
        // read through the shadow.
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(s, "player"));
        AudioFocusHelper focus = s.focusListener;

        // A duckable loss keeps playing at a lower volume, and gain brings the left volume back to
        // exactly 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(s.isPlaying() && player.getLeftVolume() < 1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0f);

        // A full loss pauses; the following gain resumes because the loss was what paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(s.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("gain resumes what the loss paused", s.isPlaying());

        // A pause sent as an intent counts as the user's, so the later gain must leave the service
        // paused.
        host.app.startService(new Intent(s.getPauseAction(), null, host.app, AudioService.class));
        awaitState(s, "Paused@0");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("gain does not resume a user's pause", s.isPaused());
    }

    @Test
    public void soundboardActions() {
        SoundboardService s = host.service(SoundboardService.class);
        s.setPlaylist(tones());
        // The _IF_ actions only act in the opposite state: the second PAUSE_IF_PLAYING finds the
        // service paused and leaves it Paused.
        soundboard(s, "PLAY", "Playing@0");
        soundboard(s, "PAUSE", "Paused@0");
        soundboard(s, "PLAY_IF_PAUSED", "Playing@0");
        soundboard(s, "PAUSE_IF_PLAYING", "Paused@0");
        soundboard(s, "PAUSE_IF_PLAYING", "Paused@0");
        soundboard(s, "PLAY_IF_PAUSED", "Playing@0");
        // After one second of play, a second PLAY must bring the position back to 0.
        host.advance(1000);
        soundboard(s, "PLAY", "Playing@0");
        assertEquals("PLAY while playing restarts the sound", 0, s.getPosition());
        soundboard(s, "SKIP", "Playing@1");
        soundboard(s, "REWIND", "Playing@0");
        soundboard(s, "STOP", "Stopped@0");

        // The URL action plays the single path in EXTRA_URL; the index stays 0.
        host.app.startService(new Intent(SOUNDBOARD + "URL", null, host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, "Audio279504/harbour_bell.ogg"));
        awaitState(s, "Playing@0");
        assertEquals("Audio279504/harbour_bell.ogg", s.getCurrentItem().url);
        endTrack(s, "Stopped@0"); // a url is not a track of the list: its end stops
    }

    @Test
    public void serviceBroadcastsItsProtocol() {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // ACTION:value; a state comes with its CURRENT_ITEM's title
                AudioItem item = i.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                // Takes the one extra each action carries, tried in this order: state plus the
                // current item's title, seek position, error message, and otherwise the
                // now-playing text.
                Object value = i.hasExtra(AudioService.EXTRA_STATE) ? i.getStringExtra(AudioService.EXTRA_STATE) + "@" + item.title
                        : i.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? i.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)
                        : i.hasExtra(AudioService.EXTRA_ERROR_MESSAGE) ? i.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
                        : i.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Keeps only the action's last segment, e.g. "STATE_CHANGED", ahead of the value.
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + ":" + value);
            }
        }, filter);
        AudioService s = host.service(AudioService.class);
        s.setPlaylist(tones());
        play(s, 1);
        s.seekTo(1500);
        host.step();
        s.pause(true);
        host.step();
        // Track 1 of tones() is "Noon Tone". Preparing comes before the now-playing text and
        // Playing, and both the seek and the pause report position 1500.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing@Noon Tone", "NOW_PLAYING_TEXT_CHANGED:Noon Tone",
                "STATE_CHANGED:Playing@Noon Tone", "POSITION_CHANGED:1500", "STATE_CHANGED:Paused@Noon Tone",
                "POSITION_CHANGED:1500"), got);

        got.clear();
        // A one-track list whose file does not exist: starting it must give Stopped, then an error
        // beginning "Cannot play" with the title.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio279496/missing", null)
                .addTracks(new String[] {"missing.ogg"}, new String[] {"Missing"}, null, null);
        s.setPlaylist(b.build());
        start(s, 0);
        assertTrue(host.await(() -> got.size() == 2));
        assertEquals("STATE_CHANGED:Stopped@Missing", got.get(0));
        assertTrue(got.get(1), got.get(1).startsWith("ERROR:Cannot play Missing"));

        // From here each media source reports Host.TRACK_MILLIS and raises an error 500 ms into
        // playback with extra -1004. Advancing 600 ms passes that point, and the message shows the
        // what and extra codes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
            return info;
        });
        s.setPlaylist(tones());
        play(s, 0);
        // Cleared after play starts, so only the broadcasts caused by the error remain.
        got.clear();
        host.advance(600);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped@Morning Tone", "ERROR:Cannot play Morning Tone (1, -1004)"), got);
    }

    // Helpers.

    /** The first screen's three bundled tones. */
    private Playlist tones() {
        // Built from the first screen's four resource arrays; the filename is set to a test-only
        // name.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(host.app).fromResources(host.app,
                R.array.Audio279496_track_files, R.array.Audio279496_track_titles,
                R.array.Audio279496_track_descriptions, R.array.Audio279496_track_types);
        b.filename = "Audio279496/playlist_test";
        return b.build();
    }

    private void start(AudioService s, int index) {
        // The target is the service's own class, so the same helper starts either AudioService or
        // SoundboardService.
        host.app.startService(new Intent(s.getPlayAction(), null, host.app, s.getClass())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private void play(AudioService s, int index) {
        start(s, index);
        awaitState(s, "Playing@" + index);
    }

    private void soundboard(AudioService s, String action, String state) {
        host.app.startService(new Intent(SOUNDBOARD + action, null, host.app, SoundboardService.class));
        awaitState(s, state);
    }

    /** Plays past the end of the track (Host gives each 3000 ms). */
    private void endTrack(AudioService s, String state) {
        // Goes 100 ms past the track's length so its completion has happened.
        host.advance(Host.TRACK_MILLIS + 100);
        awaitState(s, state);
    }

    /** Waits for the service's state and its playlist's current index, as "Playing@2". */
    private void awaitState(AudioService s, String expected) {
        // Waits without failing, then asserts, so a timeout still reports the expected and actual
        // strings.
        host.await(() -> expected.equals(s.getState() + "@" + s.getPlaylist().getCurrentIndex()));
        assertEquals(expected, s.getState() + "@" + s.getPlaylist().getCurrentIndex());
    }

    /** Rows shown, and bundled lists expanded into their tracks. */
    private static boolean settled(Activity a) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        // False until an adapter with rows exists, then false while any row is still of type
        // PLAYLIST.
        boolean expanded = adapter != null && adapter.getItemCount() > 0;
        for (int i = 0; expanded && i < adapter.getItemCount(); i++) {
            expanded = ((AudioItem) adapter.getItem(i)).stream != AudioItem.TrackType.PLAYLIST;
        }
        return expanded;
    }

    private static View row(Activity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Measures and lays out at 480x800 so the RecyclerView binds view holders; before layout
        // it has none to return for a position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's marker drawable, 0 when the marker is hidden. */
    private static int marker(Activity a, int position) {
        ImageView marker = (ImageView) row(a, position).findViewById(R.id.play_marker);
        // getCreatedFromResId gives the drawable's resource id for comparison with R.drawable
        // values.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String at(boolean moved, Playlist p) {
        return moved + "@" + p.getCurrentIndex();
    }

    /**
     * A set, so lists can be compared for the same items whatever their order.
     */
    private static HashSet<AudioItem> items(Playlist p) {
        HashSet<AudioItem> items = new HashSet<>();
        for (int i = 0; i < p.size(); i++) {
            items.add(p.getItem(i));
        }
        return items;
    }
}
