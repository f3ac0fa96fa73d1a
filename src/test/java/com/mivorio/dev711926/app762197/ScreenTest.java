/*
 * Launches each of the three screens through its launcher intent and checks what it shows and what
 * it changes: layout, rows, controls, ad view, recorded events, shuffle and repeat state, shared
 * text, the go-to-track toast and the Glide module. launch resolves the launcher entry, builds the
 * activity with the ActivityController kept in controller, and waits on host until row 1 is bound.
 * Each test tears that controller down before moving to the next screen. Options menus come from
 * menu, which runs create and then prepare, so checked states follow the current modes. Modes
 * carry over from one screen to the next through the PREFS preferences and the AudioService that
 * host provides.
 */
package com.mivorio.dev711926.app762197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.flurry.android.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The three screens as the launcher opens them: views, analytics, modes, share, go-to and Glide. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Simple activity names; launch matches each one against PKG plus "." plus the name.
     */
    private static final String[] SCREENS = {"Audio279496", "Audio279504", "Audio279514"};
    private static final String PKG = "com.mivorio.dev711926.app762197";
    /**
     * One preference file shared by all screens; REPEAT_MODE and PLAYLIST_MODE are read from it
     * directly.
     */
    private static final String PREFS = PKG + ".AudioActivity";
    /**
     * This array and REPEAT_TOASTS are both indexed by RepeatMode ordinal, so their order must
     * follow the enum's order.
     */
    private static final int[] REPEAT_ITEMS = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
    private static final int[] REPEAT_TOASTS = {R.string.repeat_is_off, R.string.repeating_current_song,
            R.string.repeating_all_songs};

    private Host host;
    /**
     * Replaced by every launch; tests close it with pause, stop and destroy.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        a.b();
        clearAnalytics();
        host = new Host();
    }

    @Test
    public void eachScreenOpensWithTitleRowsControlsAndAd() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = launch(screen);
            // The action bar title must equal the screen's string resource named
            // <screen>_activity_title.
            assertEquals(screen, activity.getString(res(screen + "_activity_title", "string")),
                    ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
            View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(screen, root instanceof MaxTextureSizeLinearLayout);
            assertTrue(screen, activity.findViewById(R.id.music_controls) instanceof SlidingPanel);

            View row = row(activity, 0);
            // Row 0 shows the first entry of the screen's titles and descriptions arrays.
            assertEquals(screen, array(screen + "_track_titles"), text(row, R.id.title));
            assertEquals(screen, array(screen + "_track_descriptions"), text(row, R.id.description));
            assertTrue(screen, row.findViewById(R.id.play_marker) instanceof TintableImageView);
            // Before any playback the play marker stays invisible.
            assertEquals(screen, View.INVISIBLE, row.findViewById(R.id.play_marker).getVisibility());

            for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                    R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
                assertNotNull(screen + " " + activity.getResources().getResourceEntryName(id), activity.findViewById(id));
            }
            // With nothing playing, play is shown, pause is gone and the total time reads "0:00".
            assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(screen, View.GONE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(screen, "0:00", text(activity.getWindow().getDecorView(), R.id.time_total));

            LinearLayout ad = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
            assertEquals(screen, View.VISIBLE, ad.getVisibility());
            // The ad container must hold exactly one child, and that child must be visible.
            assertTrue(screen, ad.getChildCount() == 1 && ad.getChildAt(0).getVisibility() == View.VISIBLE);
            // Full teardown, so the next screen starts without this one's activity.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void analyticsLogLaunchPageViewBannerAndSessionEnd() throws Exception {
        for (String screen : SCREENS) {
            // Cleared for every screen, so params finds each event exactly once.
            clearAnalytics();
            launch(screen);
            assertTrue(screen, a.a());
            assertEquals(screen, PKG, a.properties.get("package_name"));
            assertEquals(screen, PKG, params("app_launch").get("package_name"));
            assertEquals(screen, "Audio", params("page_view").get("activity_type"));
            assertEquals(screen, PKG, params("banner_ad").get("package_name"));
            // Stop comes before the check and destroy after it, so the check reflects pause and
            // stop alone.
            controller.pause().stop();
            assertFalse(screen + " session ended", a.a());
            controller.destroy();
        }
    }

    @Test
    public void interstitialWithNoAdRunsTheNextStepAloneAndIgnoresAnUnknownState() {
        // One-element arrays let the anonymous class and the lambda update the counts.
        int[] steps = {0}, shows = {0};
        // With no ad loaded and state NONE, showAd must return false, run the next step once and
        // never call tryShowAd.
        InterstitialHelperBase helper = new InterstitialHelperBase() {
            protected boolean isLoaded() { return false; }
            protected int getState() { return AdState.NONE; }
            protected boolean tryShowAd(Activity activity) { return ++shows[0] > 0; }
            protected void loadAd() { }
            protected boolean canShowAd(Activity activity) { return false; }
        };
        assertFalse(helper.showAd(null, () -> steps[0]++));
        assertEquals(1, steps[0]);
        assertEquals(0, shows[0]);

        Intent state = new Intent(PKG + ".broadcast.STATE_CHANGED");
        // Given once with no state extra and once with an unknown value; the test passes only if
        // neither call throws.
        new InterstitialHelperBase.AudioServiceReceiver().onReceive(host.app, state);
        new InterstitialHelperBase.AudioServiceReceiver().onReceive(host.app, state.putExtra(PKG + ".extra.STATE", "Gone"));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsMenusPreferencesAndService() throws Exception {
        SharedPreferences prefs = host.app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Expected modes start with repeat OFF and shuffle off and are tracked by hand as the
        // screens change them.
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        boolean shuffle = false;
        for (int i = 0; i < SCREENS.length; i++) {
            String screen = SCREENS[i];
            Activity activity = launch(screen);
            // The modes left by the previous screen come back.
            assertChecked(screen, menu(activity), shuffle, repeat);

            // Three clicks cycle through all three modes and back again: from OFF (ordinal 0) the
            // ordinals go 1, 2, 0.
            for (int click = 0; click < 3; click++) {
                activity.findViewById(R.id.indicator_repeat).performClick();
                repeat = Playlist.RepeatMode.values()[(repeat.ordinal() + 1) % 3];
                assertEquals(screen, activity.getString(REPEAT_TOASTS[repeat.ordinal()]), ShadowToast.getTextOfLatestToast());
                assertEquals(screen, repeat.name(), prefs.getString("REPEAT_MODE", null));
                // Each click must reach the service as well as the toast and the preferences.
                assertEquals(screen, repeat, host.service(AudioService.class).getRepeatMode());
            }
            activity.findViewById(R.id.indicator_shuffle).performClick();
            shuffle = !shuffle;
            assertEquals(screen, activity.getString(shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(screen, shuffle ? "SHUFFLE" : "SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            assertChecked(screen, menu(activity), shuffle, repeat);

            // The submenus set the modes: a new repeat mode for each screen, and shuffle on.
            repeat = Playlist.RepeatMode.values()[(i + 1) % 3];
            shuffle = true;
            Menu menu = menu(activity);
            // Submenu items are chosen straight from a freshly built menu instead of clicking the
            // indicators.
            activity.onOptionsItemSelected(menu.findItem(REPEAT_ITEMS[repeat.ordinal()]));
            activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
            assertEquals(screen, repeat.name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(screen, "SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(screen, repeat, host.service(AudioService.class).getRepeatMode());
            assertChecked(screen, menu(activity), shuffle, repeat);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        // A saved list whose second track has its tags, as the playlist manager keeps it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        // The file name and the saved file name match those of the Audio279514 list, so only that
        // screen picks up the tags.
        builder.filename = "Audio279514/playlist_762197_711926_279514";
        Playlist saved = builder.fromResources(host.app, R.array.Audio279514_track_files, R.array.Audio279514_track_titles,
                R.array.Audio279514_track_descriptions, R.array.Audio279514_track_types).build();
        saved.getItem(1).artist = "Step Band";
        saved.getItem(1).album = "Steps";
        saved.getItem(1).year = "2001";
        new Playlist.PlaylistFileHandler(saved).save(host.app, "Audio279514_playlist.json");
        // Fetched once and reused, so every screen talks to the same service.
        AudioService service = host.service(AudioService.class);

        for (String screen : SCREENS) {
            Activity activity = launch(screen);
            String title = text(row(activity, 1), R.id.title);
            // Only Audio279514 adds its tags, in the form title plus " (Step Band, Steps, 2001)".
            String described = screen.equals("Audio279514") ? title + " (Step Band, Steps, 2001)" : title;
            MenuItemImpl share = (MenuItemImpl) menu(activity).findItem(R.id.share);
            // Share must be shown as an action button and must have an icon.
            assertTrue(screen, share.requiresActionButton() && share.getIcon() != null);

            // With nothing played yet, options share names the app.
            assertEquals(screen, listeningTo(activity, activity.getString(R.string.app_name)), optionsShare(activity));
            assertEquals(screen, listeningTo(activity, described), contextShare(activity, 1));

            // Once row 1 plays, options share gives its plain title.
            row(activity, 1).performClick();
            assertTrue(screen, host.await(service::isPlaying));
            assertEquals(screen, listeningTo(activity, title), optionsShare(activity));

            activity.onOptionsItemSelected(menu(activity).findItem(R.id.stop));
            // After stop, options share names row 1 in the same form as the context share instead
            // of the app name.
            assertTrue(screen, host.await(() -> !service.isPrepared()));
            assertEquals(screen, listeningTo(activity, described), optionsShare(activity));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void goToCurrentTrackSaysNoTrackIsPlaying() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = launch(screen);
            // The item must be handled, and its toast says that no track is current.
            assertTrue(screen, activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track)));
            assertEquals(screen, activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void glideConfigurationIsTheManifestsGlideModule() {
        // Reads the Glide module entries from the manifest; there must be exactly one, and it must
        // be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(host.app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        DecodeFormat[] format = new DecodeFormat[1];
        // The builder subclass records the decode format the module passes, so the test can check
        // it without building Glide.
        modules.get(0).applyOptions(host.app, new GlideBuilder(host.app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }

    /** Starts the screen's launcher entry and waits for its track rows. */
    @SuppressWarnings("unchecked")
    private Activity launch(String screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        String name = null;
        // The last launcher activity whose name matches is kept; if none matches, name stays null
        // and the assertion fails.
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(intent, 0)) {
            name = entry.activityInfo.name.equals(PKG + "." + screen) ? entry.activityInfo.name : name;
        }
        assertNotNull(screen + " launcher entry", name);
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name),
                intent.setClassName(host.app, name)).setup();
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Tests use rows 0 and 1, so the wait requires more than one item and a bound holder at
        // position 1.
        assertTrue(screen + " rows", host.await(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() > 1 && list.findViewHolderForAdapterPosition(1) != null));
        return activity;
    }

    private static void clearAnalytics() {
        a.events.clear();
        a.eventParams.clear();
        a.properties.clear();
    }

    private int res(String name, String type) {
        // getIdentifier returns 0 for an unknown name, and looking up id 0 then throws.
        return host.app.getResources().getIdentifier(name, type, PKG);
    }

    /** The first entry of the named array. */
    private String array(String name) {
        return host.app.getResources().getStringArray(res(name, "array"))[0];
    }

    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The parameters of the single event of that name. */
    private static Map<String, String> params(String event) {
        // The event must occur exactly once, and its index selects the matching parameter map.
        assertEquals(event, 1, Collections.frequency(a.events, event));
        return a.eventParams.get(a.events.indexOf(event));
    }

    /** The options menu as the action bar builds and prepares it. */
    private static Menu menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // onCreateOptionsMenu must return true; prepare then sets the checked states.
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void assertChecked(String screen, Menu menu, boolean shuffle, Playlist.RepeatMode repeat) {
        // Exactly one of the two shuffle items is checked, the one matching shuffle.
        assertTrue(screen, menu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).isChecked());
        assertFalse(screen, menu.findItem(shuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).isChecked());
        for (int i = 0; i < REPEAT_ITEMS.length; i++) {
            // Only the repeat item at the mode's ordinal may be checked.
            assertEquals(screen + " " + repeat, i == repeat.ordinal(), menu.findItem(REPEAT_ITEMS[i]).isChecked());
        }
    }

    private static String listeningTo(Activity activity, String what) {
        return activity.getString(R.string.listening_to, what);
    }

    private String optionsShare(Activity activity) {
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.share));
        return sentText(activity);
    }

    /** Opens the row's context menu and chooses its share entry (group 4, item id = position). */
    private String contextShare(Activity activity, int position) {
        // Built as a long press builds it; the entry in group 4 is share, and its item id must be
        // the row position.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 4) {
                assertEquals(position, item.getItemId());
                activity.onContextItemSelected(item);
                return sentText(activity);
            }
        }
        // Reached only when the row's menu has no group 4 entry.
        throw new AssertionError("No share entry");
    }

    private static String sentText(Activity activity) {
        // The share must start an ACTION_SEND with type text/plain directly, and its EXTRA_TEXT is
        // returned for comparison.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
