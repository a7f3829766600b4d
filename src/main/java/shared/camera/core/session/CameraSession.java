package shared.camera.core.session;

import com.prinotia.app.medicam.model.SystemInfo;
import com.prinotia.app.medicam.util.LiveStreamApi;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;

import shared.camera.core.logging.AppLog;
import shared.camera.core.response.ResponseStore;

/**
 * One session with a camera at its IP: a reachability check and its HTTP requests. Replies are put
 * in ResponseStore.
 */
public class CameraSession
{
    private static final String TAG = "CameraSession";

    private int port = 80;
    private int timeout = 3000;
    private String ipAddress;

    public class Channel
    {
        /**
         * Opens and closes a TCP connection to ip:port; true when the camera answers.
         */
        public boolean open(String ip)
        {
            ipAddress = ip;
            try
            {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), timeout);
                socket.close();
                return true;
            }
            catch (Exception e)
            {
                AppLog.d(TAG, "open " + ip + ":" + port + " failed: " + e);
                return false;
            }
        }
    }

    private final Channel channel = new Channel();

    public Channel getChannel()
    {
        return channel;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * GETs the camera's system info from the opened channel's IP.
     */
    public void requestSystemInfo()
    {
        try
        {
            String[] body = new String[1];
            if (LiveStreamApi.get("http://" + ipAddress + ":" + port + "/api/v1/system", body, timeout) == 200)
            {
                SystemInfo info = new SystemInfo();
                info.lastSeen = new JSONObject(body[0]).optString("lastSeen", null);
                ResponseStore.getInstance().setSystemInfo(info);
            }
        }
        catch (Exception e)
        {
            AppLog.d(TAG, "requestSystemInfo failed: " + e);
        }
    }
}
