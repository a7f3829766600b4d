/*
 * Runs one discovery pass on its own thread. It starts a BLE scan if an adapter is present and
 * enabled, runs a blocking SSDP search that lasts about ROUND_MILLIS, then stops the scan, so the
 * BLE scan lasts as long as the search. Both paths share one set of reported keys, BLE addresses
 * and reply IPs, so each device is reported at most once per thread instance. BLE finds go to
 * onCameraFound and SSDP replies go to onCameraDiscovered. Both are posted through mainHandler,
 * and the listener's default methods do nothing.
 */
package com.prinotia.app.medicam.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.prinotia.app.medicam.model.DiscoveredCamera;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import shared.camera.core.logging.AppLog;

/**
 * One round of discovery: a BLE scan for named devices and an SSDP M-SEARCH for local servers.
 * Results are reported on the main thread. The search goes to the SSDP multicast address unless
 * the system property medicam.ssdp.address names another host.
 */
public class BleScanThread extends Thread
{
    private static final String TAG = "BleScanThread";
    private static final int SSDP_PORT = 1900;
    private static final int ROUND_MILLIS = 2000;
    /**
     * Sent as the ST header. SSDP responders answer only searches whose target they offer.
     */
    private static final String SEARCH_TARGET = "urn:medicam:service:livestream:1";

    public interface BleScanListener
    {
        default void onCameraFound(DiscoveredCamera camera)
        {
        }

        default void onCameraDiscovered(DiscoveredCamera camera)
        {
        }
    }

    private final BleScanListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * add returns false for a key already present, which is how a repeat result from the same BLE
     * address or IP is dropped.
     */
    private final Set<String> reported = new HashSet<String>();

    public BleScanThread(BleScanListener listener)
    {
        this.listener = listener;
    }

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Unnamed devices return before their address is recorded, so a device that reports a
            // name in a later result can still be reported.
            if (name == null || !reported.add(device.getAddress()))
            {
                return;
            }
            final DiscoveredCamera camera = new DiscoveredCamera();
            camera.bleDevice = device;
            camera.connectTarget = device;
            // bleDevice and connectTarget are the same device, and connectMode asks for the LE
            // transport; isBle reads true because bleDevice is set.
            camera.connectMode = BluetoothDevice.TRANSPORT_LE;
            camera.name = name;
            camera.address = device.getAddress();
            camera.id = camera.address;
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onCameraFound(camera);
                }
            });
        }
    };

    @Override
    public void run()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or disabled adapter skips BLE entirely, but the SSDP search below still runs.
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null)
        {
            scanner.startScan(scanCallback);
        }
        search();
        if (scanner != null)
        {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Sends one M-SEARCH and reports each host that answers within the round.
     */
    private void search()
    {
        String host = System.getProperty("medicam.ssdp.address", "239.255.255.250");
        // MX: 1 asks responders to answer within one second, well inside the two-second round.
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + host + ":" + SSDP_PORT + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + SEARCH_TARGET + "\r\n\r\n";
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket();
            // The socket timeout equals the round, so a receive that hears nothing throws
            // SocketTimeoutException, which ends the search.
            socket.setSoTimeout(ROUND_MILLIS);
            byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), SSDP_PORT));
            long end = System.currentTimeMillis() + ROUND_MILLIS;
            // One buffer is reused for every reply; only the sender's address is read, never the
            // payload.
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end)
            {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                String ip = reply.getAddress().getHostAddress();
                // Keys on the IP, so several replies from one host give a single camera.
                if (reported.add(ip))
                {
                    final DiscoveredCamera camera = new DiscoveredCamera();
                    // Only address is set; name, ssid and id stay null for SSDP finds.
                    camera.address = ip;
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onCameraDiscovered(camera);
                        }
                    });
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            // The round is over.
        }
        catch (Exception e)
        {
            // Any other failure, such as a host that does not resolve or a failed send, is logged.
            // The round ends with the finds already posted.
            AppLog.d(TAG, "M-SEARCH failed: " + e);
        }
        finally
        {
            if (socket != null)
            {
                socket.close();
            }
        }
    }
}
