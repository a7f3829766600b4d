/*
 * HTTP access to the live server's /api/v1 endpoints at the address from ServerPrefs. The public
 * fetch and lookup methods all go through request. request starts a new thread, GETs the path with
 * a 5000 ms timeout, parses a JSON array or object only on status 200, and posts one callback to
 * the main looper. get and parseStream are also public for direct use. On any exception, including
 * a missing address or bad JSON, the callback gets status -1, the exception and no data.
 */
package com.prinotia.app.medicam.util;

import android.os.Handler;
import android.os.Looper;

import com.prinotia.app.medicam.model.RemoteStream;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The live-stream API at the saved server address. Each call works on a background thread and
 * answers on the main thread with the HTTP status, or -1 and the error.
 */
public class LiveStreamApi
{
    public interface StreamListCallback
    {
        /**
         * remoteStreams is non-null only for a 200 reply whose body parsed as an array. A 404, for
         * example, arrives with null data, status 404 and a null exception.
         */
        void onResult(List<RemoteStream> remoteStreams, int errorCode, Throwable ex);
    }

    public interface ShareCodeCallback
    {
        /**
         * remoteStream follows the same rule, non-null only for a 200 reply whose body parsed as
         * one JSON object.
         */
        void onResult(RemoteStream remoteStream, int errorCode, Throwable ex);
    }

    /**
     * GETs url; returns the HTTP status and puts the reply's text in body[0].
     */
    public static int get(String url, String[] body, int timeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        // The same timeout, in milliseconds, bounds both the connect and each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try
        {
            int status = connection.getResponseCode();
            // For statuses of 400 and above the body is in the error stream. getErrorStream can
            // return null, which leaves body[0] as an empty string instead of failing.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            // The whole reply is decoded as UTF-8 whatever charset the server declares.
            body[0] = out.toString("UTF-8");
            return status;
        }
        finally
        {
            // disconnect runs even when reading throws, and the IOException still reaches the
            // caller.
            connection.disconnect();
        }
    }

    public static RemoteStream parseStream(JSONObject json)
    {
        RemoteStream stream = new RemoteStream();
        // optString and optBoolean give an empty string or false for missing keys. address stays
        // null, so toLiveStream marks the result as not intranet unless a caller sets address.
        stream.key = json.optString("key");
        stream.title = json.optString("title");
        stream.shareCode = json.optString("shareCode");
        stream.url = json.optString("url");
        stream.owned = json.optBoolean("owned");
        stream.isOn = json.optBoolean("isOn");
        return stream;
    }

    /**
     * GETs path on a background thread and answers on the main thread; array tells whether the
     * reply is a list of streams or one stream.
     */
    private static void request(final String path, final boolean array, final StreamListCallback listCallback,
                                final ShareCodeCallback streamCallback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<RemoteStream> streams = null;
                RemoteStream stream = null;
                int status;
                Throwable error = null;
                try
                {
                    String address = ServerPrefs.getInstance().getServerAddress();
                    if (address == null || address.isEmpty())
                    {
                        // Thrown so that the catch below turns a missing address into status -1
                        // with this exception.
                        throw new IllegalStateException("No live server address saved");
                    }
                    String[] body = new String[1];
                    status = get("http://" + address + "/api/v1/" + path, body, 5000);
                    // A status other than 200 falls through with no data and no error, and the
                    // callback gets that status.
                    if (status == 200 && array)
                    {
                        JSONArray json = new JSONArray(body[0]);
                        streams = new ArrayList<RemoteStream>();
                        for (int i = 0; i < json.length(); i++)
                        {
                            streams.add(parseStream(json.getJSONObject(i)));
                        }
                    }
                    else if (status == 200)
                    {
                        stream = parseStream(new JSONObject(body[0]));
                    }
                }
                catch (Exception e)
                {
                    // Overwrites any status get returned, so a 200 with a malformed body also
                    // arrives as -1.
                    status = -1;
                    error = e;
                }
                final List<RemoteStream> resultList = streams;
                final RemoteStream result = stream;
                final int resultStatus = status;
                final Throwable resultError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // array picks which callback runs. Each public caller passes null for the
                        // other callback, so the flag must match the callback that is non-null.
                        if (array)
                        {
                            listCallback.onResult(resultList, resultStatus, resultError);
                        }
                        else
                        {
                            streamCallback.onResult(result, resultStatus, resultError);
                        }
                    }
                });
            }
        }).start();
    }

    public static void fetchStreamList(StreamListCallback callback)
    {
        request("streams", true, callback, null);
    }

    public static void lookupShareCode(String shareCode, ShareCodeCallback callback)
    {
        request("share/" + shareCode, false, null, callback);
    }

    public static void fetchStreamInfo(String key, ShareCodeCallback callback)
    {
        request("streams/" + key, false, null, callback);
    }
}
