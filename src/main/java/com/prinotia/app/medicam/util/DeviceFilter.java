package com.prinotia.app.medicam.util;

/**
 * A filter over the device list. The screens hold none yet; apply has nothing to filter.
 */
public class DeviceFilter
{
    public interface Callback
    {
    }

    public void apply()
    {
    }
}
