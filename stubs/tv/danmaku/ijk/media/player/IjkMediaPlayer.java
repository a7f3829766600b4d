// Stand-in for ijkplayer's IjkMediaPlayer (not served here). There is no native player here, so
// the static calls do nothing.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer
{
    public static void loadLibrariesOnce(Object libLoader)
    {
    }

    public static void native_profileBegin(String libName)
    {
    }

    public static void native_profileEnd()
    {
    }
}
