/*
 * Runs as a worker that fetches one URL and writes the body to a local file. It rejects replies
 * outside the 2xx range and listed MIME types before the file is opened. It then answers
 * DOWNLOADING, streams the body in 8 KB reads with a PROGRESS answer about every 64 KB, and ends
 * with DOWNLOADED. Cancellation uses the destroyed flag, checked after each read; the partial file
 * is then deleted and WorkerService sends the cancelled action.
 */
package com.talveno.fntyusuf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH. Each start is a download of its own, and several may run at once.
public class FileDownloader extends WorkerService
{
    // PROGRESS is broadcast each time this many more bytes have arrived.
    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader()
    {
        // false means this worker posts no foreground notification of its own.
        super("com.talveno.fntyusuf.FileDownloader.broadcast.CANCELLED",
                "com.talveno.fntyusuf.FileDownloader.broadcast.ERROR", false);
    }

    @Override
    String work(Intent request) throws Exception
    {
        String fromUrl = request.getStringExtra("com.talveno.fntyusuf.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.talveno.fntyusuf.extra.TO_PATH"));
        // openConnection() does not connect yet; getResponseCode() makes the connection, inside
        // the try, so disconnect() runs on every path after it.
        HttpURLConnection connection = (HttpURLConnection) (new URL(fromUrl)).openConnection();

        try
        {
            // Request properties must be set before getResponseCode() connects.
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.talveno.fntyusuf.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();

            // Only codes 200 to 299 pass. A 404, for example, throws, and the error answer carries
            // "HTTP 404 for" followed by the URL.
            if ((code < HttpURLConnection.HTTP_OK) || (code >= HttpURLConnection.HTTP_MULT_CHOICE))
            {
                throw new IOException("HTTP " + code + " for " + fromUrl);
            }

            // The content type is compared without its parameters, such as "; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.talveno.fntyusuf.extra.UNACCEPTABLE_MIME_TYPES");

            // A missing content type or a missing list lets the download through. "text/html;
            // charset=utf-8" splits and trims to "text/html", so it matches an entry "text/html".
            if ((contentType != null) && (unacceptable != null) &&
                    unacceptable.contains(contentType.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUrl);
            }

            // Sent only after both checks pass, so a rejected URL never reports DOWNLOADING.
            reply("com.talveno.fntyusuf.FileDownloader.broadcast.DOWNLOADING", request);

            // getContentLength() returns -1 when the length is unknown or above Integer.MAX_VALUE,
            // so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file))
            {
                int count;

                while ((count = in.read(buffer)) > 0)
                {
                    // The flag is checked only after a read returns, so a stalled server holds
                    // this thread until more data or the end of the stream arrives.
                    if (destroyed)
                    {
                        throw new IOException("Cancelled: " + fromUrl);
                    }

                    out.write(buffer, 0, count);
                    bytes += count;

                    // With 200000 bytes, PROGRESS goes out once at least 65536, 131072 and 196608
                    // bytes have arrived. A tail shorter than the step is never reported, so the
                    // last PROGRESS can be below totalBytes.
                    if (bytes - reported >= PROGRESS_STEP)
                    {
                        reported = bytes;

                        // A copy of the request, so the progress extras never reach the final
                        // answer, which copies the request's own extras.
                        Intent progress = new Intent(request);

                        progress.putExtra("com.talveno.fntyusuf.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.talveno.fntyusuf.extra.TOTAL_BYTES", totalBytes);
                        reply("com.talveno.fntyusuf.FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
            }
            catch (IOException e)
            {
                // A partial file is removed.
                file.delete();
                // Rethrown so that WorkerService answers with the error action, or with the
                // cancelled action when the service was destroyed. The HTTP and MIME checks throw
                // before the file exists, so they need no delete.
                throw e;
            }
        }
        finally
        {
            connection.disconnect();
        }

        return "com.talveno.fntyusuf.FileDownloader.broadcast.DOWNLOADED";
    }
}
