/*
 * Tests AudioCacheMap on its own under Robolectric. They check how clashing file names are
 * numbered and that merge() takes missing and cached items while deleting the duplicate file and
 * reporting the deletion to the listener.
 */
package com.talveno.fntyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules that downloads and merges rest on.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void createFileNameIsUniqueAmongOtherItems()
    {
        AudioCacheMap map = new AudioCacheMap(null);

        assertEquals("x.mp3", map.createFileName("http://a/x.mp3"));
        map.setFileName("http://a/x.mp3", "x.mp3");
        // The URL that owns x.mp3 gets x.mp3 again, because an item never clashes with itself.
        assertEquals("x.mp3", map.createFileName("http://a/x.mp3"));
        assertEquals("1_x.mp3", map.createFileName("http://b/x.mp3"));
        map.setFileName("http://b/x.mp3", "1_x.mp3");
        // The query is not part of the last path segment, and 1_x.mp3 is taken, so the number goes
        // on to 2.
        assertEquals("2_x.mp3", map.createFileName("http://c/x.mp3?v=1"));
    }

    @Test
    public void mergeTakesMissingAndCachedItemsAndDeletesOtherCopy() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // The listener records the URL and the success flag of each deleted file.
        AudioCacheMap ours = new AudioCacheMap((fromUrl, toPath, success) ->
                deleted.add(fromUrl + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        File copy = new File(theirs.getDirectory(), "copy.mp3");

        ours.setFileName("both", "mine.mp3");
        ours.setCached("both", true);
        ours.setStatus("queued", CacheItem.Status.QUEUED);
        theirs.setFileName("both", copy.getName());
        theirs.setCached("both", true);
        theirs.setCached("queued", true);
        theirs.setStatus("new", CacheItem.Status.ERROR);
        copy.getParentFile().mkdirs();
        // The file must exist so that the background delete returns true.
        copy.createNewFile();

        ours.merge(theirs);
        // The delete runs on an AsyncTask and reports later, so the test waits for the listener
        // before checking.
        Host.await(() -> !deleted.isEmpty());
        assertEquals("[both true]", deleted.toString());
        assertFalse(copy.exists());
        assertTrue(ours.getPath("both").endsWith("/mine.mp3"));
        // Their cached item replaced our queued item, which was not cached.
        assertTrue(ours.isCached("queued"));
        // A key only the other map had is copied in, status included.
        assertEquals(CacheItem.Status.ERROR, ours.getItem("new").status);
    }
}
