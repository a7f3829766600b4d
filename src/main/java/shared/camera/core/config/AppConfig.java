/*
 * One process-wide instance holding the application context, the camera selection, the scan lists
 * and a pending link Uri. register must run first. It sets the context that getContext,
 * isDeveloperMode and the Wi-Fi checks read, and it makes the activity the target of the
 * main-looper handler. The handler forwards each message to that callback and reports it unhandled
 * while none is set.
 */
package shared.camera.core.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prinotia.app.medicam.model.DiscoveredCamera;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.blinky.profile.ExtendedBluetoothDevice;
import shared.camera.core.network.WifiUtil;
import shared.camera.core.session.CameraSession;

/**
 * The app's shared settings and selection. The handler delivers to the registered activity that
 * is a Handler.Callback.
 */
public class AppConfig
{
    private static final AppConfig instance = new AppConfig();

    private Context context;
    private Handler.Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Reads callback when the message is dispatched, so a message posted before register
            // reaches whichever activity has registered by then.
            return callback != null && callback.handleMessage(msg);
        }
    });
    private DiscoveredCamera selectedCamera;
    private ExtendedBluetoothDevice selectedDevice;
    private final List<ExtendedBluetoothDevice> bleDevices = new ArrayList<ExtendedBluetoothDevice>();
    private final List<DiscoveredCamera> scanResults = new ArrayList<DiscoveredCamera>();
    private Uri pendingUri;

    public static AppConfig getInstance()
    {
        return instance;
    }

    public void register(Activity activity)
    {
        // Keeps only the application context, which lives as long as the process and not as long
        // as the activity.
        context = activity.getApplicationContext();
        if (activity instanceof Handler.Callback)
        {
            // An activity that is not a Handler.Callback leaves the earlier callback in place; a
            // later one that is replaces it.
            callback = (Handler.Callback)activity;
        }
    }

    public Context getContext()
    {
        return context;
    }

    public Handler getHandler()
    {
        return handler;
    }

    public boolean isDeveloperMode()
    {
        // True for debuggable builds, read from the FLAG_DEBUGGABLE bit of the app's flags. The
        // context must be set first.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getDefaultSsid()
    {
        return WifiUtil.getCurrentSsid(context);
    }

    /**
     * True when the phone is on the selected camera's own network.
     */
    public boolean isDirectConnectMode()
    {
        // Example: a selected camera with ssid A while the phone is on network A gives true. A
        // camera with a null ssid, such as a BLE find, always gives false.
        return selectedCamera != null && selectedCamera.ssid != null
                && selectedCamera.ssid.equals(WifiUtil.getCurrentSsid(context));
    }

    public DiscoveredCamera getSelectedCamera()
    {
        return selectedCamera;
    }

    public void setSelectedCamera(DiscoveredCamera camera)
    {
        selectedCamera = camera;
    }

    public void setSelectedDevice(ExtendedBluetoothDevice device)
    {
        selectedDevice = device;
    }

    public void addBleDevice(ExtendedBluetoothDevice device)
    {
        bleDevices.add(device);
    }

    public void clearBleDevices()
    {
        bleDevices.clear();
    }

    public void clearScanResults()
    {
        scanResults.clear();
    }

    /**
     * Clears the scan results and BLE devices; the selected camera stays.
     */
    public void reset()
    {
        // The selected camera is not cleared here.
        clearScanResults();
        clearBleDevices();
    }

    public Uri getPendingUri()
    {
        return pendingUri;
    }

    public void setPendingUri(Uri uri)
    {
        pendingUri = uri;
    }

    public void clearPendingUri()
    {
        pendingUri = null;
    }

    public void configureSession(CameraSession session)
    {
        // Every session passed in gets port 80 and timeout 3000, overwriting whatever it held.
        session.setPort(80);
        session.setTimeout(3000);
    }
}
