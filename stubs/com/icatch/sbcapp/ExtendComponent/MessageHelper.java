// Stand-in for the camera SDK's MessageHelper (not served here): a toast, posted to the main
// thread because callers call it from worker threads.
package com.icatch.sbcapp.ExtendComponent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MessageHelper
{
    public static void show(final Context context, final String message)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
