package com.prinotia.app.medicam.model;

import com.prinotia.app.medicam.util.LiveStreamStore;

/**
 * A stream as a server reports it. address is set for a stream found on a local server.
 */
public class RemoteStream
{
    public String key;
    public String title;
    public String shareCode;
    public String url;
    public boolean owned;
    public boolean isOn;
    public String timestamp;
    public String address;

    public LiveStream toLiveStream()
    {
        LiveStream stream = new LiveStream();
        stream.key = key;
        stream.title = title;
        stream.shareCode = shareCode;
        stream.url = url;
        stream.isOn = isOn;
        stream.intranet = address != null;
        return stream;
    }

    /**
     * The last stream saved through LiveStreamStore.add, or null.
     */
    public static RemoteStream getSavedStream()
    {
        return LiveStreamStore.getLastAdded();
    }
}
