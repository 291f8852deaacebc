/*
 * Stands in for the Android runtime in Robolectric tests. The constructor subscribes to the
 * AudioCache broadcast actions through LocalBroadcastManager, and startCacheService brings up the
 * cache service directly. run repeatedly drains the queue of started services through
 * startPending, which reuses one live controller per class name and rebuilds it once that service
 * has stopped itself. Everything advances on the main looper through await. close comes last,
 * after startCacheService, because it destroys cacheService unconditionally.
 */
package com.talveno.fntyusuf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The Android host's part for the tests and the example. Robolectric records the services that
// the code starts and does not run them: this starts each one, as Android would, and destroys it
// once it has stopped itself. It also records the AudioCache broadcasts.
final class Host extends BroadcastReceiver
{
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by component class name, so at most one instance of each service class is alive at a
     * time.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Stays null until startCacheService assigns it.
     */
    ServiceController<AudioCacheService> cacheService;

    Host()
    {
        IntentFilter filter = new IntentFilter();

        for (String name : new String[] {"LOADED", "SAVED", "CANCELLED", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ERROR", "STATUS_CHANGE", "ALREADY_IN_CACHE"})
        {
            filter.addAction("com.talveno.fntyusuf.AudioCache.broadcast." + name);
        }

        // An intent matches only if every category it carries is in the filter, so adding DEFAULT
        // lets intents that carry that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        broadcasts.add(intent);
    }

    // The last word of each recorded broadcast but STATUS_CHANGE, in order.
    List<String> actions()
    {
        List<String> actions = new ArrayList<>();

        for (Intent intent : broadcasts)
        {
            // Keeps only the text after the final dot:
            // "com.talveno.fntyusuf.AudioCache.broadcast.SAVED" gives "SAVED". An action with no
            // dot is kept whole, since -1 + 1 is 0.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);

            if (!action.equals("STATUS_CHANGE"))
            {
                actions.add(action);
            }
        }

        return actions;
    }

    // Creates AudioCacheService, sends it START and binds to it.
    AudioCacheService startCacheService()
    {
        Intent start = new Intent("com.talveno.fntyusuf.AudioCache.action.START");

        // Flags 0 and startId 1 mimic the first delivery of a start request.
        cacheService = Robolectric.buildService(AudioCacheService.class, start).create()
                .startCommand(0, 1);

        // Binding hands back the same instance the controller created, so calls made through the
        // returned service reach the started one.
        return ((ServiceBinder<AudioCacheService>) cacheService.get().onBind(start)).getService();
    }

    // Starts the services that the code has started since the last call.
    void startPending() throws ClassNotFoundException
    {
        Intent intent;

        // getNextStartedService takes the intent off the queue, so each start is delivered once
        // and the loop ends when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);

            // A service that called stopSelf counts as gone: its old controller is destroyed and a
            // fresh instance is created, as Android would do on the next start.
            if ((controller == null) || shadowOf(controller.get()).isStoppedBySelf())
            {
                destroy(name);
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }

            // Every start, whether new or repeated, is delivered with startId 1.
            controller.get().onStartCommand(intent, 0, 1);
        }
    }

    void destroy(String name)
    {
        // Removes rather than gets, so startPending can never reuse a destroyed controller.
        ServiceController<? extends Service> controller = running.remove(name);

        if (controller != null)
        {
            controller.destroy();
        }
    }

    // Destroys the services and stops recording. LocalBroadcastManager outlives a test, so
    // receivers left registered would answer the next test's broadcasts.
    void close()
    {
        // Iterates over a copy of the keys because destroy removes entries from running.
        for (String name : new ArrayList<>(running.keySet()))
        {
            destroy(name);
        }

        cacheService.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }

    // Runs the started services until none is left.
    void run()
    {
        await(() ->
        {
            try
            {
                startPending();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }

            // Services that stopped themselves are destroyed and dropped here. Those still running
            // keep the loop going.
            running.values().removeIf(controller ->
            {
                boolean stopped = shadowOf(controller.get()).isStoppedBySelf();

                if (stopped)
                {
                    controller.destroy();
                }

                return stopped;
            });

            // Done only when the queue is drained and nothing is running. A service that never
            // stops makes await throw after ten seconds.
            return running.isEmpty();
        });
    }

    // Runs the main looper until the condition holds, for ten seconds at most.
    static void await(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;

        while (true)
        {
            // idle runs every task posted to the main looper, so results posted back from
            // background threads arrive before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();

            if (condition.getAsBoolean())
            {
                return;
            }

            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out");
            }

            try
            {
                // The short pause gives background threads time to progress between polls.
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
