// Stand-in for ijkplayer's IMediaPlayer (not served here): the two listener types the player
// screen sets.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer
{
    interface OnPreparedListener
    {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener
    {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
