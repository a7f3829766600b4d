/*
 * Receives connection progress, failures, parsed camera state and passcode replies from the
 * connection manager on its handler thread.
 */
package shared.camera.core.ui.callback;

import com.prinotia.app.medicam.model.DiscoveredCamera;

public interface CameraConnectionListener
{
    void updateCameraState(DiscoveredCamera responseCam);

    void setCameraInfo(String ssid, String passcode);

    void onConnectFailed();

    void onConnectingProgress(int step);
}
