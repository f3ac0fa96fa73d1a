/*
 * Robolectric tests for the three playlist manager services and for the Audio279514 screen's
 * expandable list with its Refresh item. setUp clears each manager's static playlist and registers
 * one receiver for the five broadcasts of all three managers, recording each in heard as manager
 * name, last action segment and optional STATUS. Tests send intents to a manager by name through
 * send or run and wait for a number of broadcasts. They then check those broadcasts, the STATUS
 * each manager keeps in its shared preferences and the JSON files in the app's files directory.
 * The screen tests read row titles from the laid out RecyclerView and menu items from the action
 * bar.
 */
package com.mivorio.dev711926.app762197;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The expandable list of Audio279514, Refresh, and the three playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix from which action, extra, class and preference names are all built.
     */
    private static final String P = "com.mivorio.dev711926.app762197.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String[] MANAGERS = {"Audio279496", "Audio279504", "Audio279514"};
    private static final String SAVED_FILE = "Audio279514_playlist.json";
    /**
     * One day in milliseconds, the default age limit the tests work around.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Titles of the Audio279514 list once expanded.
     */
    private static final List<String> STEPS = asList("First Step", "Second Step", "Third Step", "Fourth Step");

    private Host host;
    /** The managers' broadcasts as "MANAGER ACTION[:STATUS]", in order. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // The managers keep their playlist in a static field, which outlives a test.
        Audio279496_PlaylistManager.setCurrentPlaylist(null);
        Audio279504_PlaylistManager.setPlaylist(null);
        Audio279514_PlaylistManager.setCurrentPlaylist(null);
        // One filter for fifteen actions (five broadcasts from each of three managers), plus the
        // default category.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String m : MANAGERS) {
            for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
                filter.addAction(P + m + ".PlaylistManager.broadcast." + b);
            }
        }
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The manager is the segment right after P, giving entries such as "Audio279514
                // PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(a.substring(P.length(), a.indexOf('.', P.length())) + " "
                        + a.substring(a.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndTheNextStartLoadsIt() throws Exception {
        ActivityController<Audio279514> screen = Robolectric.buildActivity(Audio279514.class).setup();
        // A first start finds no saved file, expands, then saves, in that order.
        awaitHeard(3);
        assertEquals(asList("Audio279514 PLAYLIST_NOT_LOADED:NOT_FOUND", "Audio279514 PLAYLIST_EXPANDED",
                "Audio279514 PLAYLIST_SAVED"), heard);
        assertEquals(STEPS, titles(screen.get()));
        assertEquals("SAVED", status("Audio279514"));
        // The saved JSON holds four tracks, one per step.
        JSONObject saved = new JSONObject(read(SAVED_FILE));
        assertEquals(4, saved.getJSONArray("tracks").length());

        // The next start loads the saved file, under a day old, without expanding.
        close(screen);
        screen = Robolectric.buildActivity(Audio279514.class).setup();
        awaitHeard(2);
        assertEquals(asList("Audio279514 PLAYLIST_LOADED", "Audio279514 PLAYLIST_SAVED"), heard);
        assertEquals(STEPS, titles(screen.get()));

        // A stale file and an unreadable one are both replaced by a new expansion.
        saved.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        // Each pair is the file's contents and the status the failed load must report.
        String[][] bad = {{saved.toString(), "STALE"}, {"garbage", "ERROR_LOADING"}};
        for (String[] file : bad) {
            close(screen);
            write(SAVED_FILE, file[0]);
            screen = Robolectric.buildActivity(Audio279514.class).setup();
            awaitHeard(3);
            assertEquals(asList("Audio279514 PLAYLIST_NOT_LOADED:" + file[1], "Audio279514 PLAYLIST_EXPANDED",
                    "Audio279514 PLAYLIST_SAVED"), heard);
            assertEquals(STEPS, titles(screen.get()));
            // An age between 0 and a day shows that the timestamp was rewritten when the list was
            // saved again.
            long age = System.currentTimeMillis() - new JSONObject(read(SAVED_FILE)).getLong("timestamp");
            assertTrue("saved again as new: " + age, age >= 0 && age < DAY);
        }
    }

    @Test
    public void refreshExpandsAgainWithAProgressViewOnTheExpandableListOnly() {
        // The other two screens offer Share but no Refresh.
        for (Class<? extends Activity> plain : asList(Audio279496.class, Audio279504.class)) {
            Menu menu = menu(Robolectric.buildActivity(plain).setup().get());
            assertNotNull(menu.findItem(R.id.share));
            assertNull(menu.findItem(R.id.refresh));
        }
        Audio279514 screen = Robolectric.buildActivity(Audio279514.class).setup().get();
        awaitHeard(3);
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        assertNotNull(refresh);
        // No action view before Refresh is tapped.
        assertNull(MenuItemCompat.getActionView(refresh));

        heard.clear();
        // While the expansion runs, Refresh shows a ProgressBar as its action view; it is removed
        // once the save has been broadcast.
        assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        awaitHeard(2);
        assertEquals(asList("Audio279514 PLAYLIST_EXPANDED", "Audio279514 PLAYLIST_SAVED"), heard);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(STEPS, titles(screen));
    }

    @Test
    public void loadTakesOnlyAFileWithinTheAgeLimit() throws Exception {
        String m = "Audio279504";
        // A missing file reports NOT_FOUND, while an empty filename is an ERROR rather than
        // NOT_LOADED.
        assertEquals(asList(m + " PLAYLIST_NOT_LOADED:NOT_FOUND"), run(1, m, "LOAD", "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", status(m));
        assertEquals(asList(m + " ERROR:ERROR_LOADING"), run(1, m, "LOAD", "FILENAME", ""));

        long now = System.currentTimeMillis();
        // Over a day old and one hour in the future both count as STALE, and no playlist is kept.
        long[] stale = {now - DAY - 60000, now + 3600000}; // over a day old; from the future
        for (long time : stale) {
            write("list.json", playlistJson(time));
            assertEquals(asList(m + " PLAYLIST_NOT_LOADED:STALE"), run(1, m, "LOAD", "FILENAME", "list.json"));
            assertNull(Audio279504_PlaylistManager.getPlaylist());
        }
        // A limit of 0 takes the file whatever its age.
        assertEquals(asList(m + " PLAYLIST_LOADED"),
                run(1, m, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L));
        // A successful load sets the status to FRESH.
        assertEquals("FRESH", status(m));
        assertEquals("Harbour Bell", Audio279504_PlaylistManager.getPlaylist().getItem(0).title);

        Audio279504_PlaylistManager.setPlaylist(null);
        // One minute under a day old falls within the default limit.
        write("list.json", playlistJson(now - DAY + 60000));
        assertEquals(asList(m + " PLAYLIST_LOADED"), run(1, m, "LOAD", "FILENAME", "list.json"));
        assertEquals("Audio279504/list", Audio279504_PlaylistManager.getPlaylist().id);
    }

    @Test
    public void expandResolvesTheListAndSavesItAndErrorsAreBroadcast() throws Exception {
        String m = "Audio279496";
        // With no current playlist, EXPAND and SAVE each fail with an ERROR broadcast.
        assertEquals(asList(m + " ERROR:ERROR_EXPANDING"), run(1, m, "EXPAND"));
        assertEquals(asList(m + " ERROR:ERROR_SAVING"), run(1, m, "SAVE", "FILENAME", "list.json"));
        assertEquals("ERROR_SAVING", status(m));

        // An empty list with its filename set to "Audio279514/list". EXPAND resolves it through
        // the four resource arrays into four tracks, and SAVE_AFTER_EXPANDING writes it to
        // list.json.
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(host.app);
        empty.filename = "Audio279514/list";
        Audio279496_PlaylistManager.setCurrentPlaylist(empty.build());
        assertEquals(asList(m + " PLAYLIST_EXPANDED", m + " PLAYLIST_SAVED"), run(2, m, "EXPAND",
                "FILES_RES_ID", R.array.Audio279514_track_files, "TITLES_RES_ID", R.array.Audio279514_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio279514_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio279514_track_types,
                "FILENAME", "list.json", "SAVE_AFTER_EXPANDING", true));
        assertEquals("SAVED", status(m));
        Playlist expanded = Audio279496_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Third Step", expanded.getItem(2).title);
        assertEquals(4, new JSONObject(read("list.json")).getJSONArray("tracks").length());

        // SAVE writes the current list; LOAD reads it back.
        assertEquals(asList(m + " PLAYLIST_SAVED"), run(1, m, "SAVE", "FILENAME", "copy.json"));
        Audio279496_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList(m + " PLAYLIST_LOADED"), run(1, m, "LOAD", "FILENAME", "copy.json"));
        // The list read back must keep the expanded order.
        assertTrue(expanded.isSameOrder(Audio279496_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        for (String m : MANAGERS) {
            File fifo = new File(host.app.getFilesDir(), m + ".fifo");
            // mkfifo makes a named pipe, so the manager's read blocks until data is written; the
            // mkfifo command must exist where the tests run.
            assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor());
            heard.clear();
            send(m, "LOAD", "FILENAME", fifo.getName(), "MAX_AGE_MILLISECS", 0L);
            host.step();
            // Opening the pipe's other end returns once the manager is reading it.
            FutureTask<OutputStream> open = new FutureTask<>(() -> new FileOutputStream(fifo));
            Thread opener = new Thread(open);
            opener.setDaemon(true);
            opener.start();
            try (OutputStream writer = open.get(10, TimeUnit.SECONDS)) {
                // While blocked on the pipe the manager reports LOADING.
                assertEquals("LOADING", status(m));
                // CANCEL is handled before any data is written, so the load ends as
                // CANCELLED_LOADING even though valid JSON then arrives.
                send(m, "CANCEL");
                host.step();
                writer.write(playlistJson(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            }
            awaitHeard(1);
            assertEquals(asList(m + " ERROR:CANCELLED_LOADING"), heard);
            assertEquals("CANCELLED_LOADING", status(m));
        }
        // No manager kept a playlist from the cancelled loads.
        assertNull(Audio279496_PlaylistManager.getCurrentPlaylist());
        assertNull(Audio279504_PlaylistManager.getPlaylist());
        assertNull(Audio279514_PlaylistManager.getCurrentPlaylist());
    }

    // ---- helpers ----

    private void send(String manager, String action, Object... extras) throws Exception {
        Intent intent = new Intent(P + manager + ".PlaylistManager.action." + action, null, host.app,
                Class.forName(P + manager + "_PlaylistManager"));
        // Extras come in key/value pairs. Each key gets the EXTRA prefix, and Long, Integer and
        // Boolean values are put with their own types while any other value is cast to String; an
        // odd count fails on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        host.app.startService(intent);
    }

    /** Sends an intent to a manager and returns the broadcasts it answers with. */
    private List<String> run(int broadcasts, String manager, String action, Object... extras) throws Exception {
        heard.clear();
        send(manager, action, extras);
        awaitHeard(broadcasts);
        // A copy, so later clears of heard do not change the returned list.
        return new ArrayList<>(heard);
    }

    private void awaitHeard(int count) {
        // At least count; further broadcasts may already be in heard.
        boolean done = host.await(() -> heard.size() >= count);
        assertTrue("heard " + heard, done);
    }

    private String status(String manager) {
        // Each manager has its own preferences file, named after its package and class.
        return host.app.getSharedPreferences(P + manager + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** Closes the screen, which saves its list on the way out. */
    private void close(ActivityController<Audio279514> screen) {
        heard.clear();
        // Destroying the screen saves its list; heard is cleared before and after so the next step
        // starts empty.
        screen.pause().stop().destroy();
        awaitHeard(1);
        assertEquals(asList("Audio279514 PLAYLIST_SAVED"), heard);
        heard.clear();
    }

    private static String playlistJson(long timestamp) throws Exception {
        // A one-track playlist with id, title, the given timestamp and a single file track.
        return new JSONObject().put("id", "Audio279504/list").put("title", "List").put("timestamp", timestamp)
                .put("tracks", new org.json.JSONArray().put(new JSONObject().put("url", "harbour_bell.ogg")
                        .put("title", "Harbour Bell").put("type", "file"))).toString();
    }

    private void write(String name, String text) throws Exception {
        // Writes into the app's private files directory, where the managers and read() find the
        // file by name.
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The options menu as the action bar holds it. */
    private Menu menu(Activity activity) {
        host.step();
        // The action bar is appcompat's Toolbar, so the menu is taken from it.
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    /** The titles of the list's rows, laid out on a tall screen. */
    private static List<String> titles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A 2000 px height lays out all four rows, since only laid out children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
