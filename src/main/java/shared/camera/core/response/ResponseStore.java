/*
 * One shared holder, created at class load, with synchronized access so a worker thread can store
 * system info while another thread reads it.
 */
package shared.camera.core.response;

import com.prinotia.app.medicam.model.SystemInfo;

/**
 * Holds the latest replies of the camera's session requests.
 */
public class ResponseStore
{
    private static final ResponseStore instance = new ResponseStore();

    private SystemInfo systemInfo;

    public static ResponseStore getInstance()
    {
        return instance;
    }

    public synchronized SystemInfo getSystemInfo()
    {
        return systemInfo;
    }

    public synchronized void setSystemInfo(SystemInfo systemInfo)
    {
        this.systemInfo = systemInfo;
    }
}
