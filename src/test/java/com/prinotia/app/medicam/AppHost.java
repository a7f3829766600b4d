/*
 * Test subclasses use its helpers to set the phone's network, permissions, Bluetooth and Wi-Fi
 * through Robolectric shadows, then start HomeActivity. Each test gets a fresh server on ports 80
 * and 1900, backed by a temporary copy of stubs/server-data.json, so data written in one test does
 * not reach the next. Main-looper work runs only when a helper idles or advances the looper, and
 * waitFor keeps idling until worker threads have replied.
 */
package com.prinotia.app.medicam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotia.app.medicam.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

import medicam.server.StandInServer;

/**
 * Plays the user and the host for the tests: the stand-in server on loopback with a copy of its
 * data file, HomeActivity started as the launcher starts it, and waits for worker threads.
 */
public abstract class AppHost
{
    protected File data;
    protected StandInServer server;
    protected HomeActivity home;
    protected ActivityController<HomeActivity> homeController;

    @Before
    public void startServer() throws Exception
    {
        System.setProperty("medicam.ssdp.address", "127.0.0.1");
        data = File.createTempFile("server-data", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the target file; the
        // checked-in file itself is never written.
        Files.copy(new File("stubs/server-data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new StandInServer(80, 1900, data);
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop();
        // The copy is removed so nothing from this run is left on disk.
        data.delete();
    }

    protected HomeActivity startHome(Intent intent)
    {
        // setup drives create, start, postCreate, resume and visible, as a normal launch does.
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = homeController.get();
        return home;
    }

    protected static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    protected static void grantLocation()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static void setNetwork(boolean connected)
    {
        ConnectivityManager manager = (ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active Wi-Fi network that is connected or disconnected; subtype 0 and
        // availability true in both cases.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** A BLE camera that every scan started from now on finds. */
    protected static BluetoothDevice bleCamera(String name, String address)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled first so getBluetoothLeScanner returns a scanner and the app's scans are not
        // skipped.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The result has RSSI -50, timestamp 0 and no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    protected static WifiManager wifi()
    {
        return (WifiManager)app().getSystemService(Context.WIFI_SERVICE);
    }

    protected static void setPhoneSsid(String ssid)
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Replaces the whole connection info, so the next SSID read returns this value.
        shadowOf(wifi()).setConnectionInfo(info);
    }

    protected static void idle()
    {
        // Runs every main-looper task due now, including plain posts but not delayed ones that are
        // still in the future.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis)
    {
        // Moves the looper clock forward and runs delayed posts that fall due, e.g. a post delayed
        // 1000 ms runs within advance(1000).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for worker threads' replies. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        // Gives up after ten seconds of wall time, checking about every 20 ms; idle runs before
        // each check so posts from workers are handled first.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            idle();
            if (condition.call())
            {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws, so a timeout ends the test with the given label.
        fail("timed out waiting for " + what);
    }

    protected static void click(Activity activity, int id)
    {
        // A view id missing from the layout throws here; idle then runs what the click posted.
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        // A missing view counts as not shown; isShown also requires every ancestor to be visible.
        return view != null && view.isShown();
    }

    /** Types into the latest dialog's input and presses its positive button. */
    protected static void answerDialog(String input)
    {
        // Takes the newest dialog Robolectric recorded; it must be an AlertDialog holding an
        // EditText, or the cast or setText throws.
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches depth-first in child order and returns the first EditText, or null when the tree
     * has none.
     */
    private static EditText findEditText(View view)
    {
        if (view instanceof EditText)
        {
            return (EditText)view;
        }
        if (view instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
