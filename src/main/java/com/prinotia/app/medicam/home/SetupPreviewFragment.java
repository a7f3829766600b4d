/*
 * Shows the live video preview at the end of setup and lets the user name the camera. On resume it
 * hands the VideoView to the shared CameraConnectionManager, starts a self-reposting Handler
 * message that animates the loading label until a PreviewListener callback reports start or
 * failure, and starts a thread that opens a session to the selected camera's address to refresh
 * its lastSeen. The manager is taken in onCreateView and used by onResume, the finish button and
 * onDestroy, which stops the preview. AppConfig's direct-connect mode decides whether the name
 * field and the camera's ssid and address are shown from the start.
 */
package com.prinotia.app.medicam.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import shared.camera.core.config.AppConfig;
import shared.camera.core.connection.CameraConnectionManager;
import shared.camera.core.logging.AppLog;
import shared.camera.core.navigation.NavigationListener;
import shared.camera.core.response.ResponseStore;
import shared.camera.core.session.CameraSession;
import shared.camera.core.ui.callback.PreviewListener;

import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.DiscoveredCamera;
import com.prinotia.app.medicam.model.SystemInfo;

public class SetupPreviewFragment extends Fragment implements PreviewListener
{
    private NavigationListener listener;
    private View rootView;
    private View backButtonLayout;
    private VideoView videoView;
    private TextView loadingLabel;
    private TextView resultLabel;
    private EditText cameraNameEdit;
    private LinearLayout saveNameLayout;
    private String tag = "SetupPreviewFragment";
    CameraConnectionManager cameraManager;
    /**
     * dotCount cycles from 0 to 3; loadingDone, set by either stream callback, stops the
     * animation.
     */
    private int dotCount = 0;
    private boolean loadingDone = false;

    private final Handler dotHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 9:
                    if (!loadingDone)
                    {
                        // The count wraps with modulo 4, so 3 becomes 0. The message reposts
                        // itself every 300 ms until loadingDone is set.
                        dotCount = (dotCount + 1) % 4;
                        loadingLabel.setText(dotCount + R.string.setup_preview_loading_dot);
                        dotHandler.sendMessageDelayed(dotHandler.obtainMessage(9), 300);
                    }
                    break;
            }
        }
    };

    /**
     * This does nothing unless there is a selected camera with an address. The session work runs
     * on a new thread rather than the main thread, and only the camera's lastSeen is written.
     */
    private void loadCameraName()
    {
        DiscoveredCamera camera = cameraManager.getSelectedCamera();

        if (null != camera)
        {
            if (null != camera.ipAddress)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CameraSession request = new CameraSession();
                        AppConfig.getInstance().configureSession(request);

                        // If the channel fails to open, no request is made and the camera is left
                        // unchanged.
                        if (request.getChannel().open(camera.ipAddress))
                        {
                            request.requestSystemInfo();

                            // The response is read from the ResponseStore singleton after the
                            // request, not from the session, and a null result leaves lastSeen as
                            // it was.
                            SystemInfo sysInfoRsp = ResponseStore.getInstance().getSystemInfo();

                            if (null != sysInfoRsp)
                            {
                                camera.lastSeen = sysInfoRsp.lastSeen;
                            }
                        }
                    }
                }).start();
            }
        }
    }

    public SetupPreviewFragment()
    {
        // AppConfig is reset each time this fragment is instantiated, before any view exists.
        AppConfig.getInstance().reset();
    }

    @Override
    public void onStreamStarted()
    {
        // Marking loading done makes the next queued dot message do nothing; the name fields
        // appear even outside direct-connect mode.
        loadingDone = true;
        loadingLabel.setVisibility(View.GONE);
        resultLabel.setText(R.string.setup_preview_stream_started);
        saveNameLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStreamFailed(int step, int error)
    {
        // On failure the name layout keeps whatever visibility it already had.
        loadingDone = true;
        loadingLabel.setVisibility(View.GONE);
        resultLabel.setText(R.string.setup_preview_stream_failed);
    }

    @Override
    public void onAttach(Context context)
    {
        AppLog.d(tag, "onAttach");
        super.onAttach(context);
        try
        {
            listener = (NavigationListener)getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppLog.d(tag, "onCreateView myView=" + rootView);
        if (null != rootView)
        {
            // The inflated view is reused, so the listeners below are attached only once.
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_setup_preview, container, false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int dispWidth = displayMetrics.widthPixels;

        videoView = rootView.findViewById(R.id.setup_preview_video_view);

        // 16:9 preview slightly wider than the screen
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        // Example: a 1080 px wide display gives 1100 × 618, since 1100 * 9 / 16 is 618.75 and
        // integer division drops the fraction.
        layoutParams.width = dispWidth + 20;
        layoutParams.height = layoutParams.width * 9 / 16;
        videoView.setLayoutParams(layoutParams);
        loadingLabel = rootView.findViewById(R.id.setup_preview_loading_label);
        resultLabel = rootView.findViewById(R.id.setup_preview_result);
        saveNameLayout = rootView.findViewById(R.id.setup_preview_save_name_layout);
        cameraNameEdit = rootView.findViewById(R.id.setup_preview_camera_name);
        cameraNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // Hides the soft keyboard whenever the name field loses focus.
                    InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        View finishButton = rootView.findViewById(R.id.setup_preview_save_finish);
        finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saves the text exactly as typed, without trimming.
                cameraManager.saveCameraName(cameraNameEdit.getText().toString());
            }
        });

        // Must be set before onResume and onDestroy, which call the manager without a null
        // check.
        cameraManager = CameraConnectionManager.getInstance();
        cameraManager.setPreviewListener(this);
        DiscoveredCamera camera = cameraManager.getSelectedCamera();

        if (null != camera)
        {
            cameraNameEdit.setText(camera.getDisplayName());
        }

        backButtonLayout = rootView.findViewById(R.id.back_btn_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.d("MediCam-BLE", "wifiListFragment.backButton.clicked, mListener=" + listener);
                if (null != listener)
                {
                    listener.onBackClicked();
                }
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Touching the background removes focus from the name field, which triggers the
                // keyboard-hiding listener above. Returning true consumes the touch.
                cameraNameEdit.clearFocus();
                return true;
            }
        });

        AppConfig appConfig = AppConfig.getInstance();

        // In direct-connect mode the name field and the camera's ssid and address are shown right
        // away, without waiting for the stream.
        if (appConfig.isDirectConnectMode())
        {
            saveNameLayout.setVisibility(View.VISIBLE);

            if (null != camera)
            {
                View infoView = rootView.findViewById(R.id.setup_preview_camera_info_layout);
                infoView.setVisibility(View.VISIBLE);
                TextView tv = rootView.findViewById(R.id.setup_preview_camera_ssid_ip);
                tv.setText(camera.ssid + " / " + camera.ipAddress);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        AppLog.d(tag, "onDestroy");
        // Stops the preview that onResume started before the fragment is torn down.
        cameraManager.stopPreview();
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        AppLog.d(tag, "onDetach");
        // With the listener cleared, the back button and onResume skip navigation after the
        // fragment is detached.
        listener = null;
    }

    @Override
    public void onResume()
    {
        AppLog.d(tag, "onResume");

        if (null != listener)
        {
            // The title is set before super.onResume, and only while attached to a listener.
            listener.setTitle(SetupPreviewFragment.class.getSimpleName(), R.string.title_fragment_btpair_begin);
        }

        super.onResume();
        cameraManager.startPreview(videoView);
        // Starts the dot animation, replacing a loop left from an earlier resume. Once loadingDone
        // is set, the message does nothing.
        dotHandler.removeMessages(9);
        dotHandler.obtainMessage(9).sendToTarget();
        // Each resume starts a new lastSeen lookup thread.
        loadCameraName();
    }
}
