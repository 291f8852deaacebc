/*
 * Keeps the current in-memory cache map of downloaded audio items, keyed by URL, and drives the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, then turns
 * their local broadcast replies into item status updates and AudioCache broadcasts. Each accepted
 * download() raises activeDownloads and puts the service in the foreground. Each finishing reply
 * for a counted download lowers the count, and at zero the service saves if anything changed and
 * leaves the foreground. Loads and saves are tracked one file at a time through currentLoadFile
 * and currentSaveFile, and a load of a file that is being saved waits in pendingLoadFile until the
 * saver replies. Map status callbacks stamp lastChangeTime, which hasChanged() compares with the
 * start time of the last confirmed save. The static cacheMaps registry is filled before a save
 * starts and is read again when a load or merge completes.
 */
package com.talveno.fntyusuf;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// This service loads/saves cache data, downloads files and deletes files.
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the cache file whose map is cacheMap, assigned only by setCurrentFile. It is sent
     * with every download request and compared with the file name carried by downloader and loader
     * replies.
     */
    String currentFilename = "";
    /**
     * Name of a load requested while that same file was being saved, or "" when nothing waits. The
     * saver receiver starts it; loadFile and the loader's LOADED reply clear it.
     */
    private String pendingLoadFile = "";
    private String currentSaveFile; // must be "" if not in progress
    private String currentLoadFile; // must be "" if not in progress
    /**
     * Number of download() calls that entered the foreground and have not yet had a finishing
     * reply. Every decrement site clamps it at zero, so a surplus reply cannot drive it negative;
     * reaching zero saves if changed and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Millisecond time taken from the TIMESTAMP of the saver's SAVED reply; hasChanged() compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Millisecond time of the latest status change, loaded cache or merge; a value above
     * lastSaveTime means the current map needs saving.
     */
    private long lastChangeTime;
    /**
     * Null whenever no URL is pending: addPending creates it on demand and every removal site sets
     * it back to null once it is empty, which is why isPending checks for null first.
     */
    private Set<String> pendingFiles; // files in the process of being downloaded
    /**
     * Optional bound client told of each status change after the broadcast; see setStatusListener.
     */
    private StatusListener statusListener;
    /**
     * Created in onCreate; every incoming reply and outgoing notice of this service goes through
     * this in-process LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;

    // Cache maps shared with the saver and loader, keyed by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Creates the set on first use. ArraySet keeps a single copy, so adding a URL that download()
     * already added leaves one entry.
     */
    private void addPending(String fromUrl)
    {
        if (pendingFiles == null)
        {
            pendingFiles = new ArraySet<>();
        }

        pendingFiles.add(fromUrl);
    }

    /**
     * Handles the five FileDownloader broadcasts. A reply counts for the current cache when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when cacheMap already holds its URL even
     * though it was requested for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every branch below reads the URL from FROM_URI and ignores a null or empty one.
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "com.talveno.fntyusuf.extra.AUDIO_CACHE_FILENAME");
            // True if the download belongs to the currently selected cache file.
            boolean downloadToCurrentCache = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);

            // This if stands apart from the else-if chain that starts at DOWNLOADED, but an action
            // matches only one constant, so only one branch runs per broadcast.
            if ("com.talveno.fntyusuf.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    // The contains check lets a download requested for an earlier cache file still
                    // update the current map when that map has the URL.
                    if (downloadToCurrentCache || cacheMap.contains(fromUrl)) // in current cache?
                    {
                        String toPath = intent.getStringExtra("com.talveno.fntyusuf.extra.TO_PATH");

                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        // Marks the URL pending even when download() did not start it here, so the
                        // finishing reply later clears it.
                        addPending(fromUrl);
                        broadcastDownloading(fromUrl, toPath);
                    }
                }
            }

            // Finishing a download: the item is flagged cached and DOWNLOADED, autoplay fires, the
            // pending entry is dropped, DOWNLOADED is rebroadcast, and a counted download lowers
            // activeDownloads.
            if ("com.talveno.fntyusuf.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (downloadToCurrentCache || cacheMap.contains(fromUrl)) // in current cache?
                    {
                        String toPath = intent.getStringExtra("com.talveno.fntyusuf.extra.TO_PATH");

                        cacheMap.setCached(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent given to download() travels with the request and comes
                        // back in this reply. Sending it starts playback once the file is in
                        // place; if it was already cancelled, the exception is swallowed and
                        // nothing plays.
                        if (intent.getBooleanExtra("com.talveno.fntyusuf.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.talveno.fntyusuf.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Taken before the URL leaves pendingFiles, because isPending returns
                        // false after the removal below, and the decrement would then be skipped.
                        boolean updatePending = downloadToCurrentCache || isPending(fromUrl);

                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromUrl);

                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        // Only downloads this service counted lower activeDownloads. For example,
                        // with two downloads active, the first DOWNLOADED leaves 1 and the service
                        // stays in the foreground; the second reaches 0, saves if changed and
                        // removes the notification.
                        if (updatePending)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for any reply whose cache file is not the current one, including one
                    // that also updated cacheMap above. For example, with current file "b" and a
                    // download requested for "a", the URL and path go to AudioCacheUpdater so that
                    // file "a" records the download; startUpdater does nothing when the file name
                    // is null or empty.
                    if (!downloadToCurrentCache)
                    {
                        // Record the download in the cache file it was requested for.
                        String toPath = intent.getStringExtra("com.talveno.fntyusuf.extra.TO_PATH");

                        startUpdater(audioCacheFilename, fromUrl, toPath, intent);
                    }
                }
            }

            else if ("com.talveno.fntyusuf.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (downloadToCurrentCache || cacheMap.contains(fromUrl)) // in current cache?
                    {
                        // Both extras default to 0 when absent; the casts below pass the byte
                        // counts to the int-based notification progress.
                        long progress = intent.getLongExtra("com.talveno.fntyusuf.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.talveno.fntyusuf.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.talveno.fntyusuf.extra.TO_PATH");
                        // Shows only the last path segment, e.g. "/files/audio/track.mp3" becomes
                        // "track.mp3".
                        String notificationText = toPath != null ? fileNameOf(toPath) : "";

                        Notification notify = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground in download(), so the foreground
                        // notification is updated rather than a second one added.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }

            else if ("com.talveno.fntyusuf.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (downloadToCurrentCache || cacheMap.contains(fromUrl)) // in current cache?
                    {
                        // A cancelled item is still kept in the map with the CANCELLED status;
                        // only the pending and counter bookkeeping depends on whether this service
                        // counted it.
                        cacheMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                        if (downloadToCurrentCache || isPending(fromUrl))
                        {
                            if (pendingFiles != null)
                            {
                                pendingFiles.remove(fromUrl);

                                if (pendingFiles.isEmpty())
                                {
                                    pendingFiles = null;
                                }
                            }

                            activeDownloads--;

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

            else if ("com.talveno.fntyusuf.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (downloadToCurrentCache || cacheMap.contains(fromUrl)) // in current cache?
                    {
                        // The status change reaches clients through statusCallback; the ERROR
                        // broadcast below tells them why.
                        cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.talveno.fntyusuf.extra.ERROR_MESSAGE");

                        // Without a message the generic error goes out with an empty FILE extra;
                        // with one, the message and the URL are sent so the client can name the
                        // failing item.
                        if ((errorMessage == null) || (errorMessage.length() <= 0))
                        {
                            broadcastError();
                        }
                        else
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.talveno.fntyusuf.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.talveno.fntyusuf.extra.FILE", fromUrl);
                            broadcastManager.sendBroadcast(errorIntent);
                        }

                        // Same finishing steps as CANCELLED, so a failed download never keeps the
                        // service in the foreground.
                        if (downloadToCurrentCache || isPending(fromUrl))
                        {
                            if (pendingFiles != null)
                            {
                                pendingFiles.remove(fromUrl);

                                if (pendingFiles.isEmpty())
                                {
                                    pendingFiles = null;
                                }
                            }

                            activeDownloads--;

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
     * Created and registered once in onCreate, unregistered and cleared in onDestroy; the same
     * holds for the other three receiver fields.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles replies from AudioCacheUpdater, started by startUpdater for downloads that belong to
     * a cache file other than the current one. The URL arrives in KEY and the path in PATH, the
     * extras startUpdater set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talveno.fntyusuf.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.KEY");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    String toPath = intent.getStringExtra("com.talveno.fntyusuf.extra.PATH");

                    // The updater request copied all extras of the downloader reply, so AUTOPLAY
                    // and its PendingIntent are present here as well.
                    if (intent.getBooleanExtra("com.talveno.fntyusuf.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.talveno.fntyusuf.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // A URL is still pending here when the downloader's DOWNLOADED reply skipped
                    // its counting block, which happens when the current map does not hold the
                    // URL. In that case this SAVED reply is what removes it and lowers
                    // activeDownloads.
                    if (isPending(fromUrl))
                    {
                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromUrl);

                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Not counted by this service, so only clients are told that the file was
                        // saved.
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            }

            else if ("com.talveno.fntyusuf.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.KEY");

                // CANCELLED and ERROR from the updater only finish the bookkeeping of a download
                // that is still pending; nothing is broadcast for them.
                if ((fromUrl != null) && (fromUrl.length() > 0) && isPending(fromUrl))
                {
                    if (pendingFiles != null)
                    {
                        pendingFiles.remove(fromUrl);

                        if (pendingFiles.isEmpty())
                        {
                            pendingFiles = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.talveno.fntyusuf.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.KEY");

                if ((fromUrl != null) && (fromUrl.length() > 0) && isPending(fromUrl))
                {
                    if (pendingFiles != null)
                    {
                        pendingFiles.remove(fromUrl);

                        if (pendingFiles.isEmpty())
                        {
                            pendingFiles = null;
                        }
                    }

                    activeDownloads--;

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

    /**
     * Receiver for AudioCacheUpdater replies; see the note on downloaderReceiver.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Starts AudioCacheUpdater only when the cache file name, URL and path are all non-null and
     * non-empty; otherwise it returns silently.
     */
    private void startUpdater(String audioCacheFilename, String fromUrl, String toPath,
                              Intent intent)
    {
        if (audioCacheFilename != null)
        {
            if (!audioCacheFilename.isEmpty())
            {
                if (fromUrl != null)
                {
                    if (!fromUrl.isEmpty())
                    {
                        if (toPath != null)
                        {
                            if (!toPath.isEmpty())
                            {
                                Context context = getApplicationContext();
                                // SET_DOWNLOADED is sent to AudioCacheUpdater through an explicit
                                // component, with the application context as the package source.
                                Intent serviceIntent = new Intent(
                                        "com.talveno.fntyusuf.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, context, AudioCacheUpdater.class);

                                // copy extras
                                if (intent != null)
                                {
                                    // The whole extras bundle of the downloader reply is copied
                                    // first, so the three putExtra calls below override any
                                    // same-named entries.
                                    Bundle extras = intent.getExtras();

                                    serviceIntent.putExtras(extras);
                                }

                                serviceIntent.putExtra(
                                        "com.talveno.fntyusuf.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheFilename);
                                serviceIntent.putExtra("com.talveno.fntyusuf.extra.KEY", fromUrl);
                                serviceIntent.putExtra("com.talveno.fntyusuf.extra.PATH", toPath);

                                // Started as a foreground service, so it can run while the app is
                                // in the background on Android 8.0 and later.
                                ContextCompat.startForegroundService(this, serviceIntent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes fileName the current cache. If no map is registered under the name, an empty map is
     * created, registered and filled by a load. The loader's LOADED reply calls back here with
     * merge true and makes the map registered under the name current.
     */
    final void setCurrentFile(String fileName, boolean merge)
    {
        AudioCacheMap map = getCacheMap(fileName);

        if (map == null)
        {
            // The new map takes mapListener through its constructor; statusCallback is attached
            // here so its changes mark the cache as changed.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else
        {
            // A map that was in memory may carry listeners from an earlier service instance, so
            // both are pointed at this instance before it becomes current.
            map.deleteListener = mapListener;
            map.statusListener = statusCallback;

            // Since this file was already in memory (hence, this is not a new cache), the previous
            // cache downloads will be merged into the cache if merge is true.
            if (merge && (cacheMap != null) && (map != cacheMap))
            {
                // Skipped when merge is false, when no map was current, or when the found map is
                // already current, so a map is never merged into itself.
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // Set last so both branches end with the name matching cacheMap; the loader's LOADED reply
        // is acted on only for this name.
        currentFilename = fileName;
    }

    // A listener for the AudioCacheMap.
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        // Receives delete results from the map. A success is broadcast as DELETED with the URL and
        // path, a failure as ERROR with a message formatted from the path.
        @Override
        public final void onFileDeleted(String fromUrl, String toPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUrl, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // The currently selected cache.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // A receiver for the results of the AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * All three saver replies end a save the same way: currentSaveFile goes back to "", so
         * saveFile accepts the name again, and a load that loadFile parked in pendingLoadFile is
         * started.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talveno.fntyusuf.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

                // Replies for any file other than the one being saved are ignored. lastSaveTime is
                // set only here, to the time the save started, so a cancelled or failed save, or a
                // change made while it ran, leaves hasChanged() true.
                if ((audioCacheFilename != null) && audioCacheFilename.equals(currentSaveFile))
                {
                    // Defaults to 0 when the reply lacks a timestamp, which makes hasChanged()
                    // true after any change at all.
                    lastSaveTime = intent.getLongExtra("com.talveno.fntyusuf.extra.TIMESTAMP", 0);
                    broadcastSaved(audioCacheFilename);
                    // Cleared before loadFile below, otherwise loadFile would still see the name
                    // being saved and park the request in pendingLoadFile again.
                    currentSaveFile = "";

                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        loadFile(pendingLoadFile);
                        // Cleared here as well because loadFile can return without starting
                        // anything, for example when the same name is already loading.
                        pendingLoadFile = "";
                    }
                }
            }

            else if ("com.talveno.fntyusuf.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

                if ((audioCacheFilename != null) && audioCacheFilename.equals(currentSaveFile))
                {
                    broadcastCancelled(audioCacheFilename);
                    currentSaveFile = "";

                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            else if ("com.talveno.fntyusuf.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

                if ((audioCacheFilename != null) && audioCacheFilename.equals(currentSaveFile))
                {
                    broadcastError();
                    currentSaveFile = "";

                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    // A receiver for the results of the AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader replies. A MERGE_AND_DELETE reply folds another cache file into
         * the current one. A plain LOADED reply is applied only to the current file name, while
         * CANCELLED, FILE_NOT_FOUND and ERROR are matched against currentLoadFile.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talveno.fntyusuf.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

                if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0))
                {
                    // mergeCache returns false for an empty name, the current name or a map that
                    // is not registered, and then nothing is stamped or broadcast.
                    if (intent.getBooleanExtra("com.talveno.fntyusuf.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCache(audioCacheFilename))
                        {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // result to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFilename);
                        }
                    }
                    else if (audioCacheFilename.equals(currentFilename))
                    {
                        // With merge true, any items in the map that was current while the load
                        // ran are merged into the registered map when the two differ.
                        setCurrentFile(audioCacheFilename, true);

                        if (audioCacheFilename.equals(pendingLoadFile))
                        {
                            pendingLoadFile = "";
                        }

                        // A freshly loaded cache counts as changed, so the next saveIfChanged
                        // writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFilename);
                        // Cleared so loadFile accepts a later reload of the same name.
                        currentLoadFile = "";
                    }
                }
            }

            else if ("com.talveno.fntyusuf.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

                if ((audioCacheFilename != null) && audioCacheFilename.equals(currentLoadFile))
                {
                    broadcastCancelled(audioCacheFilename);
                    currentLoadFile = "";
                }
            }

            else if ("com.talveno.fntyusuf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

                // For a merge source that does not exist, the name is only recorded as not found
                // through markNotFound, e.g. name "old" sets the preference "notfound_old" to
                // true; no error is broadcast.
                if (intent.getBooleanExtra("com.talveno.fntyusuf.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, audioCacheFilename);
                }
                else if ((audioCacheFilename != null) &&
                        audioCacheFilename.equals(currentLoadFile))
                {
                    broadcastError();
                    currentLoadFile = "";
                }
            }

            else if ("com.talveno.fntyusuf.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String audioCacheFilename = intent.getStringExtra(
                        "com.talveno.fntyusuf.extra.FILENAME");

                // Loader errors for merge requests are dropped; only an error for the load in
                // progress reaches clients.
                if (!intent.getBooleanExtra("com.talveno.fntyusuf.extra.MERGE_AND_DELETE", false))
                {
                    if ((audioCacheFilename != null) && audioCacheFilename.equals(currentLoadFile))
                    {
                        broadcastError();
                        currentLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheLoader replies; see the note on downloaderReceiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean hasChanged()
    {
        // True when a status changed after the start of the last successful save. For example, a
        // change at 1000 ms and a save started at 1200 ms give false; another change at 1500 ms
        // gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename; when that name is still "" saveFile does
     * nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            saveFile(currentFilename);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running, so a
     * repeat request during a save is dropped rather than queued. Because currentSaveFile holds a
     * single name, starting "b" while "a" is saving means replies for "a" no longer match and are
     * ignored.
     */
    private void saveFile(String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) &&
                !fileName.equals(currentSaveFile))
        {
            Intent saveCacheIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // Make sure the saver will be able to fetch the map.
            putCacheMap(fileName, map);
            // TIMESTAMP records the request time; the SAVED reply's TIMESTAMP later becomes
            // lastSaveTime, so changes made while the save runs still count as unsaved.
            saveCacheIntent.putExtra("com.talveno.fntyusuf.extra.FILENAME", fileName);
            saveCacheIntent.putExtra("com.talveno.fntyusuf.extra.TIMESTAMP", System.currentTimeMillis());
            currentSaveFile = fileName; // save first to avoid recursive processing
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    // Merges the in-memory cache with the given key into the current cache, then deletes its
    // file and forgets it. Returns false if the key is empty, is the current file, or is not
    // in memory.
    private boolean mergeCache(String key)
    {
        // Example: current file "main", key "old". The map registered as "old" is given the "main"
        // map to merge, becomes current and is registered as "main". Then the file "old" is
        // deleted, "notfound_old" is set, and the "old" entry leaves the registry.
        if ((key == null) || (key.length() <= 0) || key.equals(currentFilename))
        {
            return false;
        }

        AudioCacheMap map = getCacheMap(key);

        if (map == null)
        {
            return false;
        }

        if (map != null)
        {
            // The loaded map's listeners are reset to this instance before it becomes current, so
            // its later changes are broadcast and marked as changed.
            map.deleteListener = mapListener;
            map.statusListener = statusCallback;

            if ((map != cacheMap) && (cacheMap != null))
            {
                map.merge(cacheMap);
            }

            // The current file name is kept; from here on it refers to the merged map.
            cacheMap = map;

            // Since the cacheMap may have acquired new data, put it back.
            putCacheMap(currentFilename, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory. Deletion
        // runs in a FileDeleteTask, and its result is ignored.
        File mapFile = getFileStreamPath(key);

        if (mapFile.exists())
        {
            (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public final void onComplete(boolean result)
                {
                }
            })).execute(mapFile.getAbsolutePath());
        }

        // Mark the merged file as gone.
        markNotFound(AudioCacheService.this, key);

        // Remove from the shared maps.
        if ((key != null) && (key.length() > 0) && (cacheMaps != null))
        {
            // Only the key's own entry is removed; the merged map stays registered under
            // currentFilename.
            cacheMaps.remove(key);
        }

        return true;
    }


    // Records each status change as a pending change and broadcasts it.
    private StatusListener statusCallback = new StatusListener()
    {
        // Every setStatus on a map that has this callback attached, including the calls in the
        // download receivers, ends here. The callback is attached in onCreate, setCurrentFile and
        // mergeCache.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // This should be recorded as a pending change since some item has changed.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);

            if (statusListener != null)
            {
                // Called after the broadcast, so a bound client hears about the change through
                // both channels.
                statusListener.onStatusChanged(key, status);
            }
        }
    };


    // A bound client sets the listener that is told of each status change.
    public final void setStatusListener(StatusListener listener)
    {
        // Replaces any earlier listener; passing null detaches the client.
        statusListener = listener;
    }

    // Returns the data pertaining to the item with the given key.
    public final CacheItem getItem(String key)
    {
        // After onDestroy clears cacheMap, this and the other query methods below return neutral
        // values instead of consulting a map.
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * True when the map has an entry for the key, whatever its status, e.g. a URL that is only
     * QUEUED.
     */
    public final boolean isFileCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }

        return false;
    }

    /**
     * Asks the map's cached flag, which the DOWNLOADED reply sets and a successful
     * deleteCachedFile clears.
     */
    public final boolean isInCache(String url)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(url);
        }

        return false;
    }

    /**
     * Returns "" when no map is current; otherwise whatever path the map holds for the key.
     */
    public final String getCachePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPath(key);
        }

        return "";
    }

    /**
     * Always saves the current map, even under a name other than currentFilename. For example,
     * SAVE_CACHE with "backup" writes the current map as "backup" and registers it under that
     * name.
     */
    final void saveFile(String fileName)
    {
        this.saveFile(fileName, cacheMap);
    }


    /**
     * Forwards the percent unchanged; the map decides what to do with it.
     */
    public final void setProgress(String key, int percent)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, percent);
        }
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Ignores an empty name and a name already loading. A load of the name being saved is parked
     * until the saver replies. Starting "b" while "a" is loading replaces currentLoadFile, so
     * later replies for "a" are ignored.
     */
    final void loadFile(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentLoadFile))
        {
            // A load of the file that is being saved waits, and the saver's reply starts it.
            if (fileName.equals(currentSaveFile))
            {
                pendingLoadFile = fileName;
                return;
            }

            // The loader is started with startService, while the saver uses
            // startForegroundService.
            Intent loadCacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            loadCacheIntent.putExtra("com.talveno.fntyusuf.extra.FILENAME", fileName);
            currentLoadFile = fileName; // save first to avoid recursive processing
            startService(loadCacheIntent);

            // Clears the parked request once this call has started the load it stood for.
            if (fileName.equals(pendingLoadFile))
            {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * This and the other broadcast helpers send an action with the default category through the
     * local manager, so only receivers in this process that are registered for the action see it.
     */
    private void broadcastDownloading(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.FROM_URI", fromUrl);
        intent.putExtra("com.talveno.fntyusuf.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load or a merge, with the cache file name.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save recorded in currentSaveFile.
     */
    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers; the FILENAME extra tells clients which cache file
     * was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent by the updater receiver, so clients hear DOWNLOADED for downloads into other cache
     * files as well.
     */
    final void broadcastDownloaded(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.FROM_URI", fromUrl);
        intent.putExtra("com.talveno.fntyusuf.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletions started by deleteCachedFile and for those the map reports through
     * mapListener.
     */
    final void broadcastDeleted(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.FROM_URI", fromUrl);
        intent.putExtra("com.talveno.fntyusuf.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Items are keys (URL)
    public final void setCacheFlag(String key, boolean cached)
    {
        // Forwards the flag to the current map; nothing happens after onDestroy has cleared the
        // map.
        if (cacheMap != null)
        {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * The status goes out as its enum name, e.g. DOWNLOADED, so receivers can rebuild it with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.STATUS", status.name());
        intent.putExtra("com.talveno.fntyusuf.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but it carries a message and the affected key.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.talveno.fntyusuf.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, which receivers can use to tell it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntyusuf.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry. The registry is static, so
     * registered maps outlive a destroyed service instance within the process.
     */
    public static void putCacheMap(String key, AudioCacheMap map)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(key, map);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key and when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        if ((key != null) && (key.length() > 0) && (cacheMaps != null))
        {
            return cacheMaps.get(key);
        }

        return null;
    }

    // Queues a download of the given URL into the current cache.
    public final boolean download(
            String fromUrl, boolean immediate, boolean autoplay,
            PendingIntent autoplayIntent)
    {
        // A URL that is already pending returns true without counting or entering the foreground
        // again. The method returns true when a download starts or the file is already present,
        // and false when no map is current, the URL is empty or there is no network.
        if (isPending(fromUrl))
        {
            return true;
        }

        Notification notify = getNotificationBuilder().setContentText("").build();

        // The service enters the foreground before any check. This satisfies the startForeground()
        // requirement of services launched with startForegroundService(). A return that starts no
        // download lowers the counter again.
        activeDownloads++;
        // Uses the notification id that PROGRESS replies later update.
        startForeground(R.id.audio_download_notification, notify);

        if ((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0))
        {
            // immediate skips the existing-file check; onStartCommand fills it from the OVERWRITE
            // extra.
            if (!immediate)
            {
                if (cacheMap.isCached(fromUrl))
                {
                    String toPath = cacheMap.getPath(fromUrl);
                    File file = new File(toPath);

                    // Already downloaded: report it instead of downloading again.
                    if (file.exists())
                    {
                        // Setting READY passes through statusCallback, so even a download served
                        // from the cache marks the map as changed.
                        cacheMap.setStatus(fromUrl, CacheItem.Status.READY);

                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.talveno.fntyusuf.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.talveno.fntyusuf.extra.FROM_URI", fromUrl);
                        cachedIntent.putExtra("com.talveno.fntyusuf.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(cachedIntent);
                        // Undoes the increment above, because no reply will come for a download
                        // that never started.
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            stopForeground(true);
                        }

                        return true;
                    }
                }
            }

            // Without a network the request falls through to the undo at the end and returns
            // false, leaving the item's status as it was.
            if (NetworkChecker.isAvailable())
            {
                // The map gets QUEUED status and a file name under its directory before the
                // request leaves, so getPath below yields the destination sent as TO_PATH.
                cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();

                String subPath = cacheMap.createFileName(fromUrl);

                cacheMap.setFileName(fromUrl, subPath);

                Intent fileDownloadIntent = new Intent(this, FileDownloader.class);

                fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.FROM_URI", fromUrl);
                fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.TO_PATH", cacheMap.getPath(fromUrl));
                fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.ACCEPT_HEADER", "audio/*");
                fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.AUTOPLAY", autoplay);
                // Carrying the cache file name lets replies be matched to this cache, and lets
                // startUpdater record them in it if another cache has become current by then.
                fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }

                // Always false here, whatever immediate was.
                fileDownloadIntent.putExtra("com.talveno.fntyusuf.extra.OVERWRITE", false);

                // Listing text/html asks FileDownloader to reject HTML responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                // Reject HTML responses.
                unacceptableMimeTypes.add("text/html");
                fileDownloadIntent.putStringArrayListExtra(
                        "com.talveno.fntyusuf.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(fileDownloadIntent);
                // Marked pending after the service starts; the downloader's DOWNLOADING reply adds
                // the same URL again without duplicating it.
                addPending(fromUrl);

                return true;
            }
        }

        // Reached when no map is current, the URL is empty, or there is no network.
        activeDownloads--;

        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }

        return false;
    }

    /**
     * A plain download: an existing file is reused, and there is no autoplay.
     */
    public final boolean downloadDefault(String fromUrl)
    {
        return this.download(fromUrl, false, false, null);
    }

    /**
     * False for a null key and when nothing is pending.
     */
    final boolean isPending(String key)
    {
        return (pendingFiles != null) && (key != null) && pendingFiles.contains(key);
    }

    /**
     * Reads the flag written by markNotFound, under "notfound_" plus the name; an empty name gives
     * false, and nothing in this class clears the flag.
     */
    static boolean wasNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0)
        {
            SharedPreferences appPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            return (appPrefs != null) && appPrefs.getBoolean("notfound_" + fileName, false);
        }

        return false;
    }

    /**
     * Writes through apply, which saves asynchronously; a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName)
    {
        // mark as not found
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences appPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (appPrefs != null)
            {
                SharedPreferences.Editor editor = appPrefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requires a current map, a non-empty key, an available network and the map's cached flag,
     * otherwise it returns false. If the file exists it is deleted asynchronously and the flags
     * are reset in the callback; if it is missing, they are reset at once. The return is true
     * either way, also when the path is empty.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) &&
                NetworkChecker.isAvailable() && cacheMap.isCached(key))
        {
            final String path = cacheMap.getPath(key);

            if ((path != null) && (path.length() > 0))
            {
                File file = new File(path);

                if (file.exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public final void onComplete(boolean result)
                        {
                            // Runs when the FileDeleteTask finishes; a success leaves the item
                            // READY and uncached, as a missing file does below.
                            if (result)
                            {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);

                    return true;
                }

                // The file is already gone, so only the map is brought in line, with no DELETED
                // broadcast.
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and the
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate; used for the channel and for progress updates.
     */
    private NotificationManager notificationManager;


    /**
     * Bound clients get this instance through ServiceBinder and call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Posts to the "audio_cache" channel created in onCreate; the same builder is reused for every
     * download notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Prepares the local broadcast manager, NetworkChecker and notification manager, makes sure a
     * map is current with statusCallback attached, and registers the four reply receivers. The
     * null checks keep each receiver registered at most once per instance.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels are required from Android 8.0 (API 26); this one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so this only replaces it when it is null
        // or the shared AudioCacheMap.EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talveno.fntyusuf.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.talveno.fntyusuf.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talveno.fntyusuf.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talveno.fntyusuf.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntyusuf.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talveno.fntyusuf.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.talveno.fntyusuf.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntyusuf.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in progress, since it can only learn that a
                // save finished through the receiver just registered.
                currentSaveFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talveno.fntyusuf.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.talveno.fntyusuf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talveno.fntyusuf.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntyusuf.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, a new instance starts with no load in progress.
                currentLoadFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talveno.fntyusuf.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.talveno.fntyusuf.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntyusuf.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters every receiver, saves if changed, then detaches the listeners and drops the
     * current map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a save of the same name that is still
            // recorded as running does not block this final save; its reply is no longer received
            // here.
            currentSaveFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may stay registered in the static cacheMaps after this instance is gone, so
            // its callbacks are cut off.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only start the service, SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no name is given, and DOWNLOAD and DELETE call
     * the matching public methods. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.talveno.fntyusuf.AudioCache.action.START"))
        {
            // Nothing to do.
        }

        else if (action.equals("com.talveno.fntyusuf.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

            // If no filename is given, re-save the cache
            if ((fileName == null) || (fileName.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                {
                    fileName = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED the save happens only when hasChanged() is true; without it the
            // save always starts, and saveFile still ignores an empty name.
            boolean onlyIfChanged = intent.getBooleanExtra("com.talveno.fntyusuf.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanged())
            {
                saveFile(fileName);
            }
        }

        else if (action.equals("com.talveno.fntyusuf.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

            // Reload the currently loaded cache:
            if ((fileName == null) || (fileName.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                {
                    fileName = currentFilename;
                }
            }

            // A null or empty name that could not be filled from currentFilename is ignored by
            // loadFile.
            loadFile(fileName);
        }

        else if (action.equals("com.talveno.fntyusuf.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }

        else if (action.equals("com.talveno.fntyusuf.AudioCache.action.DOWNLOAD"))
        {
            String fromUrl = intent.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");
            // OVERWRITE selects immediate, which skips the check for an already present file.
            boolean isImmediate = intent.getBooleanExtra("com.talveno.fntyusuf.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talveno.fntyusuf.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talveno.fntyusuf.extra.AUTOPLAY_INTENT");

            download(fromUrl, isImmediate, autoplay, autoplayIntent);
        }

        else if (action.equals("com.talveno.fntyusuf.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");

            // The result of deleteCachedFile is not reported back for started commands; clients
            // learn of it through the DELETED or ERROR broadcast.
            deleteCachedFile(url);
        }

        return START_NOT_STICKY;
    }


    /**
     * Only passes to the base class; downloads keep running after the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Only passes to the base class; no cache maps are released here.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returns the text after the last separator. A backslash counts only when the path has no
     * slash, e.g. "/a/b/c.mp3" gives "c.mp3" and "x\\y.ogg" gives "y.ogg". A path without either
     * separator comes back as it is, and null gives "".
     */
    private static String fileNameOf(String path)
    {
        if (path == null)
        {
            return "";
        }

        int idx = path.lastIndexOf('/');

        if (idx < 0)
        {
            idx = path.lastIndexOf('\\');
        }

        if (idx >= 0)
        {
            path = path.substring(idx + 1);
        }

        return path;
    }
}
