// Stand-in for ijkplayer's IjkVideoView (not served here): the framework VideoView, forwarding
// the prepared and error listeners.
package tv.danmaku.ijk.media.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends VideoView
{
    public IjkVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener)
    {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Listeners get null instead of the player, unlike ijkplayer's IjkVideoView, which
                // passes its IMediaPlayer.
                listener.onPrepared(null);
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener)
    {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                return listener.onError(null, what, extra);
            }
        });
    }
}
