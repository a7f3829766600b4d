/*
 * Shows cameras found nearby by a repeating Bluetooth LE scan and, when location permission was
 * granted, a Wi-Fi scan, and lets the user pick one. Both scan listeners store results in maps and
 * post message 1 to uiHandler, which merges the maps into the devices list the adapter shows, BLE
 * entries first. onResume sets scanning and starts a BLE scan that re-posts message 4 every 20
 * seconds until onPause or a tap clears the flag. A tapped BLE camera is connected through the
 * shared CameraConnectionManager; a tapped Wi-Fi camera opens NewCameraViewFragment and the
 * manager opens it one second later.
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
import common.base.app.scan.callback.CameraListCallback;

import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.DiscoveredCamera;
import com.prinotia.app.medicam.util.BleScanThread;
import com.prinotia.app.medicam.util.WifiScanReceiver;
import com.icatch.sbcapp.Beans.CameraBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddCameraByWifiFragment extends Fragment implements CameraListCallback {


    private static final String TAG = AddCameraByWifiFragment.class.getSimpleName();
    
    private EditText ssidEdit;
    private EditText ipEdit;
    private Button addButton;
    private ListView deviceListView;
    private DiscoveredDeviceAdapter adapter;

    private TextView scanLabel;

    private Context context;

    /**
     * Set only in onCreateView when fine location is already granted; onResume starts the Wi-Fi
     * scan only while it is true, so a later grant takes effect once the view is created again.
     */
    boolean locationGranted = false;

    private NavigationListener navigationListener;
    private CameraConnectionManager cameraManager;

    /**
     * Wi-Fi results keyed by wifiKey, so a camera reported again replaces its earlier entry
     * instead of adding a row.
     */
    private HashMap<String, DiscoveredCamera> wifiDevices = new HashMap<String, DiscoveredCamera>();

    /**
     * Called by WifiScanReceiver for each camera; posting message 1 makes uiHandler rebuild the
     * rows on its own looper rather than touching the adapter here.
     */
    WifiScanReceiver.WifiScanListener wifiListener = new WifiScanReceiver.WifiScanListener() {
        @Override
        public void onCameraFound(DiscoveredCamera wifiCamera) {
            wifiDevices.put(wifiCamera.wifiKey, wifiCamera);
            uiHandler.obtainMessage(1).sendToTarget();
        }
    };

    /**
     * BLE results keyed by name; two cameras with the same name share one row, and the later
     * report is kept.
     */
    private HashMap<String, DiscoveredCamera> bleDevices = new HashMap<String, DiscoveredCamera>();

    /**
     * The list instance handed to the adapter; mergeDevices refills it in place so the adapter
     * keeps the same reference.
     */
    private List<DiscoveredCamera> devices = new ArrayList<>();

    BleScanThread.BleScanListener bleListener = new BleScanThread.BleScanListener() {
        @Override
        public void onCameraFound(DiscoveredCamera discoveredBLECamera) {
            // Entries without a Bluetooth device or a name are dropped, since the name is the map
            // key and the device is what connectBleCamera needs on tap.
            if (discoveredBLECamera!=null && discoveredBLECamera.bleDevice !=null && discoveredBLECamera.name!=null) {

                bleDevices.put(discoveredBLECamera.name, discoveredBLECamera);
                uiHandler.obtainMessage(1).sendToTarget();
            }
        }
    };


    /**
     * True from onResume until onPause or a tap; message 4 starts a new BLE scan only while it
     * holds, which is what ends the 20-second rescan chain.
     */
    private boolean scanning = false;
    private HashMap<String, Integer> indexByName = new HashMap<String, Integer>();
    /**
     * Shared handler from AppConfig; it receives message 6 for a manually entered camera and is
     * passed to a newly created CameraConnectionManager.
     */
    private Handler handler = AppConfig.getInstance().getHandler();
    /**
     * For a tapped Wi-Fi camera, its row index minus the BLE count, otherwise -1; message 5 opens
     * the selected camera only while it is zero or more, then resets it.
     */
    private int selectedIndex = -1;

    /**
     * Showing the label blanks it first, and message 9 fills in the searching text 500 ms later.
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
     * Stops the manager, forgets every found device and asks the hosting activity to close this
     * fragment.
     */
    private void resetState() {

        if(cameraManager!= null) {
            cameraManager.stop();
            cameraManager.clearDevices();
        }
        if(indexByName!= null) indexByName.clear();
        if(bleDevices!= null) bleDevices.clear();
        if(wifiDevices!= null) wifiDevices.clear();
        if(navigationListener!= null){
            navigationListener.closeFragment();
        }

    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; all list and view updates go through its messages.
     */
    private final Handler uiHandler = new Handler ()
    {
        public void handleMessage(Message msg)
        {

            // Only messages 1 and 2 fall through to setAdapter below; every other case returns.
            switch(msg.what) {
                case 1:
                    // Rebuilds devices from both maps, so the row count is BLE entries plus Wi-Fi
                    // entries, e.g. 2 + 3 = 5 rows.
                    mergeDevices();
                    // only show the label when no cameras were found
                    setLabelVisible(devices.size() < 1);
                    adapter.setDevices(devices);
                    break;
                case 2:
                    break;
                // Posted by startBleScan 20 seconds after each scan begins; calling startBleScan
                // again posts the next one, forming the rescan loop.
                case 4:
                    if(scanning){
                        // restart the scan again
                        startBleScan();
                    }
                    return;
                case 9:
                    scanLabel.setText(R.string.easy_setup_searching_camera);
                    return;
                // Posted one second after a Wi-Fi row is tapped, after the NewCameraViewFragment
                // transaction was committed.
                case 5:
                    if (selectedIndex>-1) {
                        cameraManager.openSelectedCamera();
                    }
                    selectedIndex = -1;
                    return;
                default:
                    return;
            }

           // Setting the same adapter again makes the ListView rebuild its rows from the refreshed
           // list.
           deviceListView.setAdapter(adapter);

        }

    };



    /**
     * Required by CameraListCallback; the passed list is not stored, and rows come only from this
     * fragment's own scans.
     */
    public void setCameraList(ArrayList<CameraBean> cameraList ){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built once around the devices field, so later refills of that list reach it without a
        // new adapter.
        if (adapter==null){
            adapter = new DiscoveredDeviceAdapter(getActivity(), devices);
        }
    }

    @Override
    public void onAttach(Context context) {

        AppLog.d(TAG, "onAttach");

        super.onAttach(context);

        // Each attachment starts with empty maps and list, then posts message 1 to show the empty
        // state.
        bleDevices.clear();
        wifiDevices.clear();
        indexByName.clear();
        if(cameraManager != null)
            cameraManager.clearDevices();
        devices.clear();
        uiHandler.obtainMessage(1).sendToTarget();


        try {
            // The host activity must implement NavigationListener; otherwise attaching fails with
            // a ClassCastException naming the activity.
            navigationListener = (NavigationListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_camera_by_wifi, container, false);

        deviceListView = view.findViewById(R.id.discovered_listview);


        // The developer footer sits at position devices.size(), past the last device, which the
        // click handler's bound check ignores.
        if(AppConfig.getInstance().isDeveloperMode()){
            View footerView =  getLayoutInflater().inflate(R.layout.add_camera_footer, null);
            deviceListView.addFooterView(footerView);
        }

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if(position< devices.size()) {
                    scanning = false; // prevent further scanning
                    DiscoveredCamera camera = devices.get(position);
                    cameraManager.setSelectedCamera(camera);
                    if (camera.isBle()) {
                        cameraManager.connectBleCamera(camera.bleDevice);
                    } else {
                        // go to the NewCameraViewFragment
                        selectedIndex = position - bleDevices.size();
                        FragmentManager fragmentManager = getFragmentManager();
                        NewCameraViewFragment newCameraViewFragment = new NewCameraViewFragment();
                        newCameraViewFragment.setSaveOnJoin(true);
                        if(fragmentManager != null){
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.launch_setting_frame, newCameraViewFragment);
                            transaction.addToBackStack("NewCameraViewFragment");
                            transaction.commit();
                        }
                        // Message 5 one second later makes the manager open the camera stored by
                        // setSelectedCamera; selectedIndex only gates it.
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(5), 1000);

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


        view.findViewById(R.id.use_ble_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraManager.useBle();
            }
        });


        view.findViewById(R.id.refresh_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiDevices.clear();
                bleDevices.clear();
                indexByName.clear();
                devices.clear();
                AppConfig.getInstance().clearScanResults();
                uiHandler.obtainMessage(1).sendToTarget();
                // Refresh starts one BLE scan directly rather than through startBleScan, so it
                // queues no extra message 4 and a running rescan chain keeps its own schedule.
                // Without permission it only asks for it and starts nothing.
                if(PermissionUtils.hasPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
                    uiHandler.obtainMessage(1).sendToTarget();
                    new BleScanThread(bleListener).start();
                    // Uses the application context saved at the end of onCreateView.
                    new WifiScanReceiver(context, wifiListener);
                }else{
                    PermissionUtils.askLocationPermission(getActivity());
                }
            }
        });


        ipEdit = view.findViewById(R.id.add_dummy_ip_address);
        ssidEdit = view.findViewById(R.id.add_dummy_wifi_ssid);
        if(ssidEdit!=null) {
            ssidEdit.setText(AppConfig.getInstance().getDefaultSsid());
            addButton = view.findViewById(R.id.add_dummy_camera_button);
            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String ssid = ssidEdit.getText().toString();
                    String ip = ipEdit.getText().toString();
                    DiscoveredCamera camera = new DiscoveredCamera(ssid, ip);
                    // A typed SSID and IP address become a camera sent to the shared AppConfig
                    // handler as message 6.
                    Message msg = handler.obtainMessage(6);
                    msg.obj = camera;
                    msg.sendToTarget();
                }
            });
        }

        // Reuses the shared manager when one exists; a new one is given the activity, the
        // AppConfig handler and the fragment manager.
        cameraManager = CameraConnectionManager.getInstance();
        if(cameraManager == null)
            cameraManager = new CameraConnectionManager(getActivity(), getActivity().getApplicationContext(), handler, getFragmentManager());

        cameraManager.setCameraListCallback(this);
        AppConfig.getInstance().clearScanResults();
        AppConfig.getInstance().setSelectedDevice(null);

        if(AppConfig.getInstance().isDeveloperMode()) {
            View manualView = view.findViewById(R.id.add_camera_manually);
            manualView.setVisibility(View.VISIBLE);
        }

        scanLabel = view.findViewById(R.id.add_camera_scanning_label);

        // Without fine location the permission is requested and the screen is closed at once
        // through resetState.
        if(PermissionUtils.hasPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationGranted = true;

        }else {
            PermissionUtils.requestLocationPermission(getActivity());
            resetState();
        }

        // Saved here, before onResume or a refresh needs it to construct the Wi-Fi receiver.
        context = getContext().getApplicationContext();

        return view;

    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        AppLog.d(TAG, "onDetach");
        super.onDetach();
        // Release the listener
        navigationListener = null;
    }

    @Override
    public void onPause() {
        AppLog.d(TAG, "onPause");
        super.onPause();

        // Ends the rescan chain; onResume starts a new one.
        scanning = false;
        uiHandler.removeMessages(4);

    }

    @Override
    public void onResume() {
        AppLog.d(TAG, "onResume");
        super.onResume();

        scanning = true;

        if (cameraManager !=null){
            cameraManager.resume();
            cameraManager.reset();
        }
        if(navigationListener != null){
            navigationListener.onFragmentShown(AddCameraByWifiFragment.class.getSimpleName(), R.string.title_activity_add_new_cam);
        }

        scanning = true;
        // start the scanner
        indexByName.clear();
        devices.clear();
        uiHandler.obtainMessage(1).sendToTarget();

        // BLE scanning always starts here; Wi-Fi scanning also needs the location flag from
        // onCreateView.
        startBleScan();

        if(locationGranted){
            startWifiScan();
        }
    }


    /**
     * Each call runs one BLE scan thread and schedules message 4 for 20 seconds later, which calls
     * back here while scanning is true.
     */
    private void startBleScan(){

        new BleScanThread(bleListener).start();

        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(4), 20000); // schedule the next scan

    }

    /**
     * Only constructs a WifiScanReceiver with the listener; results arrive through wifiListener.
     */
    private void startWifiScan(){

        new WifiScanReceiver(context, wifiListener);

    }

    /**
     * Refills devices in place with BLE values, then Wi-Fi values; HashMap gives no fixed order,
     * so rows within each group may reorder between merges.
     */
    private List<DiscoveredCamera> mergeDevices(){

        //Merge both hashmaps into one list
        devices.clear();
        devices.addAll(bleDevices.values());
        devices.addAll(wifiDevices.values());

        return devices;
    }

    @Override
    public void onStart() {
        AppLog.d(TAG, "onStart");
        super.onStart();
    }


    @Override
    public void onStop() {
        AppLog.d(TAG, "onStop");
        super.onStop();
    }

}
