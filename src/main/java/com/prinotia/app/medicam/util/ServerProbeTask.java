/*
 * An AsyncTask whose doInBackground GETs urls[0] with a 3000 ms timeout, parses the body as a
 * stream array, saves each entry through LiveStreamStore.add and returns how many it parsed.
 * onPostExecute then logs that count beside the list size given at construction. Any failure,
 * including a status other than 200, yields 0.
 */
package com.prinotia.app.medicam.util;

import android.os.AsyncTask;

import com.prinotia.app.medicam.model.LiveStream;
import com.prinotia.app.medicam.model.RemoteStream;

import org.json.JSONArray;

import java.util.List;

import shared.camera.core.logging.AppLog;

/**
 * GETs a local server's stream list; each listed stream is stored (or replaces the saved one with
 * its key) as an intranet stream that is on, with the probe's address and timestamp.
 */
public class ServerProbeTask extends AsyncTask<String, Void, Integer>
{
    private static final String TAG = "ServerProbeTask";

    private final RemoteStream intranetStream;
    private final int searchCount;
    private final int listedCount;

    public ServerProbeTask(RemoteStream intranetStream, int searchCount, List<LiveStream> streams)
    {
        this.intranetStream = intranetStream;
        this.searchCount = searchCount;
        // Only the size is kept, for the log line; a null list counts as 0.
        this.listedCount = streams == null ? 0 : streams.size();
    }

    @Override
    protected Integer doInBackground(String... urls)
    {
        try
        {
            String[] body = new String[1];
            if (LiveStreamApi.get(urls[0], body, 3000) != 200)
            {
                // A reply other than 200 counts as zero streams found and is not logged.
                return 0;
            }
            JSONArray json = new JSONArray(body[0]);
            for (int i = 0; i < json.length(); i++)
            {
                RemoteStream stream = LiveStreamApi.parseStream(json.getJSONObject(i));
                // Copying the address makes toLiveStream mark each saved stream as intranet
                // whenever the probe's address is non-null.
                stream.address = intranetStream.address;
                stream.timestamp = intranetStream.timestamp;
                stream.isOn = true;
                LiveStreamStore.add(stream);
            }
            // If an entry fails to parse partway through, the entries before it are already saved
            // but the catch returns 0.
            return json.length();
        }
        catch (Exception e)
        {
            AppLog.d(TAG, "probe (" + searchCount + ") " + urls[0] + " failed: " + e);
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer found)
    {
        AppLog.d(TAG, "probe (" + searchCount + ") " + intranetStream.address + ": " + found + " streams, " + listedCount + " listed");
    }
}
