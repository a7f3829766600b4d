// Stand-in for Nordic's ExtendedBluetoothDevice (not served here): a BLE scan result's device and
// advertised name.
package no.nordicsemi.android.blinky.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public class ExtendedBluetoothDevice
{
    private final BluetoothDevice device;
    private final String name;

    public ExtendedBluetoothDevice(ScanResult scanResult)
    {
        device = scanResult.getDevice();
        name = device.getName();
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public String getName()
    {
        return name;
    }

    public boolean isRemoteController()
    {
        return name != null && name.contains("Remote");
    }
}
