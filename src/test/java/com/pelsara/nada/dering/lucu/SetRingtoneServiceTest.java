/*
 * Runs SetRingtoneService against the content provider registered under the "media" authority and
 * checks what it broadcasts on the local broadcast manager. The setUp method clears the recorded
 * inserts and registers a receiver that logs each broadcast action. The setAs helper then starts
 * the service and polls until an action arrives. Provider rows and default-sound URIs are checked
 * in insert order, so each expected row index and id follows from how many times the service has
 * run within the test.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The host's media store: it numbers inserted rows and calls every entry audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so that the test can read back, after the service runs, the values the service
         * inserted. setUp clears it so ids restart at 1 in each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert gets id 1, the second id
            // 2, and so on; setsEachDefaultSound relies on this for its i + 1 check.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.forgetReceivers();
        MediaStoreStandIn.rows.clear();
        // MediaStore URIs use the "media" authority, so the service's inserts through the content
        // resolver reach this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Returns the first action broadcast after the start. If none arrives, events.get(0) throws
     * and the test fails.
     */
    private String setAs(String file, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem(file, "Tone", "", AudioItem.ItemType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio539587");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Cleared before starting, so an action left over from an earlier call cannot be returned.
        events.clear();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Allows up to 250 × 20 ms, about 5 seconds, for a result that may arrive after
        // startCommand returns. Idling the main looper on each pass delivers any broadcast queued
        // there.
        for (int i = 0; i < 250 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.get(0);
    }

    @Test
    public void setsEachDefaultSound() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < types.length; i++) {
            // Rows accumulate across the three calls because setUp runs once per test. For the
            // alarm (i = 2), the copy must land in the alarms directory, row 2 must hold its path,
            // and the default alarm URI must end in id 3.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setAs("tone_b.ogg", types[i]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_b.ogg");
            assertTrue(copy.length() > 0);
            ContentValues row = MediaStoreStandIn.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals(i + 1, ContentUris.parseId(uri));
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() throws Exception {
        // Only the first action is checked, so BROADCAST_ERROR must come before any
        // BROADCAST_RINGTONE_SET.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setAs("missing.ogg", RingtoneManager.TYPE_ALARM));
    }
}
