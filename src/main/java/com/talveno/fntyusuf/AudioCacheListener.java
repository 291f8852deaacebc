/*
 * Declares what a bound client can do with the audio cache: look up an item, its cached state or
 * its file path, change an item's progress, status or cached flag, start a download, and delete a
 * cached file.
 */
package com.talveno.fntyusuf;

import android.app.PendingIntent;

// The calls that a bound client makes on the audio cache.
public interface AudioCacheListener
{
    CacheItem getItem(String key);

    boolean isFileCached(String key);

    boolean isInCache(String url);

    String getCachePath(String key);

    void setProgress(String key, int percent);

    void setStatus(String key, CacheItem.Status status);

    void setCacheFlag(String key, boolean cached);

    boolean download(String fromUrl, boolean immediate, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean downloadDefault(String fromUrl);

    boolean deleteCachedFile(String key);
}
