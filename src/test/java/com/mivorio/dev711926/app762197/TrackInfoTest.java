/*
 * Checks the Track info action from the list's context menu on the three audio screens, plus
 * HtmlFetchTask's status-page parsing and error codes. Most tests follow one path. screenWith
 * saves a playlist and opens Audio279514 with it, or a bundled screen is opened directly.
 * trackInfo long-presses a row and picks the menu item, awaitInfo waits for the support
 * AlertDialog, and text and tags read its fields; close presses OK between rounds. Tags come from
 * Robolectric's metadata-retriever shadow, keyed by URL or by contentKey for assets. Stream tracks
 * reach local HttpServers made by serve, which count their status-page requests in hits and can be
 * held back by the shared gate latch.
 */
package com.mivorio.dev711926.app762197;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the context menu, and the status-page rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line dialog texts are joined with this separator.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Every server serve starts is kept here so tearDown can stop it.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Maps each base URL returned by serve to its count of /7.html requests; a key must be the
     * exact string serve returned.
     */
    private final Map<String, AtomicInteger> hits = new HashMap<>();
    /**
     * With a count of 0 the gate is open and await returns at once. It is volatile because server
     * handler threads read it while a test may replace it. A test closes it by assigning a latch
     * of 1 before calling serve.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private Host host;

    @Before
    public void setUp() {
        // The transform is set before any screen is built, so every asset the retriever opens gets
        // the same key that check registers metadata under.
        host = new Host();
        // The retriever knows an asset by its bytes at the descriptor's offset.
        DataSource.setFileDescriptorTransform(TrackInfoTest::contentKey);
    }

    @After
    public void tearDown() {
        // The gate is opened first so handler threads still waiting in await can answer before
        // stop(0) shuts their servers with no delay.
        gate.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void bundledFileShowsItsTagsOnEachScreen() throws Exception {
        // Each screen's row 0 is expected to be its bundled asset.
        check(Audio279496.class, "Audio279496/morning_tone.ogg", "Morning Tone");
        check(Audio279504.class, "Audio279504/harbour_bell.ogg", "Harbour Bell");
        check(Audio279514.class, "Audio279514/first_step.ogg", "First Step");
    }

    /**
     * The metadata key must be computed exactly as the transform set in setUp computes it.
     * Otherwise the tags would sit under a source the retriever never asks for.
     */
    private void check(Class<? extends Activity> screen, String asset, String title) throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(contentKey(afd.getFileDescriptor(), afd.getStartOffset()));
        addMetadata(source, METADATA_KEY_ARTIST, "Artist of " + title);
        addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        addMetadata(source, METADATA_KEY_YEAR, "2021");
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Dialog info = trackInfoOf(activity, 0);
        assertEquals("Track info", text(info, R.id.alertTitle));
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(Arrays.asList("Artist of " + title, "Tones", "2021"), tags(info));
        close(activity, info);
        // After OK the info dialog must no longer be showing.
        assertFalse(info.isShowing());
    }

    @Test
    public void remoteFileShowsTheTagsReadFromItsUrl() throws Exception {
        // The server's status page answers 200 with an audio content type and an empty body; the
        // metadata itself comes only from the retriever shadow.
        String base = serve(200, "audio/mpeg", "");
        // Metadata is keyed by the full URL string, so it must equal the playlist entry exactly.
        addMetadata(base + "/a.mp3", METADATA_KEY_ARTIST, "Remote Artist");
        addMetadata(base + "/a.mp3", METADATA_KEY_ALBUM, "Remote Album");
        addMetadata(base + "/a.mp3", METADATA_KEY_YEAR, "1999");
        // Without an artist tag the album artist is shown.
        addMetadata(base + "/b.mp3", METADATA_KEY_ALBUMARTIST, "Band");
        Activity activity = screenWith(new String[]{base + "/a.mp3", base + "/b.mp3"}, "remote");

        Dialog info = trackInfoOf(activity, 0);
        assertEquals("Track 0", text(info, R.id.title_text));
        assertEquals(Arrays.asList("Remote Artist", "Remote Album", "1999"), tags(info));
        close(activity, info);

        info = trackInfoOf(activity, 1);
        // b.mp3 has only an album artist. Album and year are absent, so their views are hidden and
        // read as null.
        assertEquals(Arrays.asList("Band", null, null), tags(info));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The fields are read in order as listeners, online flag, peak, max, unique, bitrate and
        // song title. Here that gives 3 listeners, online, peak 10, max 100, 7 unique, 128 kbps
        // and "Some Song", as the expected texts below trace.
        String base = serve(200, "text/html", "<html><body>3,1,10,100,7,128,Some Song</body></html>");
        Activity activity = screenWith(new String[]{base + "/stream"}, "stream");

        Dialog info = trackInfoOf(activity, 0);
        // One info request makes exactly one status-page request.
        assertEquals(1, hits.get(base).get());
        // The song title follows the track title after a blank line.
        assertEquals("Track 0" + NL + NL + "Some Song", text(info, R.id.title_text));
        assertEquals("Server online" + NL + "Listeners: 3 (7 unique)" + NL + "Peak listeners: 10" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void streamWhosePageFailsIsNotAskedAgainUnlessTheFailureWasIo() throws Exception {
        String audio = serve(200, "audio/mpeg", "ID3");
        String error = serve(500, "text/html", "busy");
        Activity activity = screenWith(new String[]{audio + "/stream", error + "/stream"}, "stream");

        // The second round shows which URL is asked again: the audio server stays at 1 while the
        // error server's count reaches 2.
        for (int round = 1; round <= 2; round++) {
            Dialog info = trackInfoOf(activity, 0);
            assertEquals("Track 0", text(info, R.id.title_text));
            // A failed page leaves the status view hidden, so it reads as null.
            assertNull(text(info, R.id.shoutcast_text));
            close(activity, info);
            info = trackInfoOf(activity, 1);
            assertEquals("Track 1", text(info, R.id.title_text));
            close(activity, info);
            // A page that is no status page is asked for once; a server error (-2) each time.
            assertEquals(1, hits.get(audio).get());
            assertEquals(round, hits.get(error).get());
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        // The gate is closed before serve, so the status-page handler blocks in await (for up to
        // 10 seconds). The task is therefore still running when the progress dialog is cancelled.
        gate = new CountDownLatch(1);
        String base = serve(200, "text/html", "<body>3,1,10,100,7,128,Late</body>");
        Audio279514 activity = screenWith(new String[]{base + "/stream"}, "stream");

        Dialog progress = trackInfo(activity, 0);
        // The activity's infoTask is cast so the test can read isCancelled and getStatus.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.infoTask;
        // Waiting for the request to reach the server means the task is blocked mid-fetch when it
        // is cancelled.
        assertTrue(host.await(() -> hits.get(base).get() == 1));
        progress.cancel();
        host.step();
        // Cancelling must remove progress dialog id 3 from the activity.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(task.isCancelled());
        // Opening the gate lets the blocked handler reply and the task finish. No info dialog may
        // appear afterwards, because the cancelled task's result must be dropped.
        gate.countDown();
        assertTrue(host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        host.advance(100);
        assertNull(infoDialog());
    }

    @Test
    public void turningTheScreenWhileTagsAreReadStillShowsTheInfo() {
        // No playlist is saved here, so the bundled one is loaded; its row 0 is First Step, as the
        // first test shows.
        ActivityController<Audio279514> screen = Robolectric.buildActivity(Audio279514.class).setup();
        trackInfo(screen.get(), 0);
        // The new screen loads its list again, so the list is not there yet when Android brings
        // the progress dialog back (Robolectric brings back no managed dialog, so this does).
        screen.recreate();
        screen.get().showDialog(3);
        // The info still reaches the recreated activity, with the first track's title.
        assertEquals("First Step", text(awaitInfo(screen.get()), R.id.title_text));
    }

    @Test
    public void missingAssetShowsTheInfoWithoutTags() throws Exception {
        // The asset does not exist, so the retriever finds no tags. The title and description
        // still come from the playlist.
        Activity activity = screenWith(new String[]{"gone.ogg"}, "file");
        Dialog info = trackInfoOf(activity, 0);
        assertEquals("Track 0", text(info, R.id.title_text));
        assertEquals("About track 0", text(info, R.id.description_text));
        assertEquals(Arrays.asList(null, null, null), tags(info));
    }

    @Test
    public void statusPageParseAndErrorCodes() throws Exception {
        // The song title keeps its commas; tags around the body are dropped.
        ShoutcastInfo info = HtmlFetchTask.parseStatusPage("<title>x</title><body><b>3,0,1,9,2,64,A, B, C</b></body>");
        assertEquals("A, B, C", info.getName());
        assertEquals(0, info.online);
        assertEquals("https://127.0.0.1:8000/7.html", HtmlFetchTask.statusPageUrl("HTTPS://127.0.0.1:8000/a").toString());

        // Fetched through the task: each failure reports its code, then the empty info.
        assertEquals(Arrays.asList("error -2", "info"), fetch(serve(503, "text/html", "")));
        assertEquals(Arrays.asList("error -3", "info"), fetch(serve(404, "text/html", "")));
        assertEquals(Arrays.asList("error -3", "info"), fetch(serve(200, "audio/mpeg", "")));
        // The fields are read even without a body tag; "ten" in the peak position is what yields
        // -1.
        assertEquals(Arrays.asList("error -1", "info"), fetch(serve(200, "text/html", "<p>3,1,ten,9,7,128,Song")));
        assertEquals(Arrays.asList("error -3", "info"), fetch(serve(200, "text/html", "<body>Not found</body>")));
        assertEquals(Arrays.asList("error -3", "info"), fetch("ftp://127.0.0.1"));
        // A charset parameter on the content type still counts as HTML, and success reports only
        // the named info with no error.
        assertEquals(Arrays.asList("info Good"), fetch(serve(200, "text/html; charset=UTF-8", "1,1,1,1,1,1,Good")));
    }

    /** What an HtmlFetchTask on base + "/stream" tells its callback. */
    private List<String> fetch(String base) {
        // An error for any URL other than the requested one is recorded as the URL itself, so it
        // shows up in the assertion.
        List<String> heard = new ArrayList<>();
        new HtmlFetchTask(new HtmlFetchTask.Callback() {
            @Override
            public void onError(String url, int code) {
                heard.add(url.equals(base + "/stream") ? "error " + code : url);
            }

            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                // The info is compared by identity with ShoutcastInfo.empty(), so only that very
                // instance reads as the plain "info".
                heard.add(info == ShoutcastInfo.empty() ? "info" : "info " + info.getName());
            }
        }).execute(base + "/stream");
        // Each case ends with an info callback, so waiting for one means every earlier error is
        // already recorded.
        assertTrue(host.await(() -> heard.stream().anyMatch(h -> h.startsWith("info"))));
        return heard;
    }

    /** Audio279514 showing a saved playlist of the given tracks, as its manager loads it. */
    private Audio279514 screenWith(String[] urls, String type) throws IOException {
        // Every track gets the same type, with titles "Track i" and descriptions "About track i"
        // by index.
        int n = urls.length;
        String[] titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
            types[i] = type;
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Audio279514/playlist_762197_711926_279514", "Saved")
                .addTracks(urls, titles, descriptions, types).build();
        // The playlist is saved under the file name the screen loads, before the activity is
        // built, so its first load sees it.
        new Playlist.PlaylistFileHandler(playlist).save(host.app, "Audio279514_playlist.json");
        Audio279514 activity = Robolectric.buildActivity(Audio279514.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waiting for exactly n rows means the list shows this playlist's tracks, not just any
        // rows.
        assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n));
        return activity;
    }

    /** Track info on the row, up to the info dialog. */
    private Dialog trackInfoOf(Activity activity, int position) {
        trackInfo(activity, position);
        return awaitInfo(activity);
    }

    /** Long-presses the row and picks Track info; the progress dialog shows meanwhile. */
    private Dialog trackInfo(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows bind only after layout, so the view holder may be null at first.
        assertTrue(host.await(() -> list.findViewHolderForAdapterPosition(position) != null));
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        // The context menu is an android.app.AlertDialog holding a list view.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item is picked by its text, not its index.
        shadowOf(menu).performItemClick(shadowOf(menu).findIndexOfItemContainingText("Track info"));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be up at once, before the task finishes.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        return progress;
    }

    /** The info dialog once it shows; the progress dialog is removed by then (not dismissed under Robolectric). */
    private Dialog awaitInfo(Activity activity) {
        assertTrue(host.await(() -> infoDialog() != null));
        // Progress dialog id 3 must be gone by the time the info shows.
        assertNull(shadowOf(activity).getDialogById(3));
        return infoDialog();
    }

    /** Presses OK; drops dialog 2, as Robolectric's showDialog (unlike Android's) prepares only a new one. */
    private void close(Activity activity, Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        activity.removeDialog(2);
    }

    private static Dialog infoDialog() {
        // A ProgressDialog extends android.app.AlertDialog, not the support AlertDialog, so
        // neither it nor the context menu can match here; the first showing support dialog is
        // returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private static List<String> tags(Dialog info) {
        // The order is artist, album, year; a hidden field reads as null.
        return Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text));
    }

    /** The text of a view in the dialog, or null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A server on 127.0.0.1: its /7.html answers as given once the gate is open; hits counts them. */
    private String serve(int status, String type, String body) throws IOException {
        AtomicInteger count = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html is counted, held at the gate and given the chosen status; every other
            // path gets 404.
            boolean page = "/7.html".equals(exchange.getRequestURI().getPath());
            if (page) {
                count.incrementAndGet();
                try {
                    // The wait's result is ignored, so after 10 seconds the handler answers even
                    // with the gate still closed.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // ISO-8859-1 encodes each character as one byte.
            byte[] bytes = body.getBytes("ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer to send no body, as an empty body needs.
            exchange.sendResponseHeaders(page ? status : 404, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        hits.put(base, count);
        return base;
    }

    /** Names an asset by its first bytes at the descriptor's offset (the descriptor stays open). */
    private static String contentKey(FileDescriptor fd, long offset) {
        try {
            ByteBuffer head = ByteBuffer.allocate(4096);
            // A positional channel read leaves the stream's own position unchanged. Only the bytes
            // actually read, up to 4096, are hashed, so two assets that share those first bytes
            // get the same key.
            new FileInputStream(fd).getChannel().read(head, offset);
            return "asset " + Arrays.hashCode(Arrays.copyOf(head.array(), head.position()));
        } catch (IOException e) {
            // Any read failure surfaces as an unchecked exception to whoever asked for the key.
            throw new IllegalStateException(e);
        }
    }
}
