/*
 * AudioCacheMap.setStatus() calls this only when the status really changes.
 */
package com.talveno.fntyusuf;

// Told of each change of an item's download status.
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
