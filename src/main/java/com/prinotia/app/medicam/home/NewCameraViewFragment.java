/*
 * Drives the screen that brings a newly selected camera online, using the shared
 * CameraConnectionManager singleton. The screen takes the selected camera from the manager,
 * registers itself as the connection listener, and rebuilds its buttons and status text whenever
 * updateCameraState reports the camera's ssid, address and connection flags. Connection callbacks
 * post messages to a Handler, so the view changes run in handleMessage, and delayed messages drive
 * Wi-Fi polling, releasing the manager and leaving the screen. The flags connected, joined,
 * deviceConnected, canGoBack and saveOnJoin are shared by the click handlers, the handler and the
 * callbacks, and they decide what each button does. setSaveOnJoin should be called before the
 * first state update, because turning off directConnectMode forces connected to true.
 */
package com.prinotia.app.medicam.home;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import c.a.a.b_2;
import c.a.a.f_2;

import shared.camera.core.config.AppConfig;
import shared.camera.core.connection.CameraConnectionManager;
import shared.camera.core.logging.AppLog;
import shared.camera.core.navigation.NavigationListener;
import shared.camera.core.network.WifiUtil;
import shared.camera.core.ui.callback.CameraConnectionListener;

import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.DiscoveredCamera;
import com.prinotia.app.medicam.util.PasscodeUtil;

public class NewCameraViewFragment extends Fragment implements CameraConnectionListener
{
    private NavigationListener listener;
    private View rootView;
    private ImageView image;
    private TextView titleView;
    private TextView descView;
    private Button primaryButton;
    private Button secondaryButton;
    private Button switchModeButton;
    private View backButtonLayout;
    private CameraConnectionManager cameraManager;
    private boolean connected = false;
    private boolean joined = false;
    private boolean wifiConnected = false;
    private boolean deviceConnected = false;
    private boolean pendingPreview = false;
    private boolean resumed = false;
    private DiscoveredCamera camera = null;
    private HomeActivity activity = null;
    private boolean directConnectMode = true;
    /**
     * Message codes: 1 shows progress dots, 2 releases the manager, 3 leaves through pausePreview,
     * 4 marks the device as seen, 5 reports a failure, 10 clicks the secondary button in code, and
     * 11 polls the phone's current SSID.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String str = "";

            switch(msg.what)
            {
                case 1:
                    str = "Connecting";

                    // The loop runs arg1 + 1 times, so step 0 shows "Connecting." and step 2 shows
                    // "Connecting...".
                    for (int i = 0; i <= msg.arg1; i++)
                    {
                        str = str + ".";
                    }

                    descView.setText(str);
                    break;

                case 2:
                    releaseCameraManager();
                    break;

                case 3:
                    pausePreview();
                    break;

                case 4:
                    // Only the first device report changes the text; later ones just keep the flag
                    // set.
                    if (!deviceConnected)
                    {
                        descView.setText("Deivce connected, checking status...");
                    }

                    deviceConnected = true;
                    break;

                case 5:
                    // With canGoBack set, the third button leaves the screen instead of switching
                    // modes.
                    canGoBack = true;
                    switchModeButton.setText("Go Back");
                    switchModeButton.setVisibility(View.VISIBLE);

                    // Two particular manager state values get the reconnect wording; every other
                    // state is reported as a failure.
                    if (133 == cameraManager.getState() ||
                            257 == cameraManager.getState())
                    {
                        descView.setText("Please wait! Trying to reconnect...");
                    }
                    else
                    {
                        descView.setText("Failed to connect, please try again!");
                    }
                    break;

                case 10:
                    secondaryButton.performClick();
                    break;

                case 11:
                    // arg1 counts attempts and starts at 0 when the secondary button posts the
                    // first message 3000 ms after joining. Checks run at about 3, 6 and 9 seconds,
                    // and the message with arg1 3 arrives near 12 seconds and reports failure.
                    if (msg.arg1 <= 2)
                    {
                        String currentSsid = WifiUtil.getCurrentSsid(activity);

                        // The SSID comparison is null-safe on the phone side. A match saves the
                        // camera and ends the polling, because no further message is posted.
                        if (null != currentSsid && currentSsid.equals(camera.ssid))
                        {
                            cameraManager.saveCamera(camera.id);
                        }
                        else
                        {
                            handler.sendMessageDelayed(handler.obtainMessage(11, msg.arg1 + 1, 0), 3000);
                        }

                        break;
                    }
                    else
                    {
                        canGoBack = true;
                        str = "Failed to join Camera's WiFi network, please try again!";
                        switchModeButton.setText("Go Back");
                        switchModeButton.setVisibility(View.VISIBLE);
                    }

                    // The success and retry path breaks out earlier, so this line is reached only
                    // on the failure path.
                    descView.setText(str);
                    break;
            }
        }
    };

    /**
     * Despite the name, this posts message 3, so after the delay pausePreview pauses the manager
     * and goes back if the fragment is still resumed.
     */
    private void scheduleStatusCheck(long delay)
    {
        handler.sendMessageDelayed(handler.obtainMessage(3), delay);
    }

    /**
     * Clears the connection flags and the camera's ssid and address, so the next state update
     * starts fresh. It also hides all three buttons so nothing can be clicked while the delayed
     * message 2 waits to release the manager.
     */
    private void resetState(long delay)
    {
        connected = false;
        joined = false;
        wifiConnected = false;
        deviceConnected = false;
        camera.ssid = null;
        camera.ipAddress = null;

        primaryButton.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);
        switchModeButton.setVisibility(View.INVISIBLE);

        handler.sendMessageDelayed(handler.obtainMessage(2), delay);
    }

    /**
     * canGoBack is set by connection failures and cleared in onResume.
     */
    private boolean canGoBack = false;
    /**
     * saveOnJoin changes only through setSaveOnJoin.
     */
    private boolean saveOnJoin = false;

    @Override
    public void onAttach(Context context)
    {
        AppLog.d("newCameraViewFragment", "onAttach");
        super.onAttach(context);
        try
        {
            // The hosting activity has to implement NavigationListener; pausePreview uses it to go
            // back.
            listener = (NavigationListener)getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The display height changes on rotation, so the image size is recomputed.
        updateImageHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.d("newCameraViewFragment", "onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Hides the image on displays shorter than 480 dp; otherwise it makes the image one third of
     * the display height. Example: 1920 px at density 3 is at least 1440, so the height becomes
     * 640; 1280 px at density 3 hides the image. It relies on activity, which is set in
     * onActivityCreated.
     */
    private void updateImageHeight()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int dispHeight = displayMetrics.heightPixels;

        if (dispHeight < (480 * displayMetrics.density))
        {
            image.setVisibility(View.GONE);
        }
        else
        {
            image.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
            layoutParams.height = dispHeight / 3;
            image.setLayoutParams(layoutParams);
        }
    }

    private void releaseCameraManager()
    {
        cameraManager.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppLog.d("newCameraViewFragment", "onCreateView myView=" + rootView);
        // The inflated view is kept across view recreation, so the lookups and listeners below run
        // only once per instance.
        if (null != rootView)
        {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_new_camera_view, container, false);

        image = rootView.findViewById(R.id.new_camera_view_image);
        titleView = rootView.findViewById(R.id.new_camera_view_title);
        descView = rootView.findViewById(R.id.new_camera_view_desc);
        primaryButton = rootView.findViewById(R.id.new_camera_view_button1);
        secondaryButton = rootView.findViewById(R.id.new_camera_view_button2);
        switchModeButton = rootView.findViewById(R.id.new_camera_view_button3);

        cameraManager = CameraConnectionManager.getInstance();
        cameraManager.setConnectionListener(this);
        // The title is set only when the manager has a selected camera; later code reads camera's
        // fields directly.
        camera = cameraManager.getSelectedCamera();

        if (null != camera)
        {
            titleView.setText(camera.getDisplayName());
        }

        backButtonLayout = rootView.findViewById(R.id.back_btn_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pausePreview();
            }
        });

        primaryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The primary button keeps the camera on its current network. After connect is
                // requested, the next onResume consumes pendingPreview and leaves the screen 200
                // ms later.
                pendingPreview = true;
                cameraManager.requestConnect();
            }
        });

        secondaryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If connected and already joined, it connects by ssid and address. If connected
                // but not joined, it joins with the passcode and then either polls the SSID
                // (saveOnJoin) or resets after 3000 ms. If not connected, it scans for Wi-Fi
                // networks.
                if (connected)
                {
                    cameraManager.stopStatusCheck();

                    if (joined)
                    {
                        cameraManager.connect(camera.ssid, camera.ipAddress);
                    }
                    else
                    {
                        cameraManager.connectWithPasscode(camera.ssid, camera.passcode, saveOnJoin);

                        if (saveOnJoin)
                        {
                            handler.sendMessageDelayed(handler.obtainMessage(11, 0, 0), 3000);
                        }
                        else
                        {
                            resetState(3000);
                        }
                    }
                }
                else
                {
                    cameraManager.startScan();
                }
            }
        });

        switchModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checks run in priority order: a failed connection only goes back, a
                // connected camera asks for the passcode to switch modes, and otherwise it
                // disconnects and leaves after 1000 ms.
                if (canGoBack)
                {
                    pausePreview();
                }
                else if (connected)
                {
                    showPasscodeDialog();
                }
                else
                {
                    cameraManager.disconnect();
                    scheduleStatusCheck(1000);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        AppLog.d("newCameraViewFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        AppLog.d("newCameraViewFragment", "onDetach");
    }

    @Override
    public void onPause()
    {
        AppLog.d("newCameraViewFragment", "onPause");
        super.onPause();
        resumed = false;
    }

    public void pausePreview()
    {
        if (null != cameraManager)
        {
            cameraManager.pause();
        }

        // resumed is cleared before goBack, so a second call from the back button or a delayed
        // message 3 in the same resume pauses the manager again but does not navigate twice.
        if (null != listener && resumed)
        {
            resumed = false;
            listener.goBack();
        }
    }

    private void showPasscodeDialog()
    {
        // Builds and shows the passcode prompt; only the input callback below does any work.
        f_2.d_2 builder = new f_2.d_2(getContext());
        builder.d("Please enter passcode");
        builder.a("Passcode is required to switch camera to client connection mode. Please contact local dealers to obtain passcode.");
        builder.c(InputType.TYPE_CLASS_TEXT);
        builder.b(6, 6, R.color.primary);
        builder.j(R.color.primary);
        builder.c("OK");
        builder.b("Cancel");
        builder.f(R.color.primary);
        builder.d(R.color.primary);
        builder.a(new f_2.m()
        {
            @Override
            public void a(f_2 dialog, b_2 which)
            {
            }
        });

        builder.a("passcode", null, new f_2.g_2()
        {
            @Override
            public void a(f_2 dialog, CharSequence input)
            {
                // Only a passcode accepted by PasscodeUtil.isValid starts the direct connection;
                // any other input shows a toast and leaves the state unchanged.
                if (PasscodeUtil.isValid(input.toString()))
                {
                    startDirectConnect();
                }
                else
                {
                    cameraManager.showToast("Invalid passcode, please try again!", true);
                }
            }
        });

        builder.c();
    }

    /**
     * Requests the direct connection and then leaves the screen through message 3 after 1000 ms.
     */
    private void startDirectConnect()
    {
        cameraManager.connectDirect();
        scheduleStatusCheck(1000);
    }

    @Override
    public void onResume()
    {
        AppLog.d("newCameraViewFragment", "onResume");
        super.onResume();
        // Re-enables the single goBack in pausePreview and returns the third button to mode
        // switching.
        resumed = true;
        canGoBack = false;
        updateImageHeight();

        // This runs only once after the primary button was pressed, because the flag is cleared
        // first.
        if (pendingPreview)
        {
            pendingPreview = false;
            scheduleStatusCheck(200);
        }
    }

    @Override
    public void updateCameraState(DiscoveredCamera responseCam)
    {
        if (null != responseCam)
        {
            // The ssid and address are always overwritten, but the passcode only when the response
            // carries one, so a passcode delivered earlier through setCameraInfo is kept.
            camera.ssid = responseCam.ssid;
            camera.ipAddress = responseCam.ipAddress;

            if (null != responseCam.passcode)
            {
                camera.passcode = responseCam.passcode;
            }

            deviceConnected = true;
            connected = responseCam.isConnected();

            // With saveOnJoin on, directConnectMode is off, so every update takes the connected
            // branch whatever the camera reports.
            if (!directConnectMode)
            {
                connected = true;
            }

            wifiConnected = responseCam.isWifiConnected();

            if (connected)
            {
                primaryButton.setVisibility(View.INVISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
                String currentSsid = WifiUtil.getCurrentSsid(activity);

                // Joined means the phone is already on the camera's own Wi-Fi network.
                if (null != currentSsid && currentSsid.equals(responseCam.ssid))
                {
                    joined = true;

                    if (saveOnJoin)
                    {
                        secondaryButton.setText("");
                        this.descView.setText("Joined successfully, saving Camera for quick connection next time...");
                        cameraManager.saveCamera(camera.id);
                    }
                    else
                    {
                        secondaryButton.setText("Preview Video");
                        this.descView.setText("Connected!");
                    }
                }
                else
                {
                    if (null == responseCam.passcode)
                    {
                        // Without a passcode the manager is asked for one; setCameraInfo later
                        // stores the ssid and passcode that come back.
                        cameraManager.requestPasscode();
                    }
                    else
                    {
                        camera.passcode = responseCam.passcode;
                    }

                    if (saveOnJoin)
                    {
                        secondaryButton.setText("");
                        this.descView.setText("Joining " + responseCam.ssid + "...");

                        // Clicks the secondary button in code. Because connected is true and
                        // joined is false, this calls connectWithPasscode and starts the SSID
                        // polling of message 11.
                        handler.obtainMessage(10).sendToTarget();
                    }
                    else
                    {
                        secondaryButton.setText("Join Camera's WiFi network");
                        this.descView.setText("Camera is available in Direct-Connect mode, you can join the " + responseCam.ssid + " WiFi network to preview video.");
                    }
                }

                switchModeButton.setText("Switch to Client connection mode");

                // Switching to client mode is offered only in direct-connect mode.
                if (directConnectMode)
                {
                    switchModeButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    switchModeButton.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                if (directConnectMode)
                {
                    switchModeButton.setText("Switch to Direct-Connect mode");

                    // When the camera already reports Wi-Fi, both choices are shown: the primary
                    // button keeps that network through requestConnect, and the secondary button
                    // rescans.
                    if (wifiConnected)
                    {
                        primaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setText("Select WiFi Network Again");
                        this.descView.setText(camera.getDisplayName() + " is connected to " + responseCam.ssid + " with IP address " + responseCam.ipAddress + ", do you want to keep it or select WiFi network again?");
                    }
                    else
                    {
                        primaryButton.setVisibility(View.INVISIBLE);
                        secondaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setText("Select WiFi Network");
                        this.descView.setText(camera.getDisplayName() + " is not connected to WiFi network.");
                    }
                }
                else
                {
                    this.descView.setText("Please switch your camera to Direct-Connect mode, or restore your camera to factory defaults!");
                    switchModeButton.setText("Switch to Direct-Connect mode");
                }

                switchModeButton.setVisibility(View.VISIBLE);
            }

            // Every non-null update stores the merged camera as AppConfig's selected camera; a
            // null response changes nothing on screen.
            AppConfig.getInstance().setSelectedCamera(camera);
        }
    }

    @Override
    public void setCameraInfo(String ssid, String passcode)
    {
        // Overwrites the ssid and passcode of the camera taken in onCreateView; the next join uses
        // these values.
        camera.ssid = ssid;
        camera.passcode = passcode;
    }

    public void setSaveOnJoin(boolean save)
    {
        // Turning the flag on also clears directConnectMode, and turning it off does not restore
        // it, so the change lasts for this instance.
        saveOnJoin = save;

        if (save)
        {
            directConnectMode = false;
        }
    }

    @Override
    public void onConnectFailed()
    {
        // Setting canGoBack here as well makes the third button go back at once, even before
        // message 5 is handled.
        canGoBack = true;
        handler.obtainMessage(5).sendToTarget();
    }

    @Override
    public void onConnectingProgress(int step)
    {
        // The step becomes arg1, which sets how many dots appear.
        handler.obtainMessage(1, step, 0).sendToTarget();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast requires a HomeActivity host; updateImageHeight and the WifiUtil SSID checks
        // use this field.
        activity = (HomeActivity)getActivity();
    }
}
