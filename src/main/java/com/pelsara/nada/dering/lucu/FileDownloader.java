/*
 * Runs as an IntentService: onStartCommand sees each request first on the main thread, then
 * onHandleIntent handles the requests one at a time on a single worker thread. A CANCEL request
 * records its time in cancelTimes right away. The worker checks that map before connecting and
 * before every read. Data goes into TO_PATH plus ".part", which becomes TO_PATH only after a full,
 * uncancelled read.
 */
package com.pelsara.nada.dering.lucu;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time. It broadcasts DOWNLOADING, then
 * PROGRESS while reading, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries all the
 * extras of the request (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL =
            "com.pelsara.nada.dering.lucu.FileDownloader.action.CANCEL";
    /**
     * Each broadcast's action is this prefix plus the event name, as in BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.pelsara.nada.dering.lucu.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelsara.nada.dering.lucu.extra.";
    /**
     * PROGRESS is sent at most once per 500 ms of elapsedRealtime; since lastProgress starts at 0,
     * the first buffer read normally reports at once.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel time by URI: a download of that URI requested at or before it is cancelled.
     */
    private final ConcurrentMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A CANCEL takes effect here at once, so it does not wait behind the download it cancels. It is
     * still queued, and when its turn comes every download it may cancel is over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // A later CANCEL for the same URI overwrites the earlier time; a missing TIMESTAMP
            // counts as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The CANCEL still goes through the queue, so onHandleIntent can clear its entry later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // remove(key, value) clears the entry only if it still holds this CANCEL's time: with
            // a CANCEL stamped 100 queued and a later one stamped 200 stored, the 200 entry stays.
            cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            return;
        }
        // Checked before any connection: with a cancel time of 200, a request stamped 150 or 200
        // is dropped, and one stamped 250 goes ahead.
        if (isCancelled(intent))
        {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        boolean cancelled = false;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type before any ';' is compared, lowercased: "Audio/MPEG; charset=x"
            // is looked up as "audio/mpeg".
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK)
            {
                // Any status but 200 fails, for example "HTTP 404 Not Found".
                error = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                error = "Unacceptable content type " + type;
            }
            else
            {
                // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then
                // carries -1.
                long total = connection.getContentLength();
                long done = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                int count;
                in = connection.getInputStream();
                out = new FileOutputStream(partFile);
                // Cancellation is tested before every read, so a cancel stops the copy within one
                // 8192-byte buffer, and cancelled keeps the last result.
                while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                // Closed here so all bytes are written before the rename; out is nulled so finally
                // does not close it twice.
                out.close();
                out = null;
                if (!cancelled)
                {
                    // The finished file replaces any older one only once it is complete.
                    file.delete();
                    // renameTo returns false instead of throwing, so a failed move must be turned
                    // into an error here.
                    if (!partFile.renameTo(file))
                    {
                        error = "Unable to write " + toPath;
                    }
                }
            }
        }
        catch (IOException ex)
        {
            // Network and file failures alike end as ERROR with the exception's text.
            error = ex.toString();
        }
        finally
        {
            close(in);
            close(out);
            if (connection != null)
            {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, so this only removes what
            // failed or cancelled reads left.
            partFile.delete();
        }

        // CANCELLED wins over an error, such as one thrown while closing after a cancel.
        if (cancelled)
        {
            broadcast("CANCELLED", intent);
        }
        else if (error != null)
        {
            Intent errorIntent = result("ERROR", intent);
            errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
        else
        {
            broadcast("DOWNLOADED", intent);
        }
    }

    private boolean isCancelled(Intent intent)
    {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private static Intent result(String name, Intent request)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request)
    {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }

    private static void close(java.io.Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                // A failing close is ignored so it cannot replace the download's result.
                closeable.close();
            }
            catch (IOException ex)
            {
                // Nothing more to do with it.
            }
        }
    }
}
