/*
 * Plays the stream URI passed in an action.VIEW intent in a player view, with a text overlay that
 * shows player errors and is hidden once the player is prepared. onCreate sizes the view, loads
 * the native libraries and starts playback. Back, the close button and onDestroy all stop
 * playback, and onDestroy also ends the native profiling begun in onCreate.
 */
package com.prinotia.app.medicam.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotia.app.medicam.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.widget.IjkVideoView;

public class VideoPlayerActivity extends AppCompatActivity
{
    IjkVideoView  videoView;
    ImageView     closeButton;
    TextView      bufferingTextView;


    private void showError(String errorMessage)
    {
        // Show error message on top of view.
        bufferingTextView.setText(errorMessage);
        // The buffering overlay is reused for error text; a later prepared callback hides it
        // again.
        bufferingTextView.setVisibility(View.VISIBLE);
    }


    private void hideBuffering()
    {
        bufferingTextView.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed()
    {
        videoView.stopPlayback();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep screen bright while playing video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_ijkplayer);

        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer)
            {
                hideBuffering();
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra)
            {
                showError("Player error: " + what + "," + extra);

                // Returning false reports the error as not handled by this listener.
                return false;
            }
        });

        closeButton = findViewById(R.id.close_button);
        // The close icon starts untinted; a press tints it blue just before the activity closes.
        closeButton.getDrawable().clearColorFilter();
        closeButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                ImageView imageView = (ImageView)v;
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    imageView.getDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                    imageView.invalidate();
                    // Closing happens on press-down, not release, and returning false leaves the
                    // touch event unconsumed.
                    onBackPressed();
                }
                return false;
            }
        });
        bufferingTextView = findViewById(R.id.buffering_text_view);

        // Compute full screen (landscape) size.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // If (portrait mode) shrink frame to 16:9 size.
        if (width <= height)
        {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)videoView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width * 9 / 16;  // Set video Y dimension for 16:9 aspect ratio.
            videoView.setLayoutParams(layoutParams);
        }


        // Play stream.
        Intent intent = getIntent();
        // Any other action starts no playback.
        if ("action.VIEW".equals(intent.getAction()))
        {
            try
            {
                Uri videoUri = intent.getData();

                // The native libraries are loaded before the path is set and playback starts.
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");

                // A missing data URI throws here, and the catch below exits the activity.
                videoView.setVideoPath(videoUri.toString());
                videoView.start();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                // Exit activity.
                onBackPressed();
            }
        }
    }


    @Override
    protected void onDestroy()
    {
        // Leaving without Back (rotation, the home button) stops the stream and the profiling too.
        videoView.stopPlayback();
        IjkMediaPlayer.native_profileEnd();
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press is handled; held-key repeats fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
