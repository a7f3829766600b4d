/*
 * A single shared instance that stores one server address string in the live_server preferences
 * file; LiveStreamApi reads it to build request URLs.
 */
package com.prinotia.app.medicam.util;

import android.content.Context;
import android.content.SharedPreferences;

import shared.camera.core.config.AppConfig;

/**
 * The live server address the user saved.
 */
public class ServerPrefs
{
    private static final ServerPrefs instance = new ServerPrefs();

    public static ServerPrefs getInstance()
    {
        return instance;
    }

    private SharedPreferences prefs()
    {
        return AppConfig.getInstance().getContext().getSharedPreferences("live_server", Context.MODE_PRIVATE);
    }

    public String getServerAddress()
    {
        // Null until an address has been saved.
        return prefs().getString("address", null);
    }

    public void setServerAddress(String address)
    {
        // apply writes to disk in the background, but the next getServerAddress already sees the
        // new value in memory.
        prefs().edit().putString("address", address).apply();
    }
}
