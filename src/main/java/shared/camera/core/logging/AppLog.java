/*
 * Both methods forward to Android's debug log under the given tag.
 */
package shared.camera.core.logging;

import android.util.Log;

public class AppLog
{
    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg)
    {
        Log.d(tag, msg);
    }
}
