/*
 * Receives the full current list of BLE devices each time it changes, not only the change.
 */
package common.base.app.scan.callback;

import java.util.List;

import no.nordicsemi.android.blinky.profile.ExtendedBluetoothDevice;

public interface DeviceListCallback
{
    void onDeviceListChanged(List<ExtendedBluetoothDevice> allDevices);
}
