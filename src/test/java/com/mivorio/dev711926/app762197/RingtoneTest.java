/*
 * Drives the context-menu path that makes a screen's track the device ringtone, notification or
 * alarm sound, and checks each outcome. Every screen runs under Robolectric. Results are read from
 * a broadcast receiver, the copied file in the public folder, the system default and an in-memory
 * media provider. setUp mounts storage, installs that provider, records the service's broadcasts,
 * and grants both write-settings and storage, so each test takes away only what it checks. select
 * builds a row's context menu the way a long press does, picks the entry for a sound, and idles
 * the main looper; dialogSaying and click then answer any prompt. assertSet waits on host for the
 * success broadcast and takes it off the list.
 */
package com.mivorio.dev711926.app762197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Set a track as ringtone, notification sound or alarm from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one runtime permission the storage step asks for; tests grant and deny it on the
     * application shadow.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Context-menu group ids, which also serve as the storage request codes. They are not
     * RingtoneManager types: TYPE_ALARM is 4, not 3, so assertSet is always given the
     * RingtoneManager constant instead.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    /** Each screen with its row 1: file and title. */
    private static final String[][] ROW_1 = {{"Audio279496", "noon_tone.ogg", "Noon Tone"},
            {"Audio279504", "lighthouse_hum.ogg", "Lighthouse Hum"}, {"Audio279514", "second_step.ogg", "Second Step"}};

    /**
     * Rebuilt in setUp, so each test starts with a new application, clock and service state.
     */
    private Host host;
    /**
     * An instance field, and JUnit builds a new test instance for each test method, so rows start
     * empty every time.
     */
    private final MediaStoreHost media = new MediaStoreHost();
    /**
     * Intents arrive here in order; assertSet removes the oldest, so consecutive successes in a
     * loop are matched one by one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // The service's copy step needs mounted storage; the refusal test unmounts it only around
        // the alarm attempt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every MediaStore call under the "media" authority now reaches this provider, so inserts
        // and deletes land in its rows map.
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        // The error action is caught too, so a failed attempt shows up in broadcasts and the
        // refusal test can require it to stay empty.
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Write-settings starts allowed; the permission-flow test switches it off at the start of
        // each pass.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    @Test
    public void setsRingtoneOnAudio279496() throws Exception {
        // Position 0 of each screen is its first track, which is why the expected asset differs
        // from the ROW_1 entry.
        select(open("Audio279496"), 0, RINGTONE);
        assertSet(RingtoneManager.TYPE_RINGTONE, "Audio279496/morning_tone.ogg", "Morning Tone");
    }

    @Test
    public void setsNotificationSoundOnAudio279504() throws Exception {
        select(open("Audio279504"), 0, NOTIFICATION);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Audio279504/harbour_bell.ogg", "Harbour Bell");
    }

    @Test
    public void setsAlarmSoundOnAudio279514() throws Exception {
        select(open("Audio279514"), 0, ALARM);
        assertSet(RingtoneManager.TYPE_ALARM, "Audio279514/first_step.ogg", "First Step");
    }

    /** Without WRITE_SETTINGS: the dialog, then the system screen for result 50, then the storage step. */
    @Test
    public void writeSettingsDialogLeadsThroughSettingsScreenToStorageStep() throws Exception {
        // Each pass ends with write-settings allowed, so the next pass must switch it off again
        // before opening its screen.
        for (String[] row : ROW_1) {
            allowWriteSettings(false);
            Activity screen = open(row[0]);
            ShadowActivity shadow = shadowOf(screen);

            select(screen, 1, ALARM);
            // Cancel must neither open the settings screen nor start the service.
            click(dialogSaying(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadow.getNextStartedActivityForResult());
            assertFalse(ringtoneServiceStarted());

            // OK opens the settings screen; coming back still not allowed drops the request.
            select(screen, 1, ALARM);
            click(dialogSaying(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
            // The screen sees the result while the app op is still off, so the request is dropped.
            shadow.receiveResult(settingsRequest(shadow), Activity.RESULT_CANCELED, null);
            assertFalse(ringtoneServiceStarted());

            select(screen, 1, ALARM);
            click(dialogSaying(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
            Intent settings = settingsRequest(shadow);
            // Both returns carry RESULT_CANCELED, so whether the sound gets set depends on this
            // app-op change and not on the result code.
            allowWriteSettings(true);
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertSet(RingtoneManager.TYPE_ALARM, row[0] + "/" + row[1], row[2]);
        }
    }

    /** Storage not granted: the request (code = type), with a rationale dialog first when asked for. */
    @Test
    public void storagePermissionIsRequestedAndARefusalSetsNothing() throws Exception {
        for (String[] row : ROW_1) {
            // The previous pass granted storage, so it is denied again before the screen opens.
            shadowOf(host.app).denyPermissions(STORAGE);
            // With no rationale wanted, choosing an entry goes straight to the system prompt with
            // request code RINGTONE, that is 1.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            Activity screen = open(row[0]);
            ShadowActivity shadow = shadowOf(screen);

            select(screen, 1, RINGTONE);
            answerStorageRequest(shadow, RINGTONE, PackageManager.PERMISSION_DENIED);
            assertFalse(ringtoneServiceStarted());

            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            select(screen, 1, NOTIFICATION);
            // With a rationale wanted, nothing is started until the dialog's OK is pressed.
            assertNull(shadow.getNextStartedActivityForResult());
            click(dialogSaying(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
            answerStorageRequest(shadow, NOTIFICATION, PackageManager.PERMISSION_GRANTED);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, row[0] + "/" + row[1], row[2]);
        }
        // Every granted attempt was a notification sound, and the ringtone requests were all
        // refused, so no default ringtone was ever written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A live stream, missing storage and (for ringtones) a phone-less device are refused with their messages. */
    @Test
    public void refusesLiveStreamsMissingStorageAndPhonelessRingtones() throws Exception {
        // A saved playlist of Audio279514 whose second entry is a live stream; the screen loads it.
        Playlist saved = new Playlist.PlaylistBuilder("Audio279514/playlist_762197_711926_279514", "Steps")
                .addTracks(new String[]{"first_step.ogg", "http://127.0.0.1:9/live"},
                        new String[]{"First Step", "Live"}, new String[]{"", ""}, new String[]{"file", "stream"})
                .build();
        // Written under the file name this screen reads, so the screen shows the saved two-entry
        // list.
        new Playlist.PlaylistFileHandler(saved).save(host.app, "Audio279514_playlist.json");
        Activity screen = open("Audio279514");
        // Two rows confirm the saved list is the one shown; row 1 is the stream entry.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Row 1 is the stream; the refusal message names the notification sound type.
        select(screen, 1, NOTIFICATION);
        assertRefused(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.notification_sound)));

        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The screen already open is reused, and the other two are opened fresh.
        for (Activity each : new Activity[]{screen, open("Audio279496"), open("Audio279504")}) {
            // Storage is unmounted only for the alarm attempt and remounted afterwards, so the
            // phone-type check that follows runs with storage present.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(each, 0, ALARM);
            assertRefused(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // On a device with no phone the ringtone entry is left out of the menu, so a hand-made
            // item with group RINGTONE and item id 0 is passed to the handler to reach its own
            // refusal.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            Menu menu = menuOf(each, 0);
            assertNull(entry(menu, RINGTONE));
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(RINGTONE);
            each.onContextItemSelected(ringtone);
            assertRefused(host.app.getString(R.string.unable_to_set_ringtone_on_wifi));
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
        // Lets any queued work on the host clock run before checking that nothing was inserted or
        // broadcast.
        host.advance(500);
        assertTrue(media.rows.isEmpty());
        assertTrue(broadcasts.isEmpty());
    }

    // --- set-up and checks

    private void allowWriteSettings(boolean allowed) {
        // The write-settings app op for this process's uid and package decides what
        // Settings.System.canWrite returns; the assertion below confirms the shadow honours the
        // new mode.
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        assertEquals(allowed, Settings.System.canWrite(host.app));
    }

    /** Launches a screen and waits for its rows. */
    @SuppressWarnings("unchecked")
    private Activity open(String name) throws Exception {
        // Screen names are simple class names in the test's own package, for example
        // "Audio279496".
        Class<Activity> cls = (Class<Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        // An empty menu means row 0 is not bound yet, so waiting for a non-empty one waits for the
        // adapter to bind that row.
        assertTrue(host.await(() -> menuOf(screen, 0).size() > 0));
        return screen;
    }

    /** The context menu of a row, built as a long press builds it. */
    private static Menu menuOf(Activity screen, int position) {
        // The holder is null when the row has not been laid out; the menu then stays empty and
        // entry returns null.
        RecyclerView.ViewHolder row = ((RecyclerView) screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        if (row != null) {
            // The view's context-menu listener fills the builder, just as a long press would.
            row.itemView.createContextMenu(menu);
        }
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the menu has none, as on a phone-less
     * device for RINGTONE.
     */
    private static MenuItem entry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(Activity screen, int position, int group) {
        MenuItem item = entry(menuOf(screen, position), group);
        assertNotNull("no entry " + group, item);
        // The screen's entries carry the row position as their item id.
        assertEquals(position, item.getItemId());
        assertTrue(screen.onContextItemSelected(item));
        // The dialog, toast or service start is posted to the main looper, so it only happens once
        // the looper is idled.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialogSaying(int message) {
        // The newest dialog shown must be a support AlertDialog that is still showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Both button labels are checked together, for example "OK/Cancel".
        assertEquals("OK/Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "/"
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The system permission prompt for storage with request code = type, answered as the user would. */
    private void answerStorageRequest(ShadowActivity shadow, int type, int result) {
        // The prompt must be for STORAGE with the sound's group id as request code, e.g. 2 for a
        // notification.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(type, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted first so that a check of the permission agrees with the answer delivered
            // below.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // The answer carries the names and results extras the system prompt returns, with one
        // entry each.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, answer);
    }

    private static Intent settingsRequest(ShadowActivity shadow) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        // Write-settings requests use request code 50, and the screen matches the returning result
        // by that code.
        assertEquals(50, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // The settings screen is opened for this application's own package.
        assertEquals("package:com.mivorio.dev711926.app762197", started.intent.getDataString());
        return started.intent;
    }

    /** Whether the last action started SetRingtoneService (checked before the host hands it on). */
    private boolean ringtoneServiceStarted() {
        // Only services whose component class is SetRingtoneService count; intents without a
        // component are skipped.
        return shadowOf(host.app).getAllStartedServices().stream().anyMatch(intent -> intent.getComponent() != null
                && SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
    }

    private void assertRefused(String message) {
        // The refusal must be the latest toast, and no service may have been started.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    /** The track was copied to the public folder, added to the media store and made the default. */
    private void assertSet(int type, String asset, String title) throws Exception {
        // A success broadcast must arrive before any file or provider check makes sense.
        assertTrue(host.await(() -> !broadcasts.isEmpty()));
        Intent done = broadcasts.remove(0);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, done.getAction());
        // For example TYPE_NOTIFICATION selects the Notifications folder, so
        // "Audio279504/harbour_bell.ogg" is expected as harbour_bell.ogg in the public
        // Notifications directory.
        String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), new File(asset).getName());
        try (InputStream in = host.app.getAssets().open(asset)) {
            // The copy's size must match what the asset stream reports as available.
            assertEquals(in.available(), copy.length());
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        // The default points at a row this provider inserted, so the lookup by URI finds the
        // service's values.
        ContentValues row = media.rows.get(uri);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        // Exactly one flag may be true. Only is_notification, for example, yields "Notifications",
        // which equals the notifications folder name; two flags would produce a longer string.
        assertEquals(folder, (row.getAsBoolean("is_ringtone") ? "Ringtones" : "")
                + (row.getAsBoolean("is_notification") ? "Notifications" : "") + (row.getAsBoolean("is_alarm") ? "Alarms" : ""));
    }

    /** The device's media store as the service uses it (Robolectric's fake refuses a delete matching no row). */
    public static final class MediaStoreHost extends ContentProvider {
        /**
         * Keyed by the URI handed back from insert, in insertion order.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from the current size, so the first insert gets id 1 and the second id
            // 2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // Matches only on the DATA path in args[0], ignoring uri and where, and returns the
            // number of rows removed, which can be 0.
            rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        /**
         * The service's path here needs no queries or updates, so these return nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
