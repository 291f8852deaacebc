/*
 * Holds an item's state for several threads. Each field is volatile, so a write on one thread is
 * seen by readers on others, though the fields do not change together as one unit.
 */
package com.talveno.fntyusuf;

// One entry of an audio cache: the name of the downloaded file, whether it is cached, its
// download status and its progress.
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * "" means no file yet; getPath() returns "" for it.
     */
    public volatile String fileName = "";
    public volatile boolean cached;
    public volatile Status status = Status.READY;
    public volatile int progress;

    // The item given for a key that is not in the cache.
    public static CacheItem empty()
    {
        // A new object on every call, so a caller may change it without affecting other callers.
        return new CacheItem();
    }
}
