/*
 * Builds a single shared manager, reached through getInstance, that drives camera setup. A scan
 * keeps one entry per device address and hands a copy of the list to the device callback.
 * Connecting opens a GATT link; after service discovery it reads the status characteristic every
 * three seconds, and notified changes are parsed the same way. Text commands are written back to
 * that same characteristic. Saved cameras are stored in the saved_cameras preferences as id to
 * name. Each screen change replaces the launch_setting_frame fragment and pushes it on the back
 * stack.
 */
package shared.camera.core.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.icatch.sbcapp.Beans.CameraBean;
import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.home.AddNewCamFragment;
import com.prinotia.app.medicam.home.NewCameraViewFragment;
import com.prinotia.app.medicam.home.SetupPreviewFragment;
import com.prinotia.app.medicam.model.DiscoveredCamera;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import common.base.app.scan.callback.CameraListCallback;
import common.base.app.scan.callback.DeviceListCallback;
import no.nordicsemi.android.blinky.profile.ExtendedBluetoothDevice;
import shared.camera.core.config.AppConfig;
import shared.camera.core.logging.AppLog;
import shared.camera.core.ui.callback.CameraConnectionListener;
import shared.camera.core.ui.callback.PreviewListener;

/**
 * Scans for BLE cameras, links to one over GATT (one characteristic: text commands are written,
 * the camera's JSON status {ssid, ip, passcode, connected, wifi} is read or notified), joins its
 * Wi-Fi, keeps the saved cameras and opens the setup screens. Callbacks run on the handler's
 * (main) thread.
 */
public class CameraConnectionManager
{
    /**
     * The only service onServicesDiscovered searches for STATUS_UUID.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    public static final UUID STATUS_UUID = UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "CameraConnectionManager";
    /**
     * Milliseconds between status reads while a link is up.
     */
    private static final int STATUS_INTERVAL = 3000;
    /**
     * Milliseconds before a failed connect is tried again.
     */
    private static final int RETRY_DELAY = 1000;
    /**
     * Retry cap per connect; the count is reset by connectDevice, selectCamera and by a successful
     * connection.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Overwritten by each constructor call, so getInstance returns the latest manager, or null
     * before one is built.
     */
    private static CameraConnectionManager instance;

    private final Context context;
    private final Handler handler;
    private final FragmentManager fragmentManager;
    /**
     * Maps camera id to the name to show; this class only ever writes string values here.
     */
    private final SharedPreferences savedCameras;

    private CameraConnectionListener connectionListener;
    private PreviewListener previewListener;
    private CameraListCallback cameraListCallback;
    private DeviceListCallback deviceListCallback;

    /**
     * Kept in discovery order with no two entries sharing an address; the scan callback adds to it
     * on the handler thread.
     */
    private final List<ExtendedBluetoothDevice> devices = new ArrayList<ExtendedBluetoothDevice>();
    private boolean scanning = false;
    /**
     * Remembers whether pause stopped a running scan, so resume restarts only that one.
     */
    private boolean scanPaused = false;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic statusCharacteristic;
    /**
     * target and transport are kept by connectGatt so a delayed retry reconnects the same device
     * over the same transport.
     */
    private BluetoothDevice target;
    private int transport;
    /**
     * 0, or the GATT status of the last failed connection change; cleared by a successful connect
     * and by reset.
     */
    private int state = 0;
    private int retries = 0;
    /**
     * Set by requestPasscode and cleared by the first status reply that carries a passcode.
     */
    private boolean passcodeRequested = false;
    /**
     * Kept so stopPreview can end the playback startPreview began.
     */
    private VideoView previewView;

    public CameraConnectionManager(Activity activity, Context context, Handler handler, FragmentManager fragmentManager)
    {
        // Every listener call is posted to handler, so its looper decides the thread listeners run
        // on.
        this.context = context;
        this.handler = handler;
        this.fragmentManager = fragmentManager;
        this.savedCameras = context.getSharedPreferences("saved_cameras", Context.MODE_PRIVATE);
        instance = this;
    }

    public static CameraConnectionManager getInstance()
    {
        return instance;
    }

    public void setConnectionListener(CameraConnectionListener listener)
    {
        connectionListener = listener;
    }

    public void setPreviewListener(PreviewListener listener)
    {
        previewListener = listener;
    }

    public void setCameraListCallback(CameraListCallback callback)
    {
        cameraListCallback = callback;
    }

    public void setDeviceListCallback(DeviceListCallback callback)
    {
        deviceListCallback = callback;
    }

    /**
     * Results arrive on a Bluetooth thread; the duplicate check and the add are posted so both run
     * on the handler thread.
     */
    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            final ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Matching by MAC address means repeated advertisements add a device once, and
                    // the first ScanResult for it is the one kept.
                    for (ExtendedBluetoothDevice known : devices)
                    {
                        if (known.getDevice().getAddress().equals(device.getDevice().getAddress()))
                        {
                            return;
                        }
                    }
                    devices.add(device);
                    if (deviceListCallback != null)
                    {
                        // A copy is passed, so the receiver can hold it while the live list keeps
                        // growing.
                        deviceListCallback.onDeviceListChanged(new ArrayList<ExtendedBluetoothDevice>(devices));
                    }
                }
            });
        }
    };

    private BluetoothLeScanner getScanner()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null when there is no adapter or Bluetooth is off; scanning then does nothing.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * Starts the scan, or starts it again when it runs.
     */
    public void startScan()
    {
        // Stopping first keeps scanCallback registered once, since starting again with the same
        // callback while running fails.
        stop();
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
        {
            // Set only when a scanner exists, so after a failed start stop and pause see no
            // running scan.
            scanning = true;
            scanner.startScan(scanCallback);
        }
    }

    public void restartScan()
    {
        startScan();
    }

    public void stop()
    {
        BluetoothLeScanner scanner = getScanner();
        // No stopScan call when no scan was started or Bluetooth has gone; scanning is cleared
        // either way.
        if (scanning && scanner != null)
        {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    public List<ExtendedBluetoothDevice> getDevices()
    {
        // Returns the live list, not a copy.
        return devices;
    }

    public void clearDevices()
    {
        devices.clear();
    }

    /**
     * Clears the scanned devices and the link's failure state.
     */
    public void reset()
    {
        devices.clear();
        // getState reads 0 again after this.
        state = 0;
        retries = 0;
    }

    /**
     * Stops the status check and the scan; resume starts a paused scan again.
     */
    public void pause()
    {
        stopStatusCheck();
        // Read before stop clears scanning; otherwise resume could never tell that a scan had been
        // running.
        scanPaused = scanning;
        stop();
    }

    public void resume()
    {
        if (scanPaused)
        {
            scanPaused = false;
            startScan();
        }
    }

    public void release()
    {
        // pause also removes the pending status read; with gatt and the characteristic null,
        // statusCheck and write do nothing until the next connect.
        pause();
        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }
        statusCharacteristic = null;
    }

    public void connectBleCamera(BluetoothDevice device)
    {
        connectDevice(device, BluetoothDevice.TRANSPORT_LE);
    }

    public void connectDevice(BluetoothDevice target, int mode)
    {
        // The camera view screen opens first, then a fresh connect starts with the full retry
        // budget.
        openFragment(new NewCameraViewFragment());
        retries = 0;
        connectGatt(target, mode);
    }

    public void selectCamera(int index)
    {
        // An index at or past the end of devices is ignored.
        if (index < devices.size())
        {
            retries = 0;
            connectGatt(devices.get(index).getDevice(), BluetoothDevice.TRANSPORT_LE);
        }
    }

    private void connectGatt(BluetoothDevice device, int mode)
    {
        // An earlier link is closed before being replaced, so one gatt is live at a time.
        if (gatt != null)
        {
            gatt.close();
        }
        target = device;
        transport = mode;
        progress(0);
        // autoConnect false makes this a direct connect attempt; results arrive in gattCallback.
        gatt = device.connectGatt(context, false, gattCallback, mode);
    }

    /**
     * Step 0 is posted when connecting starts, 1 once connected, 2 after service discovery.
     */
    private void progress(final int step)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (connectionListener != null)
                {
                    connectionListener.onConnectingProgress(step);
                }
            }
        });
    }

    /**
     * Runs on a Bluetooth thread, so every listener call below is posted to the handler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            AppLog.d(TAG, "connection state " + newState + ", status " + status);
            // Any non-success status counts as a failure, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                state = status;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (connectionListener != null)
                        {
                            connectionListener.onConnectFailed();
                        }
                    }
                });
                // Only these two statuses are retried, each after RETRY_DELAY; with MAX_RETRIES 3
                // retries goes 0 to 3, giving four attempts in all, and onConnectFailed is posted
                // for every failure, retried or not.
                if ((status == 133 || status == 257) && retries < MAX_RETRIES)
                {
                    retries++;
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Uses the target and transport last stored by connectGatt.
                            connectGatt(target, transport);
                        }
                    }, RETRY_DELAY);
                }
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // A success clears the failure state and the retry count, so a later drop starts
                // with a full budget.
                state = 0;
                retries = 0;
                progress(1);
                // The result comes back in onServicesDiscovered.
                g.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Only polling stops; gatt and the characteristic stay set until release or the
                // next connect.
                stopStatusCheck();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            // Step 2 is reported whatever status says and whether or not the service is found.
            progress(2);
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // Without the service or characteristic nothing is polled and write does nothing.
            statusCharacteristic = service == null ? null : service.getCharacteristic(STATUS_UUID);
            if (statusCharacteristic != null)
            {
                g.setCharacteristicNotification(statusCharacteristic, true);
                // Removing first keeps a single polling chain if services are discovered again.
                handler.removeCallbacks(statusCheck);
                handler.post(statusCheck);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            // Polled reads and notified changes go through the same parser.
            onStatus(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
        {
            onStatus(characteristic.getValue());
        }
    };

    /**
     * Reads and reschedules itself every STATUS_INTERVAL; the chain ends by itself once gatt or
     * the characteristic is null, and stopStatusCheck removes a pending run.
     */
    private final Runnable statusCheck = new Runnable()
    {
        @Override
        public void run()
        {
            if (gatt != null && statusCharacteristic != null)
            {
                gatt.readCharacteristic(statusCharacteristic);
                handler.postDelayed(this, STATUS_INTERVAL);
            }
        }
    };

    public void stopStatusCheck()
    {
        handler.removeCallbacks(statusCheck);
    }

    private static String text(JSONObject json, String name)
    {
        // A missing key or JSON null gives null rather than the text "null", so absent fields stay
        // null.
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * A status reply goes to updateCameraState; after requestPasscode, a reply with a passcode
     * goes to setCameraInfo. Anything that is not JSON is not a status and is left.
     */
    private void onStatus(byte[] value)
    {
        final DiscoveredCamera status = new DiscoveredCamera();
        try
        {
            // Example: {"ssid":"Cam1","connected":true} gives ssid Cam1, null ip and passcode,
            // connected true and wifiConnected false, since optBoolean defaults to false.
            JSONObject json = new JSONObject(new String(value, StandardCharsets.UTF_8));
            status.ssid = text(json, "ssid");
            status.ipAddress = text(json, "ip");
            status.passcode = text(json, "passcode");
            status.connected = json.optBoolean("connected");
            status.wifiConnected = json.optBoolean("wifi");
        }
        catch (Exception e)
        {
            // Bytes that do not form a JSON object are dropped without any callback.
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (connectionListener == null)
                {
                    return;
                }
                // A reply without a passcode leaves the request pending and is reported as a
                // normal state.
                if (passcodeRequested && status.passcode != null)
                {
                    passcodeRequested = false;
                    connectionListener.setCameraInfo(status.ssid, status.passcode);
                }
                else
                {
                    connectionListener.updateCameraState(status);
                }
            }
        });
    }

    private void write(String command)
    {
        // With no link or characteristic the command is dropped; the write result is not awaited
        // here.
        if (gatt != null && statusCharacteristic != null)
        {
            statusCharacteristic.setValue(command.getBytes(StandardCharsets.UTF_8));
            gatt.writeCharacteristic(statusCharacteristic);
        }
    }

    /**
     * The last GATT status of a failed connect.
     */
    public int getState()
    {
        return state;
    }

    /**
     * Asks the camera to stay on its network and opens the preview.
     */
    public void requestConnect()
    {
        write("connect");
        // The preview opens right away, without waiting for the camera's reply.
        openFragment(new SetupPreviewFragment());
    }

    public void disconnect()
    {
        write("disconnect");
    }

    public void connectDirect()
    {
        write("direct");
    }

    public void requestPasscode()
    {
        // Set before the write, so the reply cannot be parsed before the flag is on.
        passcodeRequested = true;
        write("passcode");
    }

    /**
     * Reports the selected Wi-Fi camera's own state, after the screens posted before it are shown.
     */
    public void openSelectedCamera()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The selected camera is read when the post runs, not when it was queued.
                if (connectionListener != null && getSelectedCamera() != null)
                {
                    connectionListener.updateCameraState(getSelectedCamera());
                }
            }
        });
    }

    /**
     * Joins the camera's network; an open network when there is no passcode.
     */
    public void connectWithPasscode(String ssid, String passcode, boolean save)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // SSID and key are wrapped in double quotes, e.g. Cam1 and key abcd1234 become "Cam1" and
        // "abcd1234".
        config.SSID = "\"" + ssid + "\"";
        // Only null means an open network; an empty string still sets a pre-shared key.
        if (passcode == null)
        {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        else
        {
            config.preSharedKey = "\"" + passcode + "\"";
        }
        // addNetwork returns the new network's id, or -1 when it is refused.
        int networkId = wifiManager.addNetwork(config);
        wifiManager.disconnect();
        // disableOthers true, after dropping the current network, makes the phone switch to the
        // camera's network.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        if (save)
        {
            wifiManager.saveConfiguration();
        }
    }

    public void connect(String ssid, String ip)
    {
        DiscoveredCamera camera = getSelectedCamera();
        if (camera != null)
        {
            // Changed in place on the shared selection, so the next startPreview reads the new ip.
            camera.ssid = ssid;
            camera.ipAddress = ip;
        }
        openFragment(new SetupPreviewFragment());
    }

    public void useBle()
    {
        ArrayList<CameraBean> cameras = new ArrayList<CameraBean>();
        // Saved values come back in no fixed order; each becomes a CameraBean with only deviceName
        // set.
        for (Object name : savedCameras.getAll().values())
        {
            CameraBean bean = new CameraBean();
            // The cast holds because this class writes only strings to these preferences.
            bean.deviceName = (String)name;
            cameras.add(bean);
        }
        AddNewCamFragment fragment = new AddNewCamFragment();
        fragment.setCameraList(cameras);
        if (cameraListCallback != null)
        {
            cameraListCallback.setCameraList(cameras);
        }
        openFragment(fragment);
    }

    /**
     * Saves the camera under its display name and opens the preview.
     */
    public void saveCamera(String id)
    {
        DiscoveredCamera camera = getSelectedCamera();
        // Falls back to the id, e.g. id A1 with no selected camera stores A1 under A1.
        String name = camera != null && camera.getDisplayName() != null ? camera.getDisplayName() : id;
        savedCameras.edit().putString(id, name).apply();
        openFragment(new SetupPreviewFragment());
    }

    /**
     * Names the selected camera, then goes back to the home screen.
     */
    public void saveCameraName(String name)
    {
        DiscoveredCamera camera = getSelectedCamera();
        if (camera != null)
        {
            camera.name = name;
            // Same key as saveCamera, so this replaces the name stored there.
            savedCameras.edit().putString(camera.id, name).apply();
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the screen that was
        // shown before the first openFragment.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void openFragment(Fragment fragment)
    {
        // Each screen replaces the one in launch_setting_frame and is pushed under its class name,
        // so back returns to the previous one; commit runs later on the main thread.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.launch_setting_frame, fragment);
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    public void startPreview(VideoView videoView)
    {
        DiscoveredCamera camera = getSelectedCamera();
        // With no camera or ip, failure step 0 with error -1 is reported and no stream is opened.
        if (camera == null || camera.ipAddress == null)
        {
            previewListener.onStreamFailed(0, -1);
            return;
        }
        previewView = videoView;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                previewListener.onStreamStarted();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Step 1 marks a player failure with the MediaPlayer what code; returning true
                // stops VideoView from showing its own error dialog.
                previewListener.onStreamFailed(1, what);
                return true;
            }
        });
        // The stream is RTSP at path /live on the camera's ip, default port.
        videoView.setVideoPath("rtsp://" + camera.ipAddress + "/live");
        videoView.start();
    }

    public void stopPreview()
    {
        if (previewView != null)
        {
            previewView.stopPlayback();
            previewView = null;
        }
    }

    public void showToast(String message, boolean longDuration)
    {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * A camera saved before gets its saved name.
     */
    public void setSelectedCamera(DiscoveredCamera camera)
    {
        // Only fills a missing name from a known id; a name already set is kept.
        if (camera != null && camera.name == null && camera.id != null)
        {
            camera.name = savedCameras.getString(camera.id, null);
        }
        // The selection lives in AppConfig, so getSelectedCamera here always reads that shared
        // value.
        AppConfig.getInstance().setSelectedCamera(camera);
    }

    public DiscoveredCamera getSelectedCamera()
    {
        return AppConfig.getInstance().getSelectedCamera();
    }
}
