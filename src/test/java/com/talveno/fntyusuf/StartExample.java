/*
 * Drives AudioCacheService end to end. It sets a cache file, lets any services that started
 * settle, sends DOWNLOAD for the URL and waits again. It then prints every recorded broadcast and
 * the resulting status, path and cache state.
 */
package com.talveno.fntyusuf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the audio cache as Android would and downloads the URL given with -Durl=. Its name keeps
// it out of the test run: mvn -B test -Dtest=StartExample -Durl=http://127.0.0.1:8000/a.mp3
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        Host host = new Host();
        AudioCacheService service = host.startCacheService();
        // Falls back to the local address when -Durl is not given.
        String url = System.getProperty("url", "http://127.0.0.1:8000/a.mp3");

        service.setCurrentFile("example.cache", false);
        // Returns at once if setCurrentFile started nothing.
        host.run();
        // startId 2 follows the 1 used by startCacheService.
        service.onStartCommand(new Intent("com.talveno.fntyusuf.AudioCache.action.DOWNLOAD")
                .putExtra("com.talveno.fntyusuf.extra.FROM_URI", url), 0, 2);
        host.run();

        for (Intent intent : host.broadcasts)
        {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }

        System.out.println("Status: " + service.getItem(url).status);
        System.out.println("Path: " + service.getCachePath(url) + " cached: " + service.isInCache(url));
        host.close();
    }
}
