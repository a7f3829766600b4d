/*
 * Drives the add-camera screen from home with Robolectric: navigation and the location-permission
 * gate, the order of BLE and Wi-Fi rows, BLE rescans across pause and resume, joining a tapped
 * network, and the developer-mode manual entry. Fake Wi-Fi scan results and BLE cameras are set up
 * before the home screen starts. The helpers then read and tap the discovered list by display
 * name. rowsAre builds a condition for waitFor, so list checks are polled until they hold rather
 * than read once.
 */
package com.prinotia.app.medicam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prinotia.app.medicam.AppHost;
import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.DiscoveredCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import shared.camera.core.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AddCameraTest extends AppHost
{
    /**
     * Replaces the shadow Wi-Fi manager's scan results with one result per SSID, in argument
     * order; called with no arguments, the next scan finds no networks.
     */
    private static void wifiNetworks(String... ssids)
    {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids)
        {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /**
     * Collects the display names of DiscoveredCamera items in adapter order; other items such as
     * footers are skipped, and a missing list or adapter gives an empty list instead of failing.
     */
    private List<String> rows()
    {
        ListView list = (ListView)home.findViewById(R.id.discovered_listview);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            Object item = adapter.getItem(i);
            if (item instanceof DiscoveredCamera)
            {
                rows.add(((DiscoveredCamera)item).getDisplayName());
            }
        }
        return rows;
    }

    /**
     * Compares the whole ordered list, so an extra row or a swapped order fails the condition; it
     * is evaluated again each time waitFor polls.
     */
    private Callable<Boolean> rowsAre(final String... expected)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return rows().equals(Arrays.asList(expected));
            }
        };
    }

    /**
     * The position is an index into rows(), so it matches the adapter only while no non-camera
     * item comes before the row; the name must be listed, since indexOf returns -1 otherwise.
     */
    private void tapRow(String name)
    {
        ListView list = (ListView)home.findViewById(R.id.discovered_listview);
        int position = rows().indexOf(name);
        list.performItemClick(null, position, position);
        idle();
    }

    /**
     * Zero means nothing is open inside the launch setting frame, which is how the navigation test
     * checks that the add-camera screen never opened or has closed.
     */
    private int frameChildren()
    {
        return ((ViewGroup)home.findViewById(R.id.launch_setting_frame)).getChildCount();
    }

    /** Paused and resumed within 20 s, the list rescans on the new 20 s chain alone. */
    private void assertOneRescanChain(String name, String address) throws Exception
    {
        homeController.pause();
        advance(5000);
        homeController.resume();
        Thread.sleep(2500);
        bleCamera(name, address);
        // Five seconds paused plus these 15 s make 20 s since the pause, where an earlier chain
        // would fire, but only 15 s into the chain started on resume; a camera added after resume
        // must therefore still be absent.
        advance(15000);
        Thread.sleep(2500);
        idle();
        assertFalse(rows().contains(name));
    }

    @Test
    public void addByWifiListsBleCamerasThenNetworksAndRescans() throws Exception
    {
        grantLocation();
        bleCamera("MediCam 01", "AA:BB:CC:DD:EE:01");
        wifiNetworks("MediCam-Wifi");
        startHome(null);
        click(home, R.id.home_add_wifi_btn);
        assertEquals(home.getString(R.string.title_activity_add_new_cam), home.getActionBar().getTitle().toString());
        // BLE cameras are listed before Wi-Fi networks, and the exact order is asserted.
        waitFor("both cameras", rowsAre("MediCam 01", "MediCam-Wifi"));

        // Refresh empties the list, shows the searching label, and scans again.
        wifiNetworks();
        // The scan results were just cleared, so only the BLE camera may come back after the
        // refresh.
        click(home, R.id.refresh_btn);
        waitFor("the rescanned camera", rowsAre("MediCam 01"));

        // Every 20 s a new BLE round finds cameras that came since; none once paused.
        bleCamera("MediCam 02", "AA:BB:CC:DD:EE:02");
        Thread.sleep(2500);
        advance(20000);
        waitFor("the new camera", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return rows().contains("MediCam 02");
            }
        });
        // This first check runs in the Wi-Fi add mode; the same check after use_ble_btn below
        // covers the BLE-only list.
        assertOneRescanChain("MediCam 03", "AA:BB:CC:DD:EE:03");
        homeController.pause();
        bleCamera("MediCam 04", "AA:BB:CC:DD:EE:04");
        Thread.sleep(2500);
        advance(20000);
        Thread.sleep(2500);
        idle();
        assertFalse(rows().contains("MediCam 04"));

        // The screen is resumed before switching to BLE so the last check starts from an active
        // screen; the helper pauses it again itself.
        homeController.resume();
        click(home, R.id.use_ble_btn);
        assertOneRescanChain("MediCam 05", "AA:BB:CC:DD:EE:05");
    }

    @Test
    public void addByWifiNavigation() throws Exception
    {
        startHome(null);
        click(home, R.id.home_add_wifi_btn);
        // Without the grant, the first tap only requests fine location and opens nothing in the
        // frame.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, frameChildren());

        grantLocation();
        click(home, R.id.home_add_wifi_btn);
        // Half a second after the tap the scanning label is expected to show its searching text.
        advance(500);
        assertEquals("Searching for Camera...", text(home, R.id.add_camera_scanning_label));
        click(home, R.id.use_ble_btn);
        // Choosing BLE removes the choice button and leaves the list on screen.
        assertNull(home.findViewById(R.id.use_ble_btn));
        assertTrue(shown(home, R.id.discovered_listview));
        // Back steps up one level at a time: first to the BLE choice, then out of the frame.
        click(home, R.id.back_btn_layout);
        assertTrue(shown(home, R.id.use_ble_btn));
        click(home, R.id.back_btn_layout);
        assertEquals(0, frameChildren());
    }

    @Test
    public void tappedWifiRowJoinsThatNetwork() throws Exception
    {
        grantLocation();
        wifiNetworks("MediCam-Wifi");
        startHome(null);
        click(home, R.id.home_add_wifi_btn);
        waitFor("the network", rowsAre("MediCam-Wifi"));
        tapRow("MediCam-Wifi");
        assertEquals("MediCam-Wifi", text(home, R.id.new_camera_view_title));
        advance(1000);
        assertEquals("Joining MediCam-Wifi...", text(home, R.id.new_camera_view_desc));
        List<WifiConfiguration> networks = wifi().getConfiguredNetworks();
        // WifiConfiguration stores an ASCII SSID wrapped in double quotes; the last configured
        // network is the one the tap added.
        assertEquals("\"MediCam-Wifi\"", networks.get(networks.size() - 1).SSID);
    }

    @Test
    public void addByBluetoothLeavesSavedCamerasOutAndSelectsManagerRows() throws Exception
    {
        grantLocation();
        // Marks a camera as saved, keyed by its Wi-Fi name with its BLE name as the value; its BLE
        // advertisement must then get no BLE row.
        app().getSharedPreferences("saved_cameras", Context.MODE_PRIVATE).edit().putString("MediCam-Wifi", "MediCam 01").commit();
        bleCamera("MediCam 02", "AA:BB:CC:DD:EE:02");
        BluetoothDevice saved = bleCamera("MediCam 01", "AA:BB:CC:DD:EE:01");
        startHome(null);
        click(home, R.id.home_add_ble_btn);
        assertNull(home.findViewById(R.id.use_ble_btn));
        // The saved camera is no BLE row; the manager's scan lists both devices after the BLE rows.
        waitFor("the scan rows", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                List<String> rows = rows();
                // Position 0 must be the unsaved BLE camera; the saved camera's name may sit at
                // position 1 or 2, since this check accepts either order among the manager's rows.
                return rows.size() == 3 && rows.get(0).equals("MediCam 02") && rows.subList(1, 3).contains("MediCam 01");
            }
        });

        tapRow("MediCam 01");
        assertTrue(shown(home, R.id.new_camera_view_title));
        // The tap shows the setup view at once but opens no GATT link; one link appears only after
        // 3 s.
        assertTrue(shadowOf(saved).getBluetoothGatts().isEmpty());
        advance(3000);
        assertEquals(1, shadowOf(saved).getBluetoothGatts().size());

        // Back on the list, the manager's rows leave out the BLE camera; the tap still picks its row's device.
        click(home, R.id.back_btn_layout);
        // Only two rows now: the BLE row for camera 02 and the manager's row for camera 01.
        waitFor("the filtered rows", rowsAre("MediCam 02", "MediCam 01"));
        tapRow("MediCam 01");
        advance(3000);
        // A second tap opens a second GATT on the same saved device, showing the row still maps to
        // that device.
        assertEquals(2, shadowOf(saved).getBluetoothGatts().size());
    }

    @Test
    public void developerModeEntryOpensTheWizardForTheTypedCamera() throws Exception
    {
        grantLocation();
        // Setting the debuggable flag before start enables the manual entry, which is shown and
        // attached as the list's single footer.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        startHome(null);
        click(home, R.id.home_add_wifi_btn);
        assertTrue(shown(home, R.id.add_camera_manually));
        ListView list = (ListView)home.findViewById(R.id.discovered_listview);
        assertEquals(1, list.getFooterViewsCount());

        ((EditText)home.findViewById(R.id.add_dummy_wifi_ssid)).setText("LabCam");
        ((EditText)home.findViewById(R.id.add_dummy_ip_address)).setText("127.0.0.1");
        click(home, R.id.add_dummy_camera_button);
        idle();
        assertEquals("LabCam", text(home, R.id.new_camera_view_title));
        // The typed address becomes the selected camera's IP, while the title and the joining text
        // use the typed SSID.
        assertEquals("127.0.0.1", AppConfig.getInstance().getSelectedCamera().ipAddress);
        assertEquals("Joining LabCam...", text(home, R.id.new_camera_view_desc));
    }
}
