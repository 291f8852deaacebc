/*
 * Runs as a worker that writes one finished download into a named cache file. It uses the map held
 * in memory for that name if there is one, then the file on disk, and a new empty map when neither
 * exists. It always writes the result back.
 */
package com.talveno.fntyusuf;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;

// Records a finished download in a cache file that is not the current one: KEY is marked cached
// under PATH's file name, with status DOWNLOADED, in the cache AUDIO_CACHE_FILENAME.
public class AudioCacheUpdater extends WorkerService
{
    public AudioCacheUpdater()
    {
        super("com.talveno.fntyusuf.AudioCacheUpdater.broadcast.CANCELLED",
                "com.talveno.fntyusuf.AudioCacheUpdater.broadcast.ERROR", true);
    }

    @Override
    String work(Intent request) throws Exception
    {
        String fileName = request.getStringExtra("com.talveno.fntyusuf.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.talveno.fntyusuf.extra.KEY");
        String path = request.getStringExtra("com.talveno.fntyusuf.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        if (map == null)
        {
            try
            {
                map = AudioCacheMap.read(this, fileName);
            }
            catch (FileNotFoundException e)
            {
                map = new AudioCacheMap(null);
            }
        }

        // Only the last path component is kept, and getPath() later joins it to the Music
        // directory, so an item is only found again when PATH lies in that directory.
        map.setFileName(key, (new File(path)).getName());
        map.setCached(key, true);
        // The status changes in memory only; write() stores just the file name and the cached
        // flag.
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.write(this, fileName);

        return "com.talveno.fntyusuf.AudioCacheUpdater.broadcast.SAVED";
    }
}
