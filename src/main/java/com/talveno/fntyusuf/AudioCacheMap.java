/*
 * Keeps the per-URL download state of one cache and stores it as a tab-separated text file. Every
 * setter goes through addItem(), so setting a field for an unknown key creates its entry, while
 * the getters never create one. setStatus() alone notifies the StatusListener. merge() folds
 * another map into this one and deletes that map's duplicate file through FileDeleteTask, then
 * reports the result to the DeleteListener.
 */
package com.talveno.fntyusuf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The items of one audio cache, keyed by URL. Other threads may read it while the service changes
// it.
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String fromUrl, String toPath, boolean success);
    }

    /**
     * A single instance shared by every user, with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set from within the package and null until then; setStatus() checks for null before calling
     * it.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why the public getters test the key for null,
     * whereas the setters pass it straight to addItem().
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key)
    {
        return (key != null) && items.containsKey(key);
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;

        // A missing key yields a new default item on every call, so changing that item's fields
        // never reaches the map.
        return (item != null) ? item : CacheItem.empty();
    }

    // Returns the item with the given key, added first when it is absent.
    private CacheItem addItem(String key)
    {
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    public boolean isCached(String key)
    {
        // False for an unknown key, because the empty item's cached field starts false.
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached)
    {
        addItem(key).cached = cached;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = addItem(key);

        // Setting the same status again does nothing and notifies no one; the service test relies
        // on two QUEUED calls giving a single notice.
        if (item.status != status)
        {
            item.status = status;

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int percent)
    {
        // The value is stored as given; no range is checked.
        addItem(key).progress = percent;
    }

    public void setFileName(String key, String fileName)
    {
        addItem(key).fileName = fileName;
    }

    // The full path of the item's file, or "" when it has no file name yet.
    public String getPath(String key)
    {
        String fileName = getItem(key).fileName;

        // The empty item's fileName is "", so an unknown key also gives "" and never the bare
        // directory.
        return (fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
    }

    // Downloads go to the public Music folder.
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    // The URL's last path segment, with a number put before it until no other item uses it. For
    // example, "http://a/x.mp3" gives "x.mp3", or "1_x.mp3" when another URL has "x.mp3".
    public String createFileName(String url)
    {
        String segment = Uri.parse(url).getLastPathSegment();
        String base = ((segment != null) && (segment.length() > 0)) ? segment : "audio";
        String fileName = base;

        // The counter always builds on the base name: with x.mp3 and 1_x.mp3 both taken by other
        // URLs, a third URL tries x.mp3, then 1_x.mp3, then gets 2_x.mp3.
        for (int i = 1; isTaken(fileName, url); i++)
        {
            fileName = i + "_" + base;
        }

        return fileName;
    }

    private boolean isTaken(String fileName, String url)
    {
        // The item of the same URL is skipped, so asking again for a URL that already owns a name
        // returns that same name.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(url) && fileName.equals(entry.getValue().fileName))
            {
                return true;
            }
        }

        return false;
    }

    // Takes the other map's items that this one lacks. For a key in both, a cached item wins over
    // one that is not. Where both are cached under different paths, this map's item stays and the
    // other's file is deleted.
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);

            // A cached item of ours is never replaced, and when neither item is cached ours is
            // kept unchanged.
            if ((ours == null) || (theirs.cached && !ours.cached))
            {
                // Their item object is put in as it is, so later field changes made through either
                // map show in both.
                items.put(key, theirs);
            }
            else if (theirs.cached && ours.cached && !getPath(key).equals(other.getPath(key)))
            {
                // The other map's file is the one deleted, and our item keeps its own file.
                final String path = other.getPath(key);

                (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public final void onComplete(boolean result)
                    {
                        if (deleteListener != null)
                        {
                            // The key, which is the URL, is passed as the listener's fromUrl.
                            deleteListener.onFileDeleted(key, path, result);
                        }
                    }
                })).execute(path);
            }
        }
    }

    // Reads a cache file from the app's files: a line an item, with the URL, the file name and
    // the cached flag, separated by tabs. A missing file throws FileNotFoundException.
    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);

        // openFileInput() reads from the app's private files directory, not from the Music folder
        // where the audio files are kept.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(fileName), "UTF-8")))
        {
            String line;

            while ((line = reader.readLine()) != null)
            {
                // The -1 limit keeps a trailing empty field, so "u\tx.mp3\t" still counts as three
                // fields and reads as not cached.
                String[] fields = line.split("\t", -1);

                // A tab inside a URL or file name shifts the fields and fails here, and one bad
                // line fails the whole read, so no partial map is returned.
                if (fields.length != 3)
                {
                    throw new IOException("Bad line in " + fileName + ": " + line);
                }

                map.setFileName(fields[0], fields[1]);
                // parseBoolean() gives true only for "true", in any letter case, and anything else
                // reads as not cached.
                map.setCached(fields[0], Boolean.parseBoolean(fields[2]));
            }
        }

        return map;
    }

    // Writes the map as the cache file that read() reads.
    void write(Context context, String fileName) throws IOException
    {
        // MODE_PRIVATE replaces the file's earlier contents, so the file always holds exactly the
        // items written in this call.
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"))
        {
            // ConcurrentHashMap iteration is weakly consistent, so an item changed by another
            // thread during the write may or may not be included.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                // Only the file name and the cached flag are written, so a reloaded item starts as
                // READY with progress 0.
                writer.write(entry.getKey() + "\t" + entry.getValue().fileName + "\t" +
                        entry.getValue().cached + "\n");
            }
        }
    }
}
