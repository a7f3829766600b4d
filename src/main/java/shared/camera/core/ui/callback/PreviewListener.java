/*
 * Told when a camera stream starts playing or fails, with a step and an error code.
 */
package shared.camera.core.ui.callback;

public interface PreviewListener
{
    void onStreamStarted();

    void onStreamFailed(int step, int error);
}
