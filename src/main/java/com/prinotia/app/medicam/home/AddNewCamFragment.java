/*
 * Lists Bluetooth cameras from two sources, a repeating BLE scan and the device list of the shared
 * CameraConnectionManager, and lets the user pick one. BLE hits whose name matches a camera given
 * to setCameraList are skipped, and manager devices whose name is already in the BLE map are left
 * out of the rows. Both sources post message 1 to uiHandler, which merges BLE entries and then
 * manager devices into the list the adapter shows. A tapped BLE camera is connected at once; any
 * other opens NewCameraViewFragment and is selected in the manager three seconds later by its
 * index in the manager's own list.
 */
package com.prinotia.app.medicam.home;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import shared.camera.core.config.AppConfig;
import shared.camera.core.connection.CameraConnectionManager;
import shared.camera.core.logging.AppLog;
import shared.camera.core.navigation.NavigationListener;
import common.base.app.permission.PermissionUtils;
import common.base.app.scan.callback.DeviceListCallback;

import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.DiscoveredCamera;
import com.prinotia.app.medicam.util.BleScanThread;
import com.prinotia.app.medicam.util.DeviceFilter;
import com.icatch.sbcapp.Beans.CameraBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.blinky.profile.ExtendedBluetoothDevice;

public class AddNewCamFragment extends Fragment implements DeviceListCallback {
    
    private ListView deviceListView;
    private DiscoveredDeviceAdapter adapter;

    private TextView scanLabel;
    private NavigationListener navigationListener;
    private CameraConnectionManager cameraManager;
    
    /**
     * Manager devices shown as rows, rebuilt by onDeviceListChanged and when the view is created.
     */
    private List<DiscoveredCamera> discoveredDevices = new ArrayList<DiscoveredCamera>();
    /**
     * BLE scan results keyed by name; a repeated name replaces the earlier entry.
     */
    private HashMap<String, DiscoveredCamera> devicesByName = new HashMap<String, DiscoveredCamera>();
    /**
     * The list instance the adapter holds, refilled in place by mergeDevices.
     */
    private List<DiscoveredCamera> devices = new ArrayList<DiscoveredCamera>();
    
    BleScanThread.BleScanListener bleListener = new BleScanThread.BleScanListener() {
        @Override
        public void onCameraFound(DiscoveredCamera discoveredBLECamera) {
            // Drops results lacking a device or a name, and cameras whose name isKnownWifiCamera
            // finds among the stored beans.
            if (discoveredBLECamera!=null && discoveredBLECamera.bleDevice !=null && discoveredBLECamera.name!=null &&
                    !isKnownWifiCamera(discoveredBLECamera)) {

                devicesByName.put(discoveredBLECamera.name, discoveredBLECamera);
                uiHandler.obtainMessage(1).sendToTarget();
            }
        }
    };

    private DeviceFilter deviceFilter = null;
    private DeviceFilter.Callback filterCallback = new DeviceFilter.Callback() {
    };

    /**
     * True from onResume until onPause or selectDevice; message 4 starts another BLE scan only
     * while it holds.
     */
    private boolean scanning = false;
    private HashMap<String, Integer> indexByName = new HashMap<String, Integer>();
    private Handler handler = AppConfig.getInstance().getHandler();
    private int selectedIndex = -1;
    /**
     * Set through setCameraList; isKnownWifiCamera matches BLE names against the deviceName of
     * each bean.
     */
    private ArrayList<CameraBean> wifiCameras;

    private EditText ssidEdit;
    private EditText ipEdit;
    private Button addButton;


    /**
     * Showing the label blanks it and posts message 9, which sets the searching text 500 ms later;
     * hiding it just sets GONE.
     */
    private void setLabelVisible(boolean visible) {

        if(visible) {
            scanLabel.setText("");
            scanLabel.setVisibility(View.VISIBLE);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(9), 500);
        } else {
            scanLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true at the first bean whose deviceName equals the camera's name, an exact
     * case-sensitive match; a null or empty list gives false. E.g. with beans named CamA and CamB,
     * a BLE camera named CamB is skipped.
     */
    private boolean isKnownWifiCamera(DiscoveredCamera camera) {
        boolean setupComplete = false;
        if (wifiCameras!=null){
            if(wifiCameras.size()>=1) {

                for(CameraBean wifiCamera : wifiCameras){
                    if(camera.name.equals(wifiCamera.deviceName)){
                        setupComplete = true;
                        break;
                    }
                }
            }
        }
        return setupComplete;
    }

    /**
     * Stops and clears the manager, empties the name maps and asks the host activity to close this
     * fragment; cameraManager can still be null when onCreateView calls this before assigning it,
     * hence the check.
     */
    private void resetState() {

        if(cameraManager!= null) {
            cameraManager.stop();
            cameraManager.clearDevices();
        }
        if(indexByName!= null) indexByName.clear();
        if(devicesByName!= null) devicesByName.clear();
        if(navigationListener!= null){
            navigationListener.closeFragment();
        }

    }

    /**
     * Runs on the looper of the thread that constructs the fragment; only messages 1 and 2 reach
     * setAdapter, and every other case returns early.
     */
    private final Handler uiHandler = new Handler ()
    {
        public void handleMessage(Message msg)
        {

            switch(msg.what) {
                case 1:
                    // E.g. 2 BLE entries and 3 manager devices give 5 rows, BLE first.
                    mergeDevices();
                    // only show the label when no cameras were found
                    setLabelVisible(devices.size() < 1);
                    adapter.setDevices(devices);
                    break;
                case 2:
                    break;
                // Posted by startBleScan 20 seconds after each scan; while scanning is true it
                // starts the next one, so the loop ends once onPause or selectDevice clears the
                // flag.
                case 4:
                    if(scanning){
                        startBleScan();
                    }
                    return;
                case 9:
                    scanLabel.setText("Searching for Camera...");
                    return;
                case 5:
                    // The index is the tapped device's place in the manager's list; see the click
                    // handler.
                    if (selectedIndex>-1) {
                        selectDevice(selectedIndex);
                    }
                    // Reset so that a later message 5 without a new tap selects nothing.
                    selectedIndex = -1;
                    return;
                default:
                    return;
            }

            deviceListView.setAdapter(adapter);
        }

    };


    /**
     * Stores the list isKnownWifiCamera checks; it filters only BLE results that arrive
     * afterwards, since entries already in devicesByName are not checked again.
     */
    public void setCameraList(ArrayList<CameraBean> cameraList ){
        wifiCameras = cameraList;
    }

    
    /**
     * Runs one BLE scan thread and schedules message 4 20 seconds later to repeat while scanning
     * is true.
     */
    private void startBleScan(){

        new BleScanThread(bleListener).start();

        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(4), 20000); // schedule the next scan

    }


    /**
     * BLE entries first, then manager devices. Returns the list instance the adapter holds.
     */
    private List<DiscoveredCamera> mergeDevices(){

        //Merge the BLE map and the discovered devices into one list
        devices.clear();
        // HashMap values come in no fixed order, so BLE rows may reorder between merges; manager
        // devices keep their list order after them.
        devices.addAll(devicesByName.values());
        devices.addAll(discoveredDevices);

        return devices;
    }

     /**
      * Stops the rescan loop and has the manager select the device at that index in its own list,
      * the same list the click handler searched.
      */
     private void selectDevice(int index) {
        scanning = false; // prevent further scanning
        cameraManager.selectCamera(index);
    }

    // Rebuilds the discovered list, skipping devices already found by the BLE scan
    @Override
    public void onDeviceListChanged(List<ExtendedBluetoothDevice> allDevices) {
        //let's make sure we are not adding duplicates!
        discoveredDevices.clear();
        // A manager device whose name matches a BLE entry is left out; the rest become rows, and
        // those that are not remote controllers are also added to AppConfig's BLE devices. A null
        // name never matches, because BLE keys are never null, so such a device is always listed.
        for(ExtendedBluetoothDevice device : allDevices){
            DiscoveredCamera camera = devicesByName.get(device.getName());
            if(camera==null) {
                // not found in the cached list, so add it
                discoveredDevices.add(new DiscoveredCamera(device));
                if(!device.isRemoteController())
                    AppConfig.getInstance().addBleDevice(device);
            }
        }
        // Posting instead of calling mergeDevices directly keeps the merge and adapter update on
        // uiHandler's looper, whatever thread the manager calls back on.
        uiHandler.obtainMessage(1).sendToTarget();

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built once around the devices field, so later refills reach it without a new adapter.
        if (adapter==null){
            adapter = new DiscoveredDeviceAdapter(getActivity(), devices);
        }
    }

    @Override
    public void onAttach(Context context) {

        AppLog.d("AddNewCamFragment", "onAttach");

        super.onAttach(context);

        // Each attachment starts with the BLE map and merged list empty and posts message 1 to
        // show the empty state.
        devicesByName.clear();
        indexByName.clear();
        if(cameraManager != null)
        cameraManager.clearDevices();
        devices.clear();
        uiHandler.obtainMessage(1).sendToTarget();

        try {
            // The host must implement NavigationListener, or attaching fails with a
            // ClassCastException naming the activity.
            navigationListener = (NavigationListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.d("AddNewCamFragment", "onCreateView");
        // Local flag; it only decides below whether the manager's scan starts.
        boolean locationGranted = false;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_camera, container, false);

        deviceListView = view.findViewById(R.id.discovered_listview);


        if(AppConfig.getInstance().isDeveloperMode()){
            View footerView =  getLayoutInflater().inflate(R.layout.add_camera_footer, null);
            deviceListView.addFooterView(footerView);
        }

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if(position< devices.size()) { // only clickable if a device is available
                    // While a filter is set, a tap only applies it and selects nothing.
                    if(deviceFilter!=null) {
                        deviceFilter.apply();
                        return;
                    }

                    DiscoveredCamera camera = devices.get(position);

                    cameraManager.setSelectedCamera(camera);

                    if(camera.isBle()){
                        // BLE rows connect directly with the target and mode stored in the camera;
                        // no new fragment is shown.
                        cameraManager.connectDevice(camera.connectTarget, camera.connectMode);
                    }else {

                        // The manager's list also holds the devices left out of the rows, so the
                        // tapped device is looked up there by address.
                        selectedIndex = -1;
                        List<ExtendedBluetoothDevice> managerDevices = cameraManager.getDevices();
                        // The loop does not stop at a match, so with duplicate addresses the last
                        // index wins; no match leaves -1, and message 5 then selects nothing.
                        for (int i = 0; i < managerDevices.size(); i++) {
                            if (managerDevices.get(i).getDevice().getAddress().equals(camera.address)) {
                                selectedIndex = i;
                            }
                        }


                        // Message 5 runs three seconds later, after the replacement below is
                        // committed, and calls selectDevice with the index found.
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(5), 3000);

                        FragmentManager fragmentManager = getFragmentManager();
                        NewCameraViewFragment newCameraViewFragment = new NewCameraViewFragment();
                        // Passes false for saveOnJoin, where the Wi-Fi add screen passes true.
                        newCameraViewFragment.setSaveOnJoin(false);
                        if(fragmentManager != null){
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.launch_setting_frame, newCameraViewFragment);
                            transaction.addToBackStack("NewCameraViewFragment");
                            transaction.commit();
                        }

                    }
                }
            }
        });

        view.findViewById(R.id.back_btn_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetState();
            }
        });


        view.findViewById(R.id.refresh_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the manager and clears every list plus AppConfig's BLE devices and scan
                // results, then shows the empty state before scanning again.
                cameraManager.reset();
                devicesByName.clear();
                indexByName.clear();
                discoveredDevices.clear();
                devices.clear();
                AppConfig.getInstance().clearBleDevices();
                AppConfig.getInstance().clearScanResults();
                uiHandler.obtainMessage(1).sendToTarget();
                // With permission it restarts the manager scan and runs one BLE scan without
                // queuing a new message 4; without it, it only asks for permission.
                if(PermissionUtils.hasPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
                    uiHandler.obtainMessage(1).sendToTarget();
                    cameraManager.startScan();
                    new BleScanThread(bleListener).start();
                }else{
                    PermissionUtils.askLocationPermission(getActivity());
                }
            }
        });

        ssidEdit = view.findViewById(R.id.add_dummy_wifi_ssid);
        if(ssidEdit!=null) {
            ssidEdit.setText(AppConfig.getInstance().getDefaultSsid());
            ipEdit = view.findViewById(R.id.add_dummy_ip_address);
            addButton = view.findViewById(R.id.add_dummy_camera_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String ssid = ssidEdit.getText().toString();
                    String ip = ipEdit.getText().toString();
                    DiscoveredCamera camera = new DiscoveredCamera(ssid, ip);

                    // A typed SSID and IP address become a camera sent as message 6 to the shared
                    // AppConfig handler.
                    Message msg = handler.obtainMessage(6);
                    msg.obj = camera;
                    msg.sendToTarget();
                }
            });
        }

        AppConfig.getInstance().clearScanResults();
        AppConfig.getInstance().setSelectedDevice(null);

        if(AppConfig.getInstance().isDeveloperMode()) {
            View manualView = view.findViewById(R.id.add_camera_manually);
            manualView.setVisibility(View.VISIBLE);
        }

        scanLabel = view.findViewById(R.id.add_camera_scanning_label);

        if(PermissionUtils.hasPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationGranted = true;

        }else {
            // Without permission the screen closes at once through resetState, before the manager
            // below is looked up.
            PermissionUtils.requestLocationPermission(getActivity());
            resetState();
        }

        // A new manager starts a fresh scan when permitted. An existing one first has its current
        // devices copied into discoveredDevices, without the BLE-name check that
        // onDeviceListChanged applies, and then restarts its scan.
        cameraManager = CameraConnectionManager.getInstance();
        if(cameraManager == null) {
            cameraManager = new CameraConnectionManager(getActivity(), getActivity().getApplicationContext(), handler, getFragmentManager());
            cameraManager.setDeviceListCallback(this);
            if(locationGranted)
                cameraManager.startScan();
        } else{
            cameraManager.setDeviceListCallback(this);
            discoveredDevices.clear();
            List<ExtendedBluetoothDevice> allDevices = cameraManager.getDevices();
            for(ExtendedBluetoothDevice device : allDevices){
                discoveredDevices.add(new DiscoveredCamera(device));
            }

            if(locationGranted)
                cameraManager.restartScan();

        }

        return view;
    }


    @Override
    public void onDestroy() {

        AppLog.d("AddNewCamFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        AppLog.d("AddNewCamFragment", "onDetach");
        super.onDetach();
        // Release the listener
        navigationListener = null;
    }

    @Override
    public void onPause() {
        AppLog.d("AddNewCamFragment", "onPause");
        super.onPause();
        // Clearing the flag and removing any queued message 4 ends the rescan loop until onResume
        // starts it again.
        scanning = false;
        uiHandler.removeMessages(4);

    }

    @Override
    public void onResume() {
        AppLog.d("AddNewCamFragment", "onResume");
        super.onResume();


        if (cameraManager !=null){
            cameraManager.resume();
            cameraManager.reset();
        }
        if(navigationListener != null){
            navigationListener.onFragmentShown(AddNewCamFragment.class.getSimpleName(), R.string.title_activity_add_new_cam);
        }

        scanning = true;

        // start the scanner
        AppConfig.getInstance().clearBleDevices();
        indexByName.clear();



        // Rebuilds AppConfig's BLE device list from the manager's devices, skipping remote
        // controllers, as onDeviceListChanged does.
        List<ExtendedBluetoothDevice> allDevices = cameraManager.getDevices();
        if(allDevices!=null) {
            for (ExtendedBluetoothDevice device : allDevices) {
                if(!device.isRemoteController())
                    AppConfig.getInstance().addBleDevice(device);
            }
        }

        // Only the merged list is cleared; devicesByName and discoveredDevices keep earlier
        // results, which message 1 shows again at once.
        devices.clear();
        uiHandler.obtainMessage(1).sendToTarget();

        // Starts the BLE rescan loop, which message 4 keeps going while scanning is true.
        startBleScan();

    }

    @Override
    public void onStart() {
        AppLog.d("AddNewCamFragment", "onStart");
        super.onStart();
    }


    @Override
    public void onStop() {
        AppLog.d("AddNewCamFragment", "onStop");
        super.onStop();
    }

}
