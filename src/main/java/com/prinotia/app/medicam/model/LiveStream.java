package com.prinotia.app.medicam.model;

/**
 * A stream in the saved list. Intranet streams were found on a local server.
 */
public class LiveStream
{
    public String key;
    public String title;
    public String shareCode;
    public String url;
    public boolean intranet;
    public boolean isOn;

    public String getPlaybackUrl()
    {
        return url;
    }
}
