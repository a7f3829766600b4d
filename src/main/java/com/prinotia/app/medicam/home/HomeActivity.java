/*
 * Home screen that wires three buttons to the camera connection manager or to the live streams
 * screen, and opens that screen at once when launched with a data Uri. onCreate registers the
 * activity with AppConfig before it builds the manager with AppConfig's handler, so messages
 * posted to that handler come back to handleMessage here. A message whose what is 6 carries a
 * hand-entered camera. That camera is selected, shown in a wizard fragment set to save on join,
 * and then opened. The navigation callbacks pop the fragment back stack or set the toolbar title.
 */
package com.prinotia.app.medicam.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.DiscoveredCamera;

import shared.camera.core.config.AppConfig;
import shared.camera.core.connection.CameraConnectionManager;
import shared.camera.core.logging.AppLog;
import shared.camera.core.navigation.NavigationListener;

/**
 * The start: adds a camera by Bluetooth or Wi-Fi, or opens the live streams. The setup fragments
 * are shown in launch_setting_frame on top of the buttons. Message 6 carries a camera typed in by
 * hand.
 */
public class HomeActivity extends AppCompatActivity implements NavigationListener, Handler.Callback
{
    private static final String TAG = HomeActivity.class.getSimpleName();

    private Toolbar toolbar;
    private CameraConnectionManager cameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.log(TAG, "onCreate()");

        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before the manager is built. register stores the application context and makes
        // this activity the handler's callback; without it, message 6 would never reach
        // handleMessage.
        AppConfig.getInstance().register(this);
        cameraManager = new CameraConnectionManager(this, getApplicationContext(), AppConfig.getInstance().getHandler(), getSupportFragmentManager());

        findViewById(R.id.home_add_ble_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cameraManager.useBle();
            }
        });
        findViewById(R.id.home_add_wifi_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cameraManager.openFragment(new AddCameraByWifiFragment());
            }
        });
        findViewById(R.id.home_live_streams_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(HomeActivity.this, LiveStreamsListActivity.class));
            }
        });

        // A share-code link: the live streams screen reads the Uri from AppConfig.
        if (getIntent().getData() != null)
        {
            AppConfig.getInstance().setPendingUri(getIntent().getData());
            startActivity(new Intent(this, LiveStreamsListActivity.class));
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Any other message returns false, which AppConfig's handler passes back as unhandled.
        if (msg.what == 6)
        {
            // A camera typed in by hand: joined and saved through the connection wizard.
            cameraManager.setSelectedCamera((DiscoveredCamera)msg.obj);
            NewCameraViewFragment fragment = new NewCameraViewFragment();
            // setSaveOnJoin is called before the fragment is handed to the manager, so the flag is
            // already set when the fragment is shown.
            fragment.setSaveOnJoin(true);
            cameraManager.openFragment(fragment);
            cameraManager.openSelectedCamera();
            return true;
        }
        return false;
    }

    @Override
    public void onBackClicked()
    {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void setTitle(String fragmentName, int titleRes)
    {
        // The fragment name is ignored; only the string resource reaches the toolbar, the same as
        // in onFragmentShown.
        toolbar.setTitle(titleRes);
    }

    @Override
    public void closeFragment()
    {
        // closeFragment and goBack both delegate to onBackClicked, so each pops one entry from the
        // fragment back stack.
        onBackClicked();
    }

    @Override
    public void onFragmentShown(String fragmentName, int titleRes)
    {
        toolbar.setTitle(titleRes);
    }

    @Override
    public void goBack()
    {
        onBackClicked();
    }
}
