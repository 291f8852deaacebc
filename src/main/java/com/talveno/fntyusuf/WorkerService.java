/*
 * Base class for the cache's background jobs. Each start runs work() on a new thread and then
 * broadcasts an answer through LocalBroadcastManager. The answer's action is what work() returned,
 * the error action on an exception, or the cancelled action once onDestroy() has run. A count of
 * running jobs, changed only on the main thread, lets the service stop itself after its last job.
 * Subclasses read destroyed to stop early and call reply() for interim answers.
 */
package com.talveno.fntyusuf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

// A service that does the work of each start on a thread of its own and answers it with a local
// broadcast carrying the request's extras. A start whose work has not ended when the service is
// destroyed is answered with the cancelled action. The service stops itself when no work is left.
abstract class WorkerService extends Service
{
    private final String cancelledAction;
    private final String errorAction;
    private final boolean foreground;
    /**
     * Posts each job's count-down to the main thread, where onStartCommand() also counts up, so
     * running needs no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int running; // changed on the main thread only
    /**
     * Volatile so that worker threads see the write made in onDestroy().
     */
    volatile boolean destroyed;

    WorkerService(String cancelledAction, String errorAction, boolean foreground)
    {
        this.cancelledAction = cancelledAction;
        this.errorAction = errorAction;
        this.foreground = foreground;
    }

    // Does the work of one start off the main thread and returns the action of its answer.
    abstract String work(Intent request) throws Exception;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (foreground)
        {
            // Started with startForegroundService(), so it enters the foreground at once, on the
            // channel that AudioCacheService creates.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }

        // The matching decrement is posted to the main thread, which is running this method now,
        // so it always runs after this increment.
        running++;
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String action;

                try
                {
                    action = work(intent);
                }
                catch (Exception e)
                {
                    action = errorAction;
                    // The message goes into the request itself, so the answer, which copies the
                    // request's extras, carries it.
                    intent.putExtra("com.talveno.fntyusuf.extra.ERROR_MESSAGE", e.toString());
                }

                // An answer is always sent. After destroy, every result, success or error, becomes
                // the cancelled action, which keeps any error message already added.
                reply(destroyed ? cancelledAction : action, intent);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        running--;

                        // stopSelf() without a start id stops the service whatever starts came
                        // later, and it is skipped once the service is destroyed.
                        if ((running == 0) && !destroyed)
                        {
                            stopSelf();
                        }
                    }
                });
            }
        })).start();

        // If the process is killed, the system does not restart the service to redo lost starts.
        return START_NOT_STICKY;
    }

    final void reply(String action, Intent request)
    {
        Intent intent = new Intent(action);

        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these answers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Answers carry all of the request's keys, such as the cache file name and the URL, which
        // is how receivers match an answer to its request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // These workers are only started, never bound.
        return null;
    }
}
