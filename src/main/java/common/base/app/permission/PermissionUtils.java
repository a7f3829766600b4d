/*
 * Runtime permission helpers. One checks a permission against PERMISSION_GRANTED; the others
 * request fine location, and the activity receives the result in onRequestPermissionsResult with
 * request code REQUEST_LOCATION.
 */
package common.base.app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils
{
    public static final int REQUEST_LOCATION = 1;

    public static boolean hasPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity)
    {
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    /**
     * Does the same as requestLocationPermission; it asks at once, with no rationale check first.
     */
    public static void askLocationPermission(Activity activity)
    {
        requestLocationPermission(activity);
    }
}
