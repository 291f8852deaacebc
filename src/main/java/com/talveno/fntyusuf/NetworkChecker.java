/*
 * Reports whether the active network is connected, using a context stored once. It answers false
 * before that context is set, and also when there is no connectivity service or no active network.
 */
package com.talveno.fntyusuf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether a network is connected. AudioCacheService hands it the application context in
// onCreate().
public final class NetworkChecker
{
    /**
     * Static, so the context is kept for the life of the process.
     */
    private static Context context;

    static void setContext(Context appContext)
    {
        context = appContext;
    }

    public static boolean isAvailable()
    {
        if (context == null)
        {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;

        return (info != null) && info.isConnected();
    }
}
