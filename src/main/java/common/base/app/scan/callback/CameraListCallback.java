/*
 * Receives a whole camera list at once, as an ArrayList of CameraBean.
 */
package common.base.app.scan.callback;

import com.icatch.sbcapp.Beans.CameraBean;

import java.util.ArrayList;

public interface CameraListCallback
{
    void setCameraList(ArrayList<CameraBean> cameraList);
}
