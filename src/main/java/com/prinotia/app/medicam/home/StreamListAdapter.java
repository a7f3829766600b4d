/*
 * Builds a row for each saved stream with its title, a state label and a remove control. It reads
 * the owner map to mark streams the user owns. The remove control passes the row's position back
 * to the hosting live streams activity.
 */
package com.prinotia.app.medicam.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.LiveStream;

import java.util.HashMap;
import java.util.List;

/**
 * One row per saved stream: its title, its state and a remove control.
 */
public class StreamListAdapter extends BaseAdapter
{
    private final Context context;
    private final List<LiveStream> streams;
    /**
     * Keyed by stream key. Only whether a key maps to a non-null value matters here; the value
     * itself is never read.
     */
    private final HashMap<String, String> ownedStreamKeys;

    public StreamListAdapter(Context context, List<LiveStream> streams, HashMap<String, String> ownedStreamKeys)
    {
        this.context = context;
        this.streams = streams;
        this.ownedStreamKeys = ownedStreamKeys;
    }

    @Override
    public int getCount()
    {
        return streams.size();
    }

    @Override
    public Object getItem(int position)
    {
        return streams.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_live_stream, parent, false);
        LiveStream stream = streams.get(position);
        ((TextView)row.findViewById(R.id.live_stream_title)).setText(stream.title);
        // The checks run in priority order. A stream with isOn false reads offline even if owned.
        // An on stream whose key has a non-null entry reads owned even if it is intranet.
        // Otherwise the label is intranet or plain on.
        int state = !stream.isOn ? R.string.live_stream_offline
                : ownedStreamKeys.get(stream.key) != null ? R.string.live_stream_owned
                : stream.intranet ? R.string.live_stream_intranet : R.string.live_stream_on;
        ((TextView)row.findViewById(R.id.live_stream_state)).setText(state);
        // A fresh listener is set on every bind, so a recycled row removes its current position
        // and not the one it was first built for.
        row.findViewById(R.id.live_stream_remove).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((LiveStreamsListActivity)context).removeStream(position);
            }
        });
        return row;
    }
}
