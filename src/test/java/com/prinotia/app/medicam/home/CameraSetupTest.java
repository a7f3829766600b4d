/*
 * Walks a camera through the connection wizard into the setup preview, checking the text and
 * buttons shown for each status the camera reports. connectCamera starts home, taps the first BLE
 * row and answers the first GATT link with a status JSON. Tests then change that characteristic's
 * value and move the clock to observe the periodic re-reads. written() and the shadow GATT list
 * show what the app sent and how many links it opened, and setPhoneSsid steers the wizard's checks
 * of the phone's network.
 */
package com.prinotia.app.medicam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.prinotia.app.medicam.AppHost;
import com.prinotia.app.medicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import shared.camera.core.config.AppConfig;
import shared.camera.core.connection.CameraConnectionManager;

/**
 * The connection wizard and the setup preview, with Robolectric's Bluetooth shadows playing the
 * camera: one GATT characteristic holding its JSON status.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSetupTest extends AppHost
{
    /**
     * The camera's BLE address, also the key under which the preview saves the camera's chosen
     * name.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Set by connectCamera; gatt() indexes the links the app opens on it.
     */
    private BluetoothDevice device;
    /**
     * Set by connectCamera; tests change its value to change what later reads return.
     */
    private BluetoothGattCharacteristic status;

    /**
     * Builds a status reply with a fixed IP and passcode; the SSID is pasted into the JSON as is,
     * so it must hold no quote characters.
     */
    private static String json(boolean connected, boolean wifi, String ssid)
    {
        return "{\"ssid\":\"" + ssid + "\",\"ip\":\"127.0.0.1\",\"passcode\":\"secret12\",\"connected\":" + connected + ",\"wifi\":" + wifi + "}";
    }

    /**
     * Index 0 is the first link; each reconnect appends one more, which the retry test counts.
     */
    private BluetoothGatt gatt(int index)
    {
        return shadowOf(device).getBluetoothGatts().get(index);
    }

    private String desc()
    {
        return text(home, R.id.new_camera_view_desc);
    }

    /**
     * Counts every adapter item, so the wait ends as soon as at least count items are listed.
     */
    private void waitForRow(final int count) throws Exception
    {
        waitFor("the camera rows", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                ListView list = (ListView)home.findViewById(R.id.discovered_listview);
                return list.getAdapter() != null && list.getAdapter().getCount() >= count;
            }
        });
    }

    /** Taps the camera's BLE row; the camera answers the link with its status. */
    private void connectCamera(String reply) throws Exception
    {
        grantLocation();
        device = bleCamera("MediCam 01", ADDRESS);
        startHome(null);
        click(home, R.id.home_add_wifi_btn);
        waitForRow(1);
        ((ListView)home.findViewById(R.id.discovered_listview)).performItemClick(null, 0, 0);
        idle();
        // Right after the tap, before any link is up, the wizard shows its connecting text.
        assertEquals("Connecting.", desc());
        BluetoothGattService service = new BluetoothGattService(CameraConnectionManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        status = new BluetoothGattCharacteristic(CameraConnectionManager.STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(status);
        // The service is registered on the first GATT before the connection is reported, so
        // discovery can find the status characteristic.
        shadowOf(gatt(0)).addDiscoverableService(service);
        // The reply is set before notifyConnection, so the first status the app reads is this one.
        status.setValue(reply);
        shadowOf(gatt(0)).notifyConnection(ADDRESS);
        idle();
    }

    private String written()
    {
        // Decodes the last write on the first link with the platform charset; the commands checked
        // here are plain ASCII words.
        return new String(shadowOf(gatt(0)).getLatestWrittenBytes());
    }

    @Test
    public void joinedCameraPreviewsAndIsNamed() throws Exception
    {
        // With the phone already on the camera's network, the wizard reports success at once.
        setPhoneSsid("CamNet");
        connectCamera(json(true, true, "CamNet"));
        assertEquals("Connected!", desc());
        assertEquals("Preview Video", text(home, R.id.new_camera_view_button2));
        click(home, R.id.new_camera_view_button2);

        // Direct-connect mode: the name field and the SSID / IP line show at once.
        assertTrue(shown(home, R.id.setup_preview_save_name_layout));
        assertEquals("CamNet / 127.0.0.1", text(home, R.id.setup_preview_camera_ssid_ip));
        ShadowVideoView video = shadowOf((VideoView)home.findViewById(R.id.setup_preview_video_view));
        // The stream path is built from the IP in the status.
        assertEquals("rtsp://127.0.0.1/live", video.getVideoPath());
        advance(300);
        assertEquals("Loading..", text(home, R.id.setup_preview_loading_label));
        waitFor("the camera's system info", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return "2026-12-16T09:00:00.000Z".equals(AppConfig.getInstance().getSelectedCamera().lastSeen);
            }
        });
        // Calling the prepared listener directly acts as the stream starting.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(home.getString(R.string.setup_preview_stream_started), text(home, R.id.setup_preview_result));

        ((EditText)home.findViewById(R.id.setup_preview_camera_name)).setText("Theatre cam");
        click(home, R.id.setup_preview_save_finish);
        // The name is saved under the BLE address, and finishing returns to home with the list
        // gone.
        assertEquals("Theatre cam", app().getSharedPreferences("saved_cameras", Context.MODE_PRIVATE).getString(ADDRESS, null));
        assertEquals("Theatre cam", AppConfig.getInstance().getSelectedCamera().getDisplayName());
        assertTrue(shown(home, R.id.home_add_wifi_btn));
        assertEquals(null, home.findViewById(R.id.discovered_listview));
    }

    @Test
    public void statusIsReReadUntilTheCameraJoinsItsWifi() throws Exception
    {
        connectCamera(json(true, true, "CamNet"));
        // The phone's SSID is not set to CamNet here, so a camera online on its own network is
        // offered for joining.
        String join = "Camera is available in Direct-Connect mode, you can join the CamNet WiFi network to preview video.";
        assertEquals(join, desc());
        status.setValue(json(false, false, "CamNet"));
        // Every 3 s the status is read again, and the description follows the new value.
        advance(3000);
        assertEquals("MediCam 01 is not connected to WiFi network.", desc());
        assertEquals("Select WiFi Network", text(home, R.id.new_camera_view_button2));
        status.setValue(json(true, true, "CamNet"));
        advance(3000);
        assertEquals("Join Camera's WiFi network", text(home, R.id.new_camera_view_button2));

        click(home, R.id.new_camera_view_button2);
        List<WifiConfiguration> networks = wifi().getConfiguredNetworks();
        assertEquals("\"CamNet\"", networks.get(networks.size() - 1).SSID);
        // The passcode from the status becomes the pre-shared key, quoted like the SSID.
        assertEquals("\"secret12\"", networks.get(networks.size() - 1).preSharedKey);
        status.setValue(json(false, false, "CamNet"));
        advance(3000);
        // Once a join has been requested, a not-connected status shows the join text again instead
        // of the not-connected message.
        assertEquals(join, desc());
    }

    @Test
    public void cameraOnAnotherNetworkIsKeptOrSwitchedToDirectConnect() throws Exception
    {
        connectCamera(json(false, true, "HomeNet"));
        // Connected false with wifi true and a different SSID means the camera sits on another
        // network.
        assertEquals("MediCam 01 is connected to HomeNet with IP address 127.0.0.1, do you want to keep it or select WiFi network again?", desc());
        assertEquals("Switch to Direct-Connect mode", text(home, R.id.new_camera_view_button3));
        click(home, R.id.new_camera_view_button3);
        // Switching writes the plain command disconnect; a second later the wizard is back at the
        // BLE choice.
        assertEquals("disconnect", written());
        advance(1000);
        assertTrue(shown(home, R.id.use_ble_btn));
    }

    @Test
    public void keepingTheNetworkAsksTheCameraToConnectAndPreviews() throws Exception
    {
        connectCamera(json(false, true, "HomeNet"));
        click(home, R.id.new_camera_view_button1);
        // Keeping the network writes connect and opens the preview straight away.
        assertEquals("connect", written());
        assertTrue(shown(home, R.id.setup_preview_video_view));
        // Calling the error listener directly makes the stream fail.
        shadowOf((VideoView)home.findViewById(R.id.setup_preview_video_view)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(home.getString(R.string.setup_preview_stream_failed), text(home, R.id.setup_preview_result));
        // The failure ends the loading dots.
        String dots = text(home, R.id.setup_preview_loading_label);
        advance(600);
        // 600 ms later the label is unchanged, so no loading animation is still running.
        assertEquals(dots, text(home, R.id.setup_preview_loading_label));
    }

    @Test
    public void failedConnectIsRetriedFor133AndOtherwiseGoesBack() throws Exception
    {
        connectCamera("{}");
        // Status 133 leads to a reconnect: a second GATT appears after 1 s.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Please wait! Trying to reconnect...", desc());
        advance(1000);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());

        // Another status, here 8, ends in the failure text with a Go Back button.
        shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Failed to connect, please try again!", desc());
        assertEquals("Go Back", text(home, R.id.new_camera_view_button3));
        click(home, R.id.new_camera_view_button3);
        assertTrue(shown(home, R.id.use_ble_btn));
    }

    @Test
    public void passcodeDialogRefusesEveryCode() throws Exception
    {
        connectCamera(json(true, true, "CamNet"));
        // With the camera online on its own network, this button asks for a passcode.
        click(home, R.id.new_camera_view_button3);
        answerDialog("123456");
        assertEquals("Invalid passcode, please try again!", ShadowToast.getTextOfLatestToast());

        // Calling connectDirect on the manager sends direct over the same link without the dialog.
        CameraConnectionManager.getInstance().connectDirect();
        assertEquals("direct", written());
    }

    @Test
    public void backPausesTheLinkAndGoesBackOnce() throws Exception
    {
        connectCamera(json(true, true, "CamNet"));
        home.findViewById(R.id.back_btn_layout).performClick();
        // Two quick taps before idle must go back only one screen.
        home.findViewById(R.id.back_btn_layout).performClick();
        idle();
        assertTrue(shown(home, R.id.use_ble_btn));
        // The link is paused: the status is no longer read.
        status.setValue(json(false, false, "Paused"));
        // Six seconds cover two 3 s read periods, yet the new value must not have been read.
        advance(6000);
        assertTrue(!new String(shadowOf(gatt(0)).getLatestReadBytes()).contains("Paused"));
    }

    @Test
    public void joinedNetworkIsSavedAndUnjoinedOneFailsAfterTwelveSeconds() throws Exception
    {
        grantLocation();
        ScanResult network = new ScanResult();
        network.SSID = "MediCam-Wifi";
        shadowOf(wifi()).setScanResults(Collections.singletonList(network));
        startHome(null);
        click(home, R.id.home_add_wifi_btn);
        waitForRow(1);
        ((ListView)home.findViewById(R.id.discovered_listview)).performItemClick(null, 0, 0);
        // One second after the tap the join is under way; later ticks check which network the
        // phone is on.
        advance(1000);
        setPhoneSsid("Home");
        advance(3000);
        // On the wrong network the wizard stays on its description view.
        assertTrue(shown(home, R.id.new_camera_view_desc));
        setPhoneSsid("MediCam-Wifi");
        advance(3000);
        // Once the phone is on the camera's network, the SSID is saved as both key and value and
        // the preview opens.
        assertEquals("MediCam-Wifi", app().getSharedPreferences("saved_cameras", Context.MODE_PRIVATE).getString("MediCam-Wifi", null));
        assertTrue(shown(home, R.id.setup_preview_video_view));

        click(home, R.id.back_btn_layout);
        click(home, R.id.new_camera_view_button2);
        setPhoneSsid("Home");
        // Staying off the network for 12 s ends the join attempt with the failure text.
        advance(12000);
        assertEquals("Failed to join Camera's WiFi network, please try again!", desc());
        assertEquals("Go Back", text(home, R.id.new_camera_view_button3));
    }
}
