/*
 * Runs as a worker that writes out a map AudioCacheService already holds in memory. It never reads
 * the file, so a cache that is not held in memory gets the error action with no ERROR_MESSAGE
 * extra.
 */
package com.talveno.fntyusuf;

import android.content.Intent;

// Writes the cache map that AudioCacheService stored under FILENAME to that cache file.
public class AudioCacheSaver extends WorkerService
{
    public AudioCacheSaver()
    {
        // true means WorkerService calls startForeground() with the audio_cache notification on
        // each start.
        super("com.talveno.fntyusuf.AudioCacheSaver.broadcast.CANCELLED",
                "com.talveno.fntyusuf.AudioCacheSaver.broadcast.ERROR", true);
    }

    @Override
    String work(Intent request) throws Exception
    {
        String fileName = request.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        if (map == null)
        {
            return "com.talveno.fntyusuf.AudioCacheSaver.broadcast.ERROR";
        }

        map.write(this, fileName);

        return "com.talveno.fntyusuf.AudioCacheSaver.broadcast.SAVED";
    }
}
