package com.prinotia.app.medicam.model;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.blinky.profile.ExtendedBluetoothDevice;

/**
 * A camera found by a scan or reported by a camera's status reply.
 */
public class DiscoveredCamera
{
    public String id;
    public String name;
    public String ssid;
    public String ipAddress;
    public String passcode;
    public String wifiKey;
    public String address;
    public String lastSeen;
    public BluetoothDevice bleDevice;
    public BluetoothDevice connectTarget;
    public int connectMode;
    /** From a status reply: the camera is in client mode, and it is on a Wi-Fi network. */
    public boolean connected;
    public boolean wifiConnected;

    public DiscoveredCamera()
    {
    }

    /**
     * A Wi-Fi camera.
     */
    public DiscoveredCamera(String ssid, String ip)
    {
        this.id = ssid;
        this.wifiKey = ssid;
        this.ssid = ssid;
        this.ipAddress = ip;
    }

    /**
     * A row of the connection manager's scan.
     */
    public DiscoveredCamera(ExtendedBluetoothDevice device)
    {
        this.name = device.getName();
        this.address = device.getDevice().getAddress();
        this.id = address;
    }

    public String getDisplayName()
    {
        return name != null ? name : ssid;
    }

    public boolean isBle()
    {
        return bleDevice != null;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isWifiConnected()
    {
        return wifiConnected;
    }
}
