/*
 * Building one registers it on the application context for scan-result broadcasts and then asks
 * WifiManager to scan. The first broadcast unregisters it and reports every network that has a
 * name. Each is built with the Wi-Fi constructor and a null IP, so its SSID becomes its id,
 * wifiKey and ssid.
 */
package com.prinotia.app.medicam.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.prinotia.app.medicam.model.DiscoveredCamera;

/**
 * Starts one Wi-Fi scan and reports each named network as a Wi-Fi camera, then unregisters.
 */
public class WifiScanReceiver extends BroadcastReceiver
{
    public interface WifiScanListener
    {
        void onCameraFound(DiscoveredCamera wifiCamera);
    }

    private final WifiScanListener listener;
    private final WifiManager wifiManager;

    public WifiScanReceiver(Context context, WifiScanListener listener)
    {
        this.listener = listener;
        this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registered before startScan, so a result broadcast that arrives quickly is not missed.
        context.getApplicationContext().registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Unregistering first makes the receiver one-shot; later scan broadcasts report nothing
        // more.
        context.getApplicationContext().unregisterReceiver(this);
        for (ScanResult result : wifiManager.getScanResults())
        {
            // Networks with a hidden or empty SSID are skipped; every other network is reported,
            // with no check that it is a camera.
            if (result.SSID != null && !result.SSID.isEmpty())
            {
                listener.onCameraFound(new DiscoveredCamera(result.SSID, null));
            }
        }
    }
}
