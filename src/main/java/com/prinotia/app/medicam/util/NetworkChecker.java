/*
 * Checks once, synchronously, whether the system reports an active connected network, then calls
 * exactly one of the two callbacks on the caller's thread.
 */
package com.prinotia.app.medicam.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker
{
    public interface NetworkCheckCallback
    {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    public static void check(Activity activity, NetworkCheckCallback callback)
    {
        ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the else branch
        // counts that as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected())
        {
            callback.onNetworkAvailable();
        }
        else
        {
            callback.onNetworkUnavailable();
        }
    }
}
