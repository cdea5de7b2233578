/*
 * Each start request runs on its own thread. setRingtone copies the track into the public folder
 * picked by the ringtone type, replaces any media-store row for that path, and makes the new row's
 * URI the default. The thread then reports the boolean outcome as a single local broadcast and
 * stops the service for that start id. Requests share no mutable state, since each reads its own
 * intent's extras.
 */
package com.pelsara.nada.dering.lucu;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it to the shared
 * folder for that kind of sound, adds it to the media store and hands its URI to RingtoneManager.
 * Broadcasts RINGTONE_SET when done, or ERROR when the track cannot be copied or added.
 */
public class SetRingtoneService extends Service
{
    private static final String PREFIX = "com.pelsara.nada.dering.lucu.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_ constant; when the extra is missing, TYPE_RINGTONE is used.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so work arrives only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Copying may read the network, so the work runs off the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null intent counts as a failure and produces the ERROR broadcast.
                boolean set = intent != null && setRingtone(
                        (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                        intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(
                        new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
                // stopSelf(startId) stops the service only when no later start request has
                // arrived, so overlapping requests each finish their own copy.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed mid-copy, the request is not redelivered.
        return START_NOT_STICKY;
    }

    private boolean setRingtone(AudioItem item, String folder, int type)
    {
        // The copy keeps only the last path segment, e.g. a/b/song.mp3 gives song.mp3, so two
        // tracks with the same file name share one file.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // Alarm and notification get their own folders; every other type, TYPE_RINGTONE included,
        // goes to Ringtones.
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        File file = new File(dir, fileName);
        try {
            dir.mkdirs();
            // Asset tracks are read from folder/uri inside the app's assets; any other track is
            // opened as a URL, which may go over the network.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies in 8 KB chunks until read reports the end of the stream.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                finally {
                    // Runs even when a read or write throws, and closes the output before the
                    // input.
                    out.close();
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            // A source that cannot be opened or read fails the request before the media store is
            // touched.
            return false;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Each type flag is true only for the requested type, and IS_MUSIC stays false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left from an earlier copy of the same file would make the insert fail.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        // A null result means the row was not added, which is reported as ERROR.
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            return false;
        }
        // The new row's content URI becomes the default sound for the requested type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
