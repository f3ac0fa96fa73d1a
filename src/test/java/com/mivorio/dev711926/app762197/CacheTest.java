/*
 * Tests AudioCacheService against a local HTTP server, run through the Host harness. setUp starts
 * the server on a free port; serve counts each hit and answers by path: a 404 for gone.ogg,
 * text/html for page.html, an open-ended trickle for slow.ogg, and otherwise the 20000-byte OGG
 * body. newHost's receiver records every cache broadcast in seen, and got, await and states filter
 * that record by action and extra. Each test drives the service through start intents or direct
 * calls, then polls with host.await, which delivers started intents and runs the main looper
 * between checks.
 */
package com.mivorio.dev711926.app762197;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService with its downloader, deleter, saver and loader, and a screen's cache connection. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every cache action, broadcast and extra name in these tests begins with this prefix.
     */
    private static final String X = "com.mivorio.dev711926.app762197.";
    /**
     * This body is served for every audio path; setUp fills in only a four-character header at its
     * start.
     */
    private static final byte[] OGG = new byte[20000];

    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Counts the requests served, so a test can show that a cached url was not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Counted down once slow.ogg's first bytes are flushed, so a test knows the transfer has begun
     * before it cancels.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Keeps the slow.ogg answer open until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        OGG[0] = 'O'; OGG[1] = 'g'; OGG[2] = 'g'; OGG[3] = 'S';
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A thread pool lets a slow answer block one thread while the server answers other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        newHost();
    }

    @After
    public void tearDown() {
        // Ends any slow answer still trickling, so its handler thread stops.
        release.countDown();
        server.stop(0);
    }

    /** A fresh host (and so fresh services) whose cache broadcasts are recorded. */
    private void newHost() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String what : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED")) {
            filter.addAction(X + "AudioCache.broadcast." + what);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // On a new Host the service is a fresh instance whose map starts empty.
        cache = host.service(AudioCacheService.class);
    }

    private void serve(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/gone.ogg")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.html") ? "text/html" : "audio/ogg");
        boolean slow = path.equals("/slow.ogg");
        // A length of 0 makes the server use chunked encoding, so the slow body can keep going
        // with no declared end.
        exchange.sendResponseHeaders(200, slow ? 0 : OGG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(OGG);
            if (slow) {
                out.flush();
                slowRequested.countDown();
                // a trickle of bytes until the test lets the answer end
                while (!release.await(50, TimeUnit.MILLISECONDS)) {
                    out.write(OGG, 0, 100);
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Sends one start intent, carrying one string extra, to the cache service; it is delivered at
     * the host's next step.
     */
    private void startService(String action, String extra, String value) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(X + "extra." + extra, value));
    }

    /** The recorded cache broadcasts WHAT whose extra KEY is VALUE. */
    private List<Intent> got(String what, String key, String value) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : seen) {
            // A null key matches every broadcast of that action.
            if (intent.getAction().equals(X + "AudioCache.broadcast." + what)
                    && (key == null || value.equals(intent.getStringExtra(X + "extra." + key)))) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Returns the first matching broadcast; the assertion fails if none arrives within
     * host.await's 10 s.
     */
    private Intent await(String what, String key, String value) {
        assertTrue("no " + what + " " + value, host.await(() -> !got(what, key, value).isEmpty()));
        return got(what, key, value).get(0);
    }

    /** The states broadcast for a url, in order. */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : got("STATUS_CHANGE", "FILE", url)) {
            states.add(intent.getStringExtra(X + "extra.STATUS"));
        }
        return states;
    }

    private String download(String url) {
        assertTrue(cache.download(url, false, false));
        // The path comes from the DOWNLOADED broadcast, so tests can check the file on disk.
        return await("DOWNLOADED", "FROM_URI", url).getStringExtra(X + "extra.TO_PATH");
    }

    private ActivityController<Audio279496> openScreen() {
        ActivityController<Audio279496> screen = Robolectric.buildActivity(Audio279496.class).setup();
        // The screen loads its own cache file when it opens; waiting for LOADED keeps later calls
        // from racing that load.
        await("LOADED", "FILENAME", "Audio279496_cache.dat");
        return screen;
    }

    private void restart(ActivityController<Audio279496> screen) {
        // A full stop and restart of the activity, which makes the screen sync its cache again.
        screen.pause().stop().restart().start().resume();
    }

    @Test
    public void downloadWritesTheFileAndASecondDownloadAnswersAlreadyInCache() throws IOException {
        String url = url("tone.ogg");
        startService("DOWNLOAD", "FROM_URI", url);
        String path = await("DOWNLOADED", "FROM_URI", url).getStringExtra(X + "extra.TO_PATH");
        // Both DOWNLOADING and DOWNLOADED name the same target path.
        assertEquals(path, await("DOWNLOADING", "FROM_URI", url).getStringExtra(X + "extra.TO_PATH"));
        assertArrayEquals(OGG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(new File(host.app.getCacheDir(), "audio").getPath()));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertTrue(cache.isDownloaded(url));

        startService("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
        // A single hit shows that ALREADY_IN_CACHE was answered without fetching again.
        assertEquals(1, hits.get());
    }

    @Test
    public void cancelEndsARunningDownload() {
        String url = url("slow.ogg");
        assertTrue(cache.download(url, false, false));
        // Both must hold: the service reports DOWNLOADING and the server has begun sending, so the
        // cancel stops a transfer that is under way.
        assertTrue(host.await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING
                && slowRequested.getCount() == 0));
        cache.cancelDownload(url);
        assertTrue(host.await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED));
        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(url));
        String path = cache.getString(url);
        // Neither the final file nor its ".part" file may be left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = url("tone.ogg");
        String path = download(url);
        startService("DELETE", "FROM_URI", url);
        assertEquals(path, await("DELETED", "FROM_URI", url).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
        // The entry stays in the map but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void savedMapIsLoadedByARecreatedService() {
        String url = url("tone.ogg");
        String path = download(url);
        startService("SAVE_CACHE", "FILENAME", "test_cache.dat");
        await("SAVED", "FILENAME", "test_cache.dat");
        assertTrue(host.app.getFileStreamPath("test_cache.dat").exists());

        // Destroying the service and making a new host stands in for a service restart; hasKey
        // false shows the new instance starts empty.
        cache.onDestroy();
        newHost();
        assertFalse(cache.hasKey(url));
        startService("LOAD_CACHE", "FILENAME", "test_cache.dat");
        await("LOADED", "FILENAME", "test_cache.dat");
        assertTrue(cache.isDownloaded(url));
        assertEquals(path, cache.getString(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        // the loaded map reports its changes too
        cache.putStatus(url, CacheItem.CacheState.STOPPED);
        // Delivers the STATUS_CHANGE broadcast before states() reads it.
        host.step();
        assertEquals("STOPPED", states(url).get(states(url).size() - 1));
    }

    @Test
    public void screenOpensItsCacheFileAndMarksThePlayingTrack() {
        ActivityController<Audio279496> screen = openScreen();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        host.advance(100); // a frame lays the rows out
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AudioService player = host.service(AudioService.class);
        assertTrue(host.await(player::isPlaying));
        // the screen's CacheSyncTask runs again on each state change of the player
        assertTrue(host.await(() -> cache.getStatus("morning_tone.ogg") == CacheItem.CacheState.PLAYING));
        screen.get().findViewById(R.id.pause).performClick();
        assertTrue(host.await(() -> cache.getStatus("morning_tone.ogg") == CacheItem.CacheState.PAUSED));
        // Delivers any remaining broadcasts before the states are read.
        host.step();
        // each sync while playing marks the track again, so only the order of the states counts
        assertEquals(asList("PLAYING", "PAUSED"), new ArrayList<>(new LinkedHashSet<>(states("morning_tone.ogg"))));
    }

    @Test
    public void refusedAnswersEndInErrorAndLeaveNoFile() {
        // Each case pairs a path with the message that its ERROR broadcast carries in the FILE
        // extra.
        String[][] cases = {{"page.html", "Unacceptable content type text/html"}, {"gone.ogg", "HTTP 404 Not Found"}};
        for (String[] c : cases) {
            String url = url(c[0]);
            assertTrue(cache.download(url, false, false));
            await("ERROR", "FILE", c[1]);
            // Clearing the record keeps each case's checks to its own broadcasts.
            seen.clear();
            assertEquals(c[0], CacheItem.CacheState.ERROR, cache.getStatus(url));
            assertFalse(c[0], new File(cache.getString(url)).exists());
            assertFalse(c[0], new File(cache.getString(url) + ".part").exists());
            assertFalse(c[0], cache.isDownloaded(url));
        }
    }

    @Test
    public void cancelLeavesQueuedDownloadsAndLaterDownloadsAlone() {
        String url = url("tone.ogg");
        assertTrue(cache.download(url, false, false));
        cache.cancelDownload(url); // still QUEUED: not cancelled
        await("DOWNLOADED", "FROM_URI", url);

        String slow = url("slow.ogg");
        assertTrue(cache.download(slow, false, false));
        assertTrue(host.await(() -> slowRequested.getCount() == 0));
        cache.cancelDownload(slow);
        assertTrue(host.await(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED));
        // Once release has been counted down, the next request for slow.ogg sends only the 20000
        // bytes, so a download after a cancel fetches the file anew and complete.
        release.countDown();
        assertEquals(OGG.length, new File(download(slow)).length());
    }

    @Test
    public void stalePathsAreDownloadedAgainAndClearedBySync() throws IOException {
        String url = url("tone.ogg");
        String path = download(url);
        // Removing the file behind the map leaves a stale entry; the next download fetches again
        // instead of answering ALREADY_IN_CACHE.
        new File(path).delete();
        assertTrue(cache.download(url, false, false));
        assertTrue(host.await(() -> got("DOWNLOADED", "FROM_URI", url).size() == 2));
        assertTrue(got("ALREADY_IN_CACHE", null, null).isEmpty());
        assertEquals(2, hits.get());
        // a delete of a missing file resets the entry at once, without a DELETED broadcast
        new File(path).delete();
        assertTrue(cache.deleteItem(url));
        assertFalse(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
        host.step();
        assertTrue(got("DELETED", null, null).isEmpty());

        ActivityController<Audio279496> screen = openScreen();
        // One hand-made entry has a real file and the other points to no file, so the sync on
        // restart must clear only the second.
        File kept = new File(host.app.getCacheDir(), "noon.ogg");
        String missing = new File(host.app.getCacheDir(), "gone.ogg").getPath();
        Files.write(kept.toPath(), OGG);
        cache.putString("noon_tone.ogg", kept.getPath());
        cache.putBoolean("noon_tone.ogg", true);
        cache.putString("evening_tone.ogg", missing);
        cache.putBoolean("evening_tone.ogg", true);
        restart(screen);
        assertTrue(host.await(() -> !cache.isDownloaded("evening_tone.ogg")));
        assertTrue(cache.isDownloaded("noon_tone.ogg"));
    }

    @Test
    public void queuedCacheFilesAreSavedBeforeTheNextIsLoaded() {
        cache.queueCache("c.dat");
        cache.queueCache("a.dat"); // replaces the load of c.dat, whose late result is ignored
        await("LOADED", "FILENAME", "a.dat");
        String url = url("tone.ogg");
        download(url);

        cache.queueCache("b.dat");
        Intent loaded = await("LOADED", "FILENAME", "b.dat");
        // a.dat must be saved before b.dat is loaded, and b.dat's map must not hold the url
        // downloaded under a.dat.
        assertTrue(seen.indexOf(got("SAVED", "FILENAME", "a.dat").get(0)) < seen.indexOf(loaded));
        assertFalse(cache.hasKey(url));

        cache.queueCache("c.dat");
        cache.queueCache("b.dat"); // the loaded file again: withdraws c.dat
        await("SAVED", "FILENAME", "b.dat");
        cache.queueCache("a.dat");
        // Loading a.dat again brings back the url downloaded while it was loaded, and c.dat is
        // never loaded.
        assertTrue(host.await(() -> got("LOADED", "FILENAME", "a.dat").size() == 2));
        assertTrue(got("LOADED", "FILENAME", "c.dat").isEmpty());
        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
    }
}
