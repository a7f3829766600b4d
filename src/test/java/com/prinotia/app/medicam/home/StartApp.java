/*
 * Drives the home screen end to end inside Robolectric. It starts a StandInServer on loopback
 * (HTTP port 80, SSDP port 1900), builds HomeActivity through its lifecycle and drains the main
 * looper. It then walks the decor view tree for its texts and renders the tree to a bitmap. The
 * server is started before the try, so the finally block stops it whether setup, drawing or the
 * file write throws.
 */
package com.prinotia.app.medicam.home;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import medicam.server.StandInServer;

/**
 * The start: HomeActivity in its host, Robolectric, with the stand-in server on loopback. Prints
 * the screen's texts and writes target/screens/home.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Set before the activity is built, so anything that reads medicam.ssdp.address while the
        // screen starts up already sees loopback, where the server's SSDP socket is bound.
        System.setProperty("medicam.ssdp.address", "127.0.0.1");
        StandInServer server = new StandInServer(80, 1900, new File("stubs/server-data.json"));
        server.start();
        try
        {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Runs what setup posted to the main looper, including fragment commits and pops,
            // which are posted there, so the tree read below reflects them.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Sized from the laid-out decor view; a width or height of 0 would make createBitmap
            // throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, "home.png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screen written to " + new File(dir, "home.png").getAbsolutePath());
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Walks depth-first in child order. A view that is not VISIBLE (INVISIBLE or GONE) is skipped
     * with its whole subtree, and empty texts are left out. Buttons and EditTexts are TextView
     * subclasses, so they print too, under their own class names.
     */
    static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView)view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                printTexts(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
