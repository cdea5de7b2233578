/*
 * Runs a background service that keeps one current AudioCacheMap of audio entries keyed by source
 * URI. It starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater as
 * separate services and learns their outcomes through local broadcasts, which the four nested
 * receivers handle. Each outcome updates the current map and is re-sent under this service's own
 * broadcast actions. A counter of started downloads keeps the service in the foreground until the
 * last one ends; then a save runs if a status change is newer than the last confirmed save. A
 * static registry maps cache file names to maps, so a map can be handed to a save by name or
 * swapped in when switching files. Saves and loads are each guarded by the name of the one in
 * flight.
 */
package com.pelsara.nada.dering.lucu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pelsara.nada.dering.lucu.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by reading and changing currentMap, and onStartCommand maps started
 * intents onto the same methods. Any method that broadcasts needs localBroadcastManager, which is
 * set only in onCreate, so those paths expect the service to be created first.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl
{
    ///////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////
    private static final String PREFS_NAME = "AudioCacheService";

    ///////////////////////////////////////////
    // Static fields
    ///////////////////////////////////////////
    private static Map<String, AudioCacheMap> cacheMaps;

    ///////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////
    private String currentFileName = "";
    /**
     * A load waiting for the current save to finish. Any saver result (saved, cancelled or error)
     * for the save in flight starts this load and clears the name. loadFile also clears it when it
     * starts that same name itself, so the load does not run twice.
     */
    private String queuedLoadFileName = "";
    /**
     * Turns a delete result reported by an AudioCacheMap into a DELETED broadcast, or into an
     * ERROR broadcast whose message names the path. It must stay declared above currentMap: field
     * initializers run in declaration order, so moving it below would hand the first map a null
     * listener.
     */
    @SuppressWarnings("FieldCanBeLocal") private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener()
            {
                @Override
                public final void onFileDeleted(String fromUri, String filePath,
                                                boolean result)
                {
                    if (result)
                    {
                        broadcastDeleted(fromUri, filePath);
                    }
                    else
                    {
                        broadcastFileError(fromUri,
                                getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            };
    /**
     * The map that every query and update goes to. switchCache and the merge branch of the loader
     * receiver replace it, and onDestroy sets it to null. The map built by this initializer gets
     * statusForwarder only in onCreate, because statusForwarder is declared further down.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteListener);
    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this in-process manager, so none of them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and clears the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSave refuses a second save of the same name while
     * it is set. The saver receiver ignores results for any other name and clears this field on
     * saved, cancelled or error.
     */
    private String saveFileName;
    /**
     * Stamped when a save starts. A SAVED result copies this value into lastSaveTime instead of
     * using the time the result arrived.
     */
    private long saveStartTime;
    private long lastSaveTime;
    /**
     * Wall-clock millis compared with lastSaveTime by isChangedSinceSave. statusForwarder stamps
     * it, and so does each completed load or merge.
     */
    private long lastChangeTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty; loadFile skips a second start for the same name. It is
     * cleared by a non-merge LOADED for the current file, by CANCELLED naming it, and by
     * FILE_NOT_FOUND or ERROR naming it without the merge flag.
     */
    private String loadFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, receives each status change after it has been broadcast.
     */
    private AudioCacheListener externalListener;
    /**
     * Counts the downloads that download() started. Each result from a counted download
     * decrements it, and it is clamped at zero. Reaching zero triggers a save and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and then reused, so each later call overwrites the text
     * and progress of this same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Reposts progress under the id that startForeground used, so the foreground notification is
     * replaced in place instead of a second one being added.
     */
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads are in progress, from download() or from a DOWNLOADING broadcast. Every
     * removal below sets the field back to null once the set is empty, and isPending guards
     * against that null.
     */
    private Set<String> pendingDownloads;
    /**
     * Installed as the status listener of whichever map is current. It stamps lastChangeTime
     * before broadcasting, and that stamp is what lets saveIfChanged see a pending change.
     */
    private AudioCacheListener statusForwarder = new AudioCacheListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, state);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(fromUri, state);
            }
        }
    };

    ///////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////
    public static void registerMap(String fileName, AudioCacheMap map)
    {
        // A null or empty name is ignored, and a null map removes that name's entry. The registry
        // is static and created on first use, so entries outlive any one service instance and stay
        // reachable through findMap. ConcurrentHashMap allows access from several threads.
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(fileName, map);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything was registered.
     * switchCache treats null as a reason to load the file from disk; the merge branch of the
     * loader receiver treats it as nothing to merge.
     */
    public static AudioCacheMap findMap(String fileName)
    {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
        {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Persists a notfound_ flag for the name in this service's private preferences; apply writes
     * it in the background. mergeFile reads the same key and skips names that carry it, so a file
     * already merged or found missing is not loaded for merging again.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves only when a status change was stamped after the last confirmed save. For example,
     * lastChangeTime 1000 and lastSaveTime 900 saves, while equal values do not. lastSaveTime
     * moves only when SAVED arrives, so a cancelled or failed save leaves the change pending. It
     * moves to the time that save started, so a change made while it ran is still pending.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSave(currentFileName, currentMap);
        }
    }

    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A second request for a name whose save is still in flight is dropped, not queued. A request
     * for another name starts a parallel save and takes over saveFileName and saveStartTime, so
     * the earlier save's result is then ignored. The map is registered under the name first
     * because the saver intent carries only the name.
     */
    private void startSave(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0 && map != null)
        {
            if (!fileName.equals(saveFileName))
            {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(fileName, map);
                saveIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FILENAME", fileName);
                saveFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, which on Android O and later obliges the
                // started service to call startForeground shortly after it starts.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Builds the builder once, on the audio_cache channel that onCreate creates on Android O and
     * later. It is ongoing and alerts only once, so repeated progress updates make no new sound.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;

    }

    /**
     * With no registered map for the name, a fresh empty map becomes current (with merge set, the
     * current map itself, so its entries are kept) and the file is loaded. The LOADED broadcast
     * then calls this again with merge set. With a registered map, the listeners are rebound to
     * this service, and the old current entries can be merged into it.
     */
    private void switchCache(String fileName, boolean mergeData)
    {
        AudioCacheMap swapMap = findMap(fileName);
        if (swapMap == null)
        {
            if (!mergeData || currentMap == null)
                currentMap = new AudioCacheMap(deleteListener);
            currentMap.statusListener = statusForwarder;
            AudioCacheService.registerMap(fileName, currentMap);
            loadFile(fileName);
        }
        else
        {
            swapMap.deleteListener = deleteListener;
            swapMap.statusListener = statusForwarder;
            if (mergeData && currentMap != null && swapMap != currentMap)
            {
                swapMap.mergeFrom(currentMap);
            }
            currentMap = swapMap;
        }
        // Set in both branches. A later non-merge LOADED is acted on only when its name equals
        // this value, which is how the load started above completes the switch.
        currentFileName = fileName;
    }

    /**
     * Always saves the current map, whatever name is passed. SAVE_CACHE uses it, and so does
     * switchFile just before the current map changes.
     */
    private void saveFile(String fileName)
    {
        startSave(fileName, currentMap);
    }

    /**
     * Creates the set on first use. Adding a URI that is already present still leaves one entry,
     * so a single result clears it.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null URI or when nothing is pending, without touching a null set.
     */
    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Sends an ERROR broadcast with no message and an empty FILE extra. It is used when there is
     * no text to report: a saver error, a failed or missing load, or a downloader error without a
     * message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * state.name() sends the enum constant's name, which receivers can turn back into a CacheState
     * with valueOf.
     */
    private void broadcastStatusChange(String fromUri, CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.STATUS", state.name());
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but adds the message and the URI it concerns.
     */
    final void broadcastFileError(String uri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download. The downloader receiver sends it for the current map, and the
     * updater receiver sends it once another cache file has stored the entry.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the FROM_URI and TO_PATH keys of DOWNLOADED, with TO_PATH naming the file that was
     * removed.
     */
    final void broadcastDeleted(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load completes a switch to the file or after a merge. In both cases
     * lastChangeTime has already been stamped.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsara.nada.dering.lucu.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////
    // Overridden methods
    ///////////////////////////////////////////
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind creates a new AudioCacheBinder around this service.
        return new AudioCacheBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // All clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up what the other methods rely on: the broadcast manager, the notification channel, a
     * usable current map with statusForwarder attached, and the four receivers.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. On earlier versions the
        // builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden from the lock screen, and with no badge, lights or vibration,
            // so download progress stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Also replaces the shared AudioCacheMap.EMPTY instance, so this service's listeners and
        // entries never go into that shared object.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(deleteListener);
        }
        currentMap.statusListener = statusForwarder;

        if (downloaderReceiver == null)
        {
            // An intent matches a filter only if each of the intent's categories is listed in it.
            // CATEGORY_DEFAULT is added here and in the filters below for senders that add it, as
            // this service does to its own broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelsara.nada.dering.lucu.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelsara.nada.dering.lucu.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset together with registration, so no save is considered in flight.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset together with registration, so no load is considered in flight.
                loadFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelsara.nada.dering.lucu.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.pelsara.nada.dering.lucu.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action are used without null checks, so every start request must
        // carry one of the actions below. START only brings the service up, and SET_ITEM is
        // accepted and ignored.
        String action = intent.getAction();

        if (action.equals("com.pelsara.nada.dering.lucu.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.pelsara.nada.dering.lucu.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSave does nothing.
            String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.pelsara.nada.dering.lucu.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
            {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.pelsara.nada.dering.lucu.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.pelsara.nada.dering.lucu.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI");
            // download's return value is not passed back to the sender; the outcome arrives later
            // as broadcasts.
            download(fromUri,
                    intent.getBooleanExtra("com.pelsara.nada.dering.lucu.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra(
                            "com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.pelsara.nada.dering.lucu.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY tells the system not to restart the service on its own after the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no late result reaches a service that is going away.
     * saveFileName is cleared before saveIfChanged, so startSave is not blocked by a save still
     * running; this instance no longer hears that save's SAVED result. Listeners are then detached
     * because the map can remain in the static registry after the service is gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////
    // Implemented methods
    ///////////////////////////////////////////
    @Override
    public final void switchFile(String fileName)
    {
        // fileName must be non-null, and an empty name is ignored.
        if (fileName.length() > 0)
        {
            if (currentMap != null)
            {
                if (fileName.equals(currentFileName))
                {
                    // Already switched.
                    return;
                }
                // The outgoing map is registered under its own name and saved before switching.
                // The save keeps writing that map object while currentMap moves on to the new
                // file.
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    AudioCacheService.registerMap(currentFileName, currentMap);
                    saveFile(currentFileName);
                }
                else
                {
                    // When no file was current yet, the entries gathered so far are carried into
                    // the new file's map instead of being dropped.
                    switchCache(fileName, true);
                    return;
                }
            }
            // Reached after saving the outgoing file, or when there is no current map at all. The
            // new file's map then starts without the old entries.
            switchCache(fileName, false);
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file unless that file is the current one or
     * carries the not-found flag. The loader receiver handles the result: it folds the current
     * entries into the loaded map, makes that map current under the current name, and deletes the
     * merged file. fileName must be non-null.
     */
    @Override
    public final void mergeFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean load = true;

            if (fileName.length() > 0)
            {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (settings != null)
                {
                    // A name without the flag defaults to loading.
                    load = !settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if (load && !fileName.equals(currentFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FILENAME", fileName);
                loadIntent.putExtra("com.pelsara.nada.dering.lucu.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Starts the loader for the name unless that same load is already in flight. A different name
     * takes over loadFileName, so cancelled, not-found and error results for the earlier name are
     * then ignored.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(loadFileName))
            {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FILENAME", fileName);
                loadFileName = fileName;
                startService(loadIntent);
                // The queued load for this name has now been started, so it must not run again
                // after the next save.
                if (fileName.equals(queuedLoadFileName))
                {
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * Like the other accessors and setters below, does nothing when currentMap is null, which is
     * the state after onDestroy.
     */
    @Override
    public final void setStatus(String fromUri, CacheState state)
    {
        if (currentMap != null)
        {
            currentMap.setState(fromUri, state);
        }
    }

    @Override
    public final void setProgress(String fromUri, int roundedProgress)
    {
        if (currentMap != null)
        {
            currentMap.setProgress(fromUri, roundedProgress);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded)
    {
        if (currentMap != null)
        {
            currentMap.setDownloaded(fromUri, isDownloaded);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        CacheItem result;

        if (currentMap != null)
        {
            result = currentMap.getItem(fromUri);
        }
        else
        {
            // Returns CacheItem.empty() rather than null when there is no map.
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean isKnown(String fromUri)
    {
        boolean result;

        if (currentMap != null)
        {
            result = currentMap.contains(fromUri);
        }
        else
        {
            result = false;
        }
        return result;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        boolean result;

        if (currentMap != null)
        {
            result = currentMap.hasCachedFile(fromUri);
        }
        else
        {
            result = false;
        }
        return result;
    }

    @Override
    public final String getPath(String fromUri)
    {
        String result;

        if (currentMap != null)
        {
            result = currentMap.getPath(fromUri);
        }
        else
        {
            // Returns an empty string, not null, when there is no map.
            result = "";
        }
        return result;
    }

    /**
     * The full path of a file in the cache directory, for a CacheItem.fileName.
     */
    public final String getCachePath(String fileName)
    {
        String result;

        // Resolves the name against whichever map is current, so the result follows switchFile and
        // merges.
        if (currentMap != null)
        {
            result = new File(currentMap.getDirectory(), fileName).getPath();
        }
        else
        {
            result = "";
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a new download was
     * started. Returns false when there is no map, the URI is null or empty, or storage is not
     * writable. A map entry whose file has vanished falls through to a fresh download. The
     * overwrite argument only decides whether the cache check runs; the downloader always receives
     * OVERWRITE false.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        if (isPending(fromUri))
        {
            // Already downloading.
            result = true;
        }
        else
        {
            if (currentMap != null && fromUri != null && fromUri.length() > 0)
            {
                // Check if already downloaded.
                if (!overwrite && currentMap.hasCachedFile(fromUri))
                {
                    String toPath = currentMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists())
                    {
                        // A cache hit is reset to READY and announced with ALREADY_IN_CACHE,
                        // without touching the download counter or the foreground state.
                        currentMap.setState(fromUri, CacheState.READY);

                        Intent outIntent = new Intent();

                        outIntent.setAction(
                                "com.pelsara.nada.dering.lucu.AudioCache.broadcast.ALREADY_IN_CACHE");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(outIntent);
                        result = true;
                    }
                }
                if (!result && DownloadSettings.isStorageWritable())
                {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted before startForeground, and each counted result later decrements it.
                    // Every download reuses the same notification id, so only one download
                    // notification shows however many downloads run.
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, notification);
                    currentMap.setState(fromUri, CacheState.QUEUED);
                    File dir = new File(currentMap.getDirectory());
                    // mkdirs returns false when the directory already exists, and its result is
                    // not needed here.
                    dir.mkdirs();
                    String toPath = currentMap.generatePath(fromUri);
                    // A fresh target path is generated and stored before the downloader starts, so
                    // getPath returns that path while the download runs.
                    currentMap.setPath(fromUri, toPath);
                    Intent fdIntent = new Intent(this, FileDownloader.class);
                    fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", fromUri);
                    fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH",
                            currentMap.getPath(fromUri));
                    fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.ACCEPT_HEADER", "audio/*");
                    fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file name. The receivers compare it
                    // with currentFileName to decide whether a result belongs to the current map
                    // or to another file.
                    fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                    }
                    fdIntent.putExtra("com.pelsara.nada.dering.lucu.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableList = new ArrayList<>();
                    unacceptableList.add("text/html");
                    fdIntent.putStringArrayListExtra(
                            "com.pelsara.nada.dering.lucu.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableList);
                    startService(fdIntent);
                    // Marking the URI pending makes a repeat call return true at once, without
                    // starting a second download.
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean downloadFile(String fromUri)
    {
        // A plain download: the cached file is used if present, and nothing plays when it
        // finishes.
        return download(fromUri, false, false, null);
    }

    /**
     * Only an entry in QUEUED or DOWNLOADING state gets a cancel request. The pending set and the
     * counter change later, when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String fromUri)
    {
        if (currentMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheState state = currentMap.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
            {
                Intent cancel = new Intent(
                        "com.pelsara.nada.dering.lucu.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", fromUri);
                cancel.putExtra("com.pelsara.nada.dering.lucu.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancel.putExtra("com.pelsara.nada.dering.lucu.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true when storage is writable and the map has a cached file for the URI, even if the
     * deletion later fails. For an existing file the outcome arrives as DELETED or ERROR. A file
     * that is already missing is reset at once with no broadcast, and an empty stored path returns
     * true and changes nothing.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri)
    {
        boolean result = false;

        if (currentMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!DownloadSettings.isStorageWritable())
            {
                result = false;
            }
            else if (currentMap.hasCachedFile(fromUri))
            {
                result = true;
                final String path = currentMap.getPath(fromUri);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // Deletes in the background. The callback resets the entry and broadcasts
                        // only after the file is gone, in this map even if the service is gone.
                        final AudioCacheMap map = currentMap;
                        DeleteFileTask deleteFileTask = new DeleteFileTask(
                                new DeleteFileTask.DeleteCallback()
                                {
                                    @Override
                                    public final void onDeleteResult(boolean deleted)
                                    {
                                        if (deleted)
                                        {
                                            map.setDownloaded(fromUri, false);
                                            map.setState(fromUri, CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        }
                                        else
                                        {
                                            broadcastFileError(fromUri, getString(
                                                    R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        deleteFileTask.execute(path);
                    }
                    else
                    {
                        currentMap.setDownloaded(fromUri, false);
                        currentMap.setState(fromUri, CacheState.READY);
                    }
                }
            }

        }
        return result;
    }

    ///////////////////////////////////////////
    // Nested clases
    ///////////////////////////////////////////
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * A result belongs to the current map when its AUDIO_CACHE_FILENAME equals
         * currentFileName, or when the current map already knows the URI. The second test takes in
         * downloads tagged with another cache file whose URI the current map also holds. A null
         * tag makes sameFile false.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(
                    "com.pelsara.nada.dering.lucu.extra.AUDIO_CACHE_FILENAME");
            boolean sameFile =
                    audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            // Marks the URI as pending. For a download that download() started, the URI is already
            // in the set, so the set does not change.
            if ("com.pelsara.nada.dering.lucu.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || currentMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheState.DOWNLOADING);
                    addPending(fromUri);

                    Intent outIntent = new Intent();

                    outIntent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", fromUri);
                    outIntent.putExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(outIntent);
                }
            }
            if ("com.pelsara.nada.dering.lucu.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (sameFile || currentMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri, CacheState.DOWNLOADED);

                        // Autoplay runs only when the download asked for it and carried a
                        // PendingIntent. If that intent has been cancelled, the exception is
                        // ignored and nothing plays.
                        if (intent.getBooleanExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // Do nothing.
                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set, because
                        // afterwards isPending would be false. Example: a download started while
                        // file A was current finishes after a switch to B, and B knows the URI.
                        // sameFile is false, but the URI is pending, so the counter still drops by
                        // one.
                        boolean changeDownloads = sameFile || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The counter never goes below zero. When it reaches zero, a pending
                        // change is saved and the foreground notification is removed.
                        if (changeDownloads)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the current map also knows the URI, both the block above and this block
                    // run: the current map is updated, and the tagged file is updated through the
                    // updater as well.
                    if (!sameFile)
                    {
                        // The download belongs to another cache file: let the updater store it.
                        String toPath = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH");
                        // Nothing is forwarded without a cache file name, a URI and a path. If the
                        // current map did not know the URI, it stays pending here, and the updater
                        // receiver's result is what releases it and decrements the counter.
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                            && fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0)
                        {
                            Intent updateIntent = new Intent(
                                    "com.pelsara.nada.dering.lucu.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT,
                            // and then adds the cache file name, KEY and PATH.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.pelsara.nada.dering.lucu.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFileName);
                            updateIntent.putExtra("com.pelsara.nada.dering.lucu.extra.KEY", fromUri);
                            updateIntent.putExtra("com.pelsara.nada.dering.lucu.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (sameFile || currentMap.contains(fromUri))
                    {
                        // The state becomes CANCELLED for any URI that belongs here. The counter
                        // is released only for a same-file or still-pending URI.
                        currentMap.setState(fromUri, CacheState.CANCELLED);
                        if (sameFile || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (sameFile || currentMap.contains(fromUri))
                    {
                        // Both byte counts default to zero when the extras are missing.
                        long progress = intent.getLongExtra(
                                "com.pelsara.nada.dering.lucu.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.pelsara.nada.dering.lucu.extra.TOTAL_BYTES", 0);
                        String toPathFull = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.TO_PATH");
                        String toPath = "";

                        if (toPathFull != null)
                        {
                            // Example: a TO_PATH of /music/a.mp3 shows as a.mp3. A backslash is
                            // tried only when the path has no slash, and a path with neither is
                            // shown whole.
                            int pos = toPathFull.lastIndexOf('/');
                            if (pos < 0)
                            {
                                pos = toPathFull.lastIndexOf('\\');
                            }
                            if (pos >= 0)
                            {
                                toPath = toPathFull.substring(pos + 1);
                            }
                            else
                            {
                                toPath = toPathFull;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reposting under the foreground notification's id updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (sameFile || currentMap.contains(fromUri))
                    {
                        // The state becomes ERROR before the broadcast, so a listener sees the new
                        // state first.
                        currentMap.setState(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.pelsara.nada.dering.lucu.extra.ERROR_MESSAGE");
                        // An error message, when present, goes in the ERROR_MESSAGE extra.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent outIntent = new Intent();

                            outIntent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.pelsara.nada.dering.lucu.extra.ERROR_MESSAGE", errorMessage);
                            outIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(outIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        // Same release rule as for CANCELLED: only a same-file or still-pending
                        // URI drops the counter.
                        if (sameFile || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are handled only for the name in saveFileName, so results of a superseded save are
     * dropped. Every handled result frees saveFileName and then starts any queued load, so that
     * load waits until the save before it has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelsara.nada.dering.lucu.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName))
                {
                    // Only a confirmed save moves lastSaveTime, to the time it started.
                    lastSaveTime = saveStartTime;
                    Intent outIntent = new Intent();

                    outIntent.setAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.pelsara.nada.dering.lucu.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(outIntent);

                    // Cleared so the next startSave for this name can run.
                    saveFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName))
                {
                    // A cancelled save leaves lastSaveTime unchanged.
                    broadcastCancelled(fileName);

                    saveFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName))
                {
                    broadcastError();

                    saveFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A result with MERGE_AND_DELETE belongs to mergeFile; any other result belongs to loadFile or
     * switchCache. Only a non-merge LOADED for the current file is handled whatever loadFileName
     * says.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.pelsara.nada.dering.lucu.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean merged = false;
                        // A merge of the current file itself is ignored, and so is one whose map
                        // was not registered under its name.
                        if (!fileName.equals(currentFileName))
                        {
                            AudioCacheMap mapToMerge = AudioCacheService.findMap(fileName);
                            if (mapToMerge != null)
                            {
                                mapToMerge.deleteListener = deleteListener;
                                mapToMerge.statusListener = statusForwarder;
                                if (mapToMerge != currentMap && currentMap != null)
                                {
                                    // The current entries are merged into the loaded map, and the
                                    // loaded map then becomes current under the current file name.
                                    // Its own name is removed from the registry further down.
                                    mapToMerge.mergeFrom(currentMap);
                                }
                                currentMap = mapToMerge;
                                merged = true;

                                AudioCacheService.registerMap(currentFileName, currentMap);

                                // The merged file is not needed any more.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The delete runs in the background, and its result is
                                    // ignored.
                                    DeleteFileTask deleteFileTask = new DeleteFileTask(
                                            new DeleteFileTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleteResult(boolean result)
                                        {
                                        }
                                    });
                                    deleteFileTask.execute(filePath);
                                }
                                // Flags the merged name so later mergeFile calls skip it, even if
                                // the file could not be deleted.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (merged)
                        {
                            // Stamped so the merged result counts as a change and is saved by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // A load of the file that is still current completes the switch, merging
                        // into the registered map. A load for a name that is no longer current is
                        // ignored.
                        switchCache(fileName, true);

                        if (fileName.equals(queuedLoadFileName))
                        {
                            queuedLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadFileName = "";
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName))
                {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            }
            else if ("com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.pelsara.nada.dering.lucu.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so mergeFile stops asking for it. A missing
                // normal load is reported only if it is the load in flight.
                if (mergeAndDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadFileName))
                {
                    broadcastError();
                    loadFileName = "";
                }
            }
            else if ("com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.pelsara.nada.dering.lucu.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete)
                {
                    if (fileName != null && fileName.equals(loadFileName))
                    {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads stored in a cache file other than the current
     * one. A URI still pending here has its pending mark and one count released. SAVED is always
     * re-sent as a DOWNLOADED broadcast, while CANCELLED and ERROR only release the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelsara.nada.dering.lucu.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String path = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.PATH");
                    if (intent.getBooleanExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // Do nothing.
                            }
                        }
                    }

                    // A URI that is no longer pending was already counted down by the downloader
                    // receiver, so only the broadcast is sent.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.KEY");
                // Results for URIs that are not pending change nothing.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
