/*
 * Keeps the saved streams as one JSON array string under the key streams in the live_streams
 * preferences file. Each change reads the whole list with getAll, edits that copy and writes it
 * all back with save. The public methods that do so are synchronized, so two edits cannot
 * interleave their reads and writes. Entries are matched by key.
 */
package com.prinotia.app.medicam.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinotia.app.medicam.model.LiveStream;
import com.prinotia.app.medicam.model.RemoteStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import shared.camera.core.config.AppConfig;

/**
 * The saved live streams, kept in SharedPreferences as JSON.
 */
public class LiveStreamStore
{
    /**
     * Held in memory only, so it is null again in a new process; remove does not clear it.
     */
    private static RemoteStream lastAdded;

    private static SharedPreferences prefs()
    {
        Context context = AppConfig.getInstance().getContext();
        // Null until some activity has called AppConfig.register. getAll treats that as an empty
        // list.
        return context == null ? null : context.getSharedPreferences("live_streams", Context.MODE_PRIVATE);
    }

    /**
     * A new list on every call; empty before the app has registered.
     */
    public static synchronized List<LiveStream> getAll()
    {
        List<LiveStream> streams = new ArrayList<LiveStream>();
        SharedPreferences prefs = prefs();
        if (prefs == null)
        {
            return streams;
        }
        try
        {
            // A missing key reads as an empty JSON array, giving an empty list.
            JSONArray array = new JSONArray(prefs.getString("streams", "[]"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                LiveStream stream = LiveStreamApi.parseStream(json).toLiveStream();
                // Restored from the stored flag because parseStream leaves address null, so
                // toLiveStream alone would mark every saved stream as not intranet.
                stream.intranet = json.optBoolean("intranet");
                streams.add(stream);
            }
        }
        catch (JSONException e)
        {
            // A malformed entry stops the loop; streams parsed before it are still returned.
            e.printStackTrace();
        }
        return streams;
    }

    private static void save(List<LiveStream> streams)
    {
        JSONArray array = new JSONArray();
        try
        {
            for (LiveStream stream : streams)
            {
                array.put(new JSONObject().put("key", stream.key).put("title", stream.title)
                        .put("shareCode", stream.shareCode).put("url", stream.url)
                        .put("intranet", stream.intranet).put("isOn", stream.isOn));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // commit writes synchronously, so a getAll right after this sees the new list.
        prefs().edit().putString("streams", array.toString()).commit();
    }

    /**
     * Appends the stream, or replaces the saved one with its key, and keeps it as the last one
     * saved.
     */
    public static synchronized void add(RemoteStream remoteStream)
    {
        List<LiveStream> streams = getAll();
        // Example: saving key k2 into [k1, k2] replaces the second entry in place, while saving k3
        // appends it, giving [k1, k2, k3].
        if (!replace(streams, remoteStream))
        {
            streams.add(remoteStream.toLiveStream());
        }
        save(streams);
        lastAdded = remoteStream;
    }

    /**
     * Replaces the saved stream that has the same key.
     */
    public static synchronized void update(RemoteStream remoteStream)
    {
        // Unlike add, an unknown key is ignored and nothing is written.
        List<LiveStream> streams = getAll();
        if (replace(streams, remoteStream))
        {
            save(streams);
        }
    }

    private static boolean replace(List<LiveStream> streams, RemoteStream remoteStream)
    {
        for (int i = 0; i < streams.size(); i++)
        {
            // Only the first match is replaced, so with duplicate keys the later copies stay as
            // they were.
            if (streams.get(i).key.equals(remoteStream.key))
            {
                // The replacement comes from toLiveStream, so intranet follows the new stream's
                // address and not the saved entry's flag.
                streams.set(i, remoteStream.toLiveStream());
                return true;
            }
        }
        return false;
    }

    public static synchronized void remove(LiveStream stream)
    {
        List<LiveStream> streams = getAll();
        for (int i = 0; i < streams.size(); i++)
        {
            if (streams.get(i).key.equals(stream.key))
            {
                streams.remove(i);
                break;
            }
        }
        // Written back even when no key matched, which leaves the stored list unchanged.
        save(streams);
    }

    public static RemoteStream getLastAdded()
    {
        return lastAdded;
    }
}
