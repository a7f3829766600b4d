/*
 * Checks VideoPlayerActivity under Robolectric through ShadowVideoView, which records the path,
 * the playback state and the listeners instead of playing anything. Each check builds a fresh
 * activity with open(), which sets the intent's action and a fixed loopback stream URL. The tests
 * require that playback starts for the custom action string "action.VIEW" but not for
 * Intent.ACTION_VIEW, which is "android.intent.action.VIEW". Error and prepared callbacks are
 * fired by hand through the shadow's stored listeners.
 */
package com.prinotia.app.medicam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest
{
    private static final String URL = "http://127.0.0.1/live/ward7.m3u8";

    private ActivityController<VideoPlayerActivity> controller;

    /**
     * setup() runs create, start and resume. controller is overwritten on each call, so later
     * lifecycle calls act only on the most recent activity.
     */
    private VideoPlayerActivity open(String action)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.setAction(action);
        intent.setData(Uri.parse(URL));
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void playsTheStreamUntilClosed()
    {
        VideoPlayerActivity player = open("action.VIEW");
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals(URL, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        ViewGroup.LayoutParams size = player.videoView.getLayoutParams();
        // Height must be 9/16 of the width in integer division; for example, a width of 1080 needs
        // a height of 9720 / 16 = 607.
        assertEquals(size.width * 9 / 16, size.height);

        // Nothing prepares media under the shadow, so the prepared callback is fired by hand. null
        // stands for the player, which is what IjkVideoView forwards anyway.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.bufferingTextView.getVisibility());

        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the close button must react to the touch-down itself; a
        // plain click listener would also need an ACTION_UP.
        player.closeButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertTrue(player.isFinishing());

        // Leaving without Back (rotation, the home button) stops the stream too.
        player = open("action.VIEW");
        // Pause, stop and destroy without onBackPressed; the shadow must still end in STOP.
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, shadowOf(player.videoView).getCurrentVideoState());
    }

    @Test
    public void playerErrorIsShownAndOtherActionsStayIdle()
    {
        VideoPlayerActivity player = open("action.VIEW");
        // With what=1 and extra=-110, the text must join both with a comma, and the status view
        // must stay visible.
        shadowOf(player.videoView).getOnErrorListener().onError(null, 1, -110);
        assertEquals("Player error: 1,-110", player.bufferingTextView.getText().toString());
        assertEquals(View.VISIBLE, player.bufferingTextView.getVisibility());

        // The framework constant differs from "action.VIEW", so no path may be set and the status
        // text keeps showing.
        VideoPlayerActivity idle = open(Intent.ACTION_VIEW);
        assertNull(shadowOf(idle.videoView).getVideoPath());
        assertEquals(View.VISIBLE, idle.bufferingTextView.getVisibility());
    }
}
