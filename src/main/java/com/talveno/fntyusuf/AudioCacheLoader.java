/*
 * Runs as a worker started off the main thread. It loads one saved cache file into the store of
 * maps that AudioCacheService keeps. It answers LOADED or FILE_NOT_FOUND, or the error action when
 * reading fails, for example on a line without three fields.
 */
package com.talveno.fntyusuf;

import android.content.Intent;

import java.io.FileNotFoundException;

// Reads the cache file FILENAME into a new map and stores it with AudioCacheService.putCacheMap().
// The answer carries the request's MERGE_AND_DELETE flag.
public class AudioCacheLoader extends WorkerService
{
    public AudioCacheLoader()
    {
        // false means no foreground notification is posted for a load.
        super("com.talveno.fntyusuf.AudioCacheLoader.broadcast.CANCELLED",
                "com.talveno.fntyusuf.AudioCacheLoader.broadcast.ERROR", false);
    }

    @Override
    String work(Intent request) throws Exception
    {
        String fileName = request.getStringExtra("com.talveno.fntyusuf.extra.FILENAME");

        try
        {
            // putCacheMap() runs only after the whole file has been read, so a bad line throws
            // before any map is stored.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        }
        catch (FileNotFoundException e)
        {
            return "com.talveno.fntyusuf.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }

        return "com.talveno.fntyusuf.AudioCacheLoader.broadcast.LOADED";
    }
}
