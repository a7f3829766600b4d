/*
 * Gives a list widget one text row per camera, labelled with the camera's name or, when the name
 * is null, its SSID. setDevices swaps in a whole new list and then asks the widget to redraw. Each
 * row's position doubles as its item id.
 */
package com.prinotia.app.medicam.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotia.app.medicam.model.DiscoveredCamera;

import java.util.List;

/**
 * One row per discovered camera, showing its display name.
 */
public class DiscoveredDeviceAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    /**
     * Not final because setDevices replaces the reference instead of editing the list, so later
     * changes to a list handed in earlier no longer show.
     */
    private List<DiscoveredCamera> devices;

    public DiscoveredDeviceAdapter(Context context, List<DiscoveredCamera> devices)
    {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    public void setDevices(List<DiscoveredCamera> devices)
    {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return devices.size();
    }

    @Override
    public Object getItem(int position)
    {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses convertView when the widget recycles a row. The platform's simple_list_item_1
        // layout has a TextView as its root, which is why the cast holds for both the reused and
        // the new row.
        TextView row = (TextView)(convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(devices.get(position).getDisplayName());
        return row;
    }
}
