// Stand-in for the camera SDK's CameraBean (not served here): a saved camera's name.
package com.icatch.sbcapp.Beans;

public class CameraBean
{
    public String deviceName;
}
