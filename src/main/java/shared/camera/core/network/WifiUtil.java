/*
 * Reads the SSID of the Wi-Fi network the phone is on, as plain text.
 */
package shared.camera.core.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtil
{
    /**
     * The phone's current SSID without quotes, or null when it is not known.
     */
    public static String getCurrentSsid(Context context)
    {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android's unknown-SSID placeholder is treated the same as no network.
        if (ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid))
        {
            return null;
        }
        // Surrounding quotes are stripped, e.g. "Cam1" becomes Cam1; a single lone quote is left
        // as it is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
        {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
