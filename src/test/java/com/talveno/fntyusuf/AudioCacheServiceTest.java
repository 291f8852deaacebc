/*
 * Drives AudioCacheService from end to end. Each test starts it through Host, sends it intents or
 * calls its methods, and then runs the queued work. It checks the answer names given by
 * host.actions(), the cache in memory, and the files. A local HttpServer serves 200000 bytes:
 * normal paths as audio/mpeg, one path as HTML, and one that pauses halfway.
 */
package com.talveno.fntyusuf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each job from AudioCacheService's start, with the started services run by Host and audio served
// on 127.0.0.1. The cache maps are static, so each test has its own cache file names.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * 200000 bytes is enough to cross the 64 KB progress step three times. Half the body, 100000
     * bytes, is sent before slow.mp3 pauses.
     */
    private final byte[] audio = new byte[200000];
    /**
     * Counted down in the slow test and again in tearDown(), so a paused server thread is freed
     * even when a test fails first.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        Arrays.fill(audio, (byte) 7);
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/page.mp3" answers HTML, and "/slow.mp3" stops halfway until the test releases it.
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();

            exchange.getResponseHeaders().add("Content-Type",
                    path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so the client sees a content length of 200000
            // even while the body is paused.
            exchange.sendResponseHeaders(200, audio.length);

            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(audio, 0, audio.length / 2);
                // The flush sends the first half to the client before the handler may block.
                out.flush();

                if (path.equals("/slow.mp3"))
                {
                    release.await();
                }

                out.write(audio, audio.length / 2, audio.length - audio.length / 2);
            }
            catch (InterruptedException e)
            {
                // The interrupt status is restored, and the second half is then never sent.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        service = host.startCacheService();
    }

    @After
    public void tearDown()
    {
        release.countDown();
        host.close();
        server.stop(0);
    }

    private void send(Intent intent)
    {
        // Calls onStartCommand() directly rather than going through startService().
        service.onStartCommand(intent, 0, 2);
    }

    private Intent downloadIntent(String url)
    {
        return new Intent("com.talveno.fntyusuf.AudioCache.action.DOWNLOAD")
                .putExtra("com.talveno.fntyusuf.extra.FROM_URI", url);
    }

    private void select(String fileName)
    {
        // Runs the work this switch queued and then drops its answers, so each test's assertions
        // see only its own broadcasts.
        service.setCurrentFile(fileName, false);
        host.run();
        host.broadcasts.clear();
    }

    @Test
    public void startMakesChannelRegistersReceiversAndBinds()
    {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);

        // The same channel id that WorkerService's foreground notification uses.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // Matches the AUDIO_CACHE_FILENAME of the broadcast below, which then updates an item of
        // this cache.
        service.currentFilename = "start.cache";
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.talveno.fntyusuf.FileDownloader.broadcast.DOWNLOADING")
                        .putExtra("com.talveno.fntyusuf.extra.AUDIO_CACHE_FILENAME", "start.cache")
                        .putExtra("com.talveno.fntyusuf.extra.FROM_URI", base + "a.mp3"));
        host.run();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(base + "a.mp3").status);
        assertEquals(Arrays.asList("DOWNLOADING"), host.actions());
    }

    @Test
    public void savedCacheIsLoadedInNewServiceAndMergedWithMeanwhile() throws Exception
    {
        service.setCurrentFile("keep.cache", false);
        host.run();
        // The file does not exist yet.
        assertEquals(Arrays.asList("ERROR"), host.actions());
        // u1 is marked cached and downloaded, so the first save has something to write.
        service.setCacheFlag("u1", true);
        service.setStatus("u1", CacheItem.Status.DOWNLOADED);
        send(new Intent("com.talveno.fntyusuf.AudioCache.action.SAVE_CACHE")
                .putExtra("com.talveno.fntyusuf.extra.ONLY_IF_CHANGED", true));
        // A change made while the save runs is still unsaved after it.
        Thread.sleep(2);
        // This status change follows the first save, so the second ONLY_IF_CHANGED save writes
        // again, giving the second SAVED below.
        service.setStatus("u1", CacheItem.Status.READY);
        host.run();
        send(new Intent("com.talveno.fntyusuf.AudioCache.action.SAVE_CACHE")
                .putExtra("com.talveno.fntyusuf.extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(Arrays.asList("ERROR", "SAVED", "SAVED"), host.actions());

        // The old service is destroyed and its static map for keep.cache is dropped, so the new
        // service must read the file.
        host.cacheService.destroy();
        AudioCacheService.putCacheMap("keep.cache", null);
        host.broadcasts.clear();
        service = host.startCacheService();
        service.setCurrentFile("keep.cache", false);
        // u2 is set before the load runs, and both u2 and u1 from the file are found afterwards,
        // so the loaded map is merged with the one built in the meantime.
        service.setCacheFlag("u2", true);
        host.run();
        assertEquals(Arrays.asList("LOADED"), host.actions());
        assertTrue(service.isInCache("u1"));
        assertTrue(service.isInCache("u2"));
    }

    @Test
    public void loadOfFileBeingSavedWaitsForSave()
    {
        select("wait.cache");
        service.setStatus("u1", CacheItem.Status.QUEUED);
        send(new Intent("com.talveno.fntyusuf.AudioCache.action.SAVE_CACHE"));
        send(new Intent("com.talveno.fntyusuf.AudioCache.action.LOAD_CACHE"));

        // Only the saver has been started; the load is held back while the same file is being
        // saved.
        Intent saver = shadowOf(host.app).getNextStartedService();

        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).clearStartedServices();
        // The saver is started again by hand after the queue is cleared, and host.run() then also
        // covers the loader, giving SAVED before LOADED.
        host.app.startService(saver);
        host.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), host.actions());
    }

    @Test
    public void mergeAndDeleteFoldsFileIntoCurrentCache() throws Exception
    {
        AudioCacheMap other = new AudioCacheMap(null);

        other.setFileName("u1", "one.mp3");
        other.setCached("u1", true);
        other.write(host.app, "other.cache");
        select("main.cache");
        service.setCacheFlag("u2", true);
        // The loader is started directly, and its LOADED answer carries MERGE_AND_DELETE, which
        // leads the service to merge other.cache into main.cache and delete other.cache.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.talveno.fntyusuf.extra.FILENAME", "other.cache")
                .putExtra("com.talveno.fntyusuf.extra.MERGE_AND_DELETE", true));
        host.run();
        assertEquals(Arrays.asList("LOADED"), host.actions());
        assertTrue(service.isInCache("u1"));
        assertTrue(service.isInCache("u2"));
        assertTrue(service.getCachePath("u1").endsWith("/one.mp3"));
        // The file is deleted in the background, so the test waits for it.
        host.await(() -> !host.app.getFileStreamPath("other.cache").exists());
        // Once deleted, the file counts as not found.
        assertTrue(AudioCacheService.wasNotFound(host.app, "other.cache"));
    }

    @Test
    public void downloadCachesFileSavesCacheAndAutoplays() throws Exception
    {
        String url = base + "a.mp3";
        // The broadcast this intent sends is the autoplay that the test looks for below.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0,
                new Intent("com.talveno.fntyusuf.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        select("dl.cache");
        send(downloadIntent(url).putExtra("com.talveno.fntyusuf.extra.AUTOPLAY", true)
                .putExtra("com.talveno.fntyusuf.extra.AUTOPLAY_INTENT", play));
        host.run();
        // A finished download is answered DOWNLOADED and then SAVED, so the cache file is written
        // at once.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), host.actions());
        // All 200000 bytes arrive intact at the cache path.
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals("com.talveno.fntyusuf.test.PLAY",
                shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The saved file maps the URL to the same path as the map in memory.
        assertEquals(service.getCachePath(url),
                AudioCacheMap.read(host.app, "dl.cache").getPath(url));

        host.broadcasts.clear();
        // A second request for a cached URL still returns true, but it is answered
        // ALREADY_IN_CACHE with no new download, and the service leaves the foreground.
        assertTrue(service.downloadDefault(url));
        host.run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), host.actions());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsAndNoNetwork()
    {
        String url = base + "page.mp3";

        select("html.cache");
        // The request is accepted; the HTML type is refused only inside FileDownloader, and that
        // error then shows in the item's status.
        assertTrue(service.downloadDefault(url));
        host.run();
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertEquals("ERROR", host.actions().get(0));
        // No file is left, because the MIME check throws before the file is opened.
        assertFalse(new File(service.getCachePath(url)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // With no active network, downloadDefault() refuses at once and returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadDefault(base + "b.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppingDownloaderCancelsDownload() throws Exception
    {
        String url = base + "slow.mp3";

        select("slow.cache");
        service.downloadDefault(url);
        // The downloader must run while the test goes on, because the server holds back the second
        // half until release.
        host.startPending();
        // The first half gives the notification's bar one PROGRESS step.
        host.await(() ->
        {
            Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class))
                    .getNotification(R.id.audio_download_notification);

            // 65536 is the first PROGRESS step, and only the first 100000 bytes can arrive, so
            // exactly one step is reached.
            return (notification != null) &&
                    (notification.extras.getInt(Notification.EXTRA_PROGRESS) >= 65536);
        });
        // The bar's maximum is the content length the server declared.
        assertEquals(audio.length, shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification).extras
                .getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).status);
        // Destroying the downloader sets its destroyed flag. Releasing the server then lets the
        // next read return, and that read sees the flag and throws, so the partial file is deleted
        // and the answer is CANCELLED.
        host.destroy(FileDownloader.class.getName());
        release.countDown();
        host.await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        host.await(() -> !new File(service.getCachePath(url)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere()
    {
        String url = base + "a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0,
                new Intent("com.talveno.fntyusuf.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        select("first.cache");
        // The download with autoplay is queued for first.cache, and the current cache switches
        // before the work runs.
        service.download(url, false, true, play);
        service.setCurrentFile("second.cache", false);
        host.run();
        assertTrue(host.actions().contains("DOWNLOADED"));
        assertEquals("com.talveno.fntyusuf.test.PLAY",
                shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The URL is missing from second.cache, the current cache, because the download was
        // recorded for first.cache.
        assertFalse(service.isInCache(url));

        // The map in memory is dropped, so the file itself is loaded.
        AudioCacheService.putCacheMap("first.cache", null);
        service.setCurrentFile("first.cache", false);
        host.run();
        // After first.cache is read from disk, the URL shows as cached and its file exists.
        assertTrue(service.isInCache(url));
        assertTrue(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        File file = new File(map.getDirectory(), "gone.mp3");
        File folder = new File(map.getDirectory(), "folder.mp3");

        map.setFileName("u1", file.getName());
        map.setCached("u1", true);
        map.setFileName("u2", folder.getName());
        map.setCached("u2", true);
        map.write(host.app, "del.cache");
        // folder.mp3 is made a non-empty directory, so deleting u2's file fails.
        new File(folder, "inside").mkdirs();
        Files.write(file.toPath(), audio);
        select("del.cache");

        send(new Intent("com.talveno.fntyusuf.AudioCache.action.DELETE")
                .putExtra("com.talveno.fntyusuf.extra.FROM_URI", "u1"));
        host.await(() -> host.actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isInCache("u1"));
        // After deletion the item is both uncached and back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem("u1").status);

        host.broadcasts.clear();
        // deleteCachedFile() returns true even though the delete later fails; the failure comes
        // back as an ERROR answer with the path in its message.
        assertTrue(service.deleteCachedFile("u2"));
        host.await(() -> host.actions().contains("ERROR"));
        assertEquals("Unable to delete " + folder.getPath(), host.broadcasts.get(0)
                .getStringExtra("com.talveno.fntyusuf.extra.ERROR_MESSAGE"));
        // A failed delete leaves the item cached.
        assertTrue(service.isInCache("u2"));
    }

    @Test
    public void statusChangeIsBroadcastAndToldToListener()
    {
        List<String> told = new ArrayList<>();

        service.setStatusListener((key, status) -> told.add(key + " " + status));
        service.setStatus("u1", CacheItem.Status.QUEUED);
        // The repeated status is no change, so the listener and the broadcast each see it once.
        service.setStatus("u1", CacheItem.Status.QUEUED);
        host.run();
        assertEquals(Arrays.asList("u1 QUEUED"), told);
        assertEquals(1, host.broadcasts.size());
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra("com.talveno.fntyusuf.extra.STATUS"));
        // The broadcast carries the status name under STATUS and the URL under FILE.
        assertEquals("u1", host.broadcasts.get(0).getStringExtra("com.talveno.fntyusuf.extra.FILE"));
    }
}
