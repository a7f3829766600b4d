/*
 * Shows the user's saved live streams and lets them add a stream by share code, play one, or set a
 * local server address. onCreate wires the views and builds the first adapter. onResume restarts
 * the two handler loops, takes any pending deep-link URI as a share code, and probes the saved
 * server address. Background threads call LiveStreamApi, and most result paths reload the shared
 * streams list from LiveStreamStore and install a new StreamListAdapter over it and
 * ownedStreamKeys. probeServer is reached from the save button, from onResume and from each
 * discovery callback, and hands the address, the running searchCount and the current list to a
 * ServerProbeTask.
 */
package com.prinotia.app.medicam.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.DiscoveredCamera;
import com.prinotia.app.medicam.model.LiveStream;
import com.prinotia.app.medicam.model.RemoteStream;
import com.prinotia.app.medicam.util.BleScanThread;
import com.prinotia.app.medicam.util.LiveStreamApi;
import com.prinotia.app.medicam.util.LiveStreamStore;
import com.prinotia.app.medicam.util.NetworkChecker;
import com.prinotia.app.medicam.util.ServerPrefs;
import com.prinotia.app.medicam.util.ServerProbeTask;
import shared.camera.core.config.AppConfig;
import shared.camera.core.logging.AppLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists saved live streams, polls the stream API every 5 s and scans for local servers every 10 s
 * while in the foreground. onPause removes both loops' pending ticks, and the stopped flag gates
 * the scan loop.
 */
public class LiveStreamsListActivity extends AppCompatActivity
{
    private static final String TAG = LiveStreamsListActivity.class.getSimpleName();

    /**
     * Kept so the anonymous callbacks can build adapters and show messages without an outer-class
     * reference.
     */
    private Context context;

    private ListView streamListView;

    /**
     * Set by finish, onPause and onStop and cleared in onResume; startSsdpSearch checks it, so no
     * new scan or tick is scheduled after the screen leaves the foreground.
     */
    boolean stopped = false;

    /**
     * Starts at 1 and goes up by one after every probeServer call; it appears in each scan and
     * discovery log line and is passed to each ServerProbeTask, so logs and probe tasks share one
     * running number.
     */
    int searchCount = 1;

    /**
     * Each update path reassigns this from LiveStreamStore.getAll(), and refreshStreamList also
     * reorders it and clears isOn on an item; onCreate reloads it before first use.
     */
    private List<LiveStream> streams = LiveStreamStore.getAll();

    private TextView shareCodeTextView;

    private TextView serverTextView;
    private EditText serverEditText;
    private Button   editServerButton;
    private Button   saveServerButton;


    @Override
    public void finish()
    {
        super.finish();
        // The flag is set here as well as in onPause, so a scan tick that fires before onPause
        // finds it set and schedules nothing more.
        stopped = true;
    }


    @Override
    public void onBackPressed()
    {
        // Back is routed through finish so the stopped flag gets set.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.log(TAG, "onCreate()");

        context = this;

        setContentView(R.layout.activity_live_streams);

        // Add Back button to toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppConfig.getInstance().register(this);

        shareCodeTextView = findViewById(R.id.share_code_text_view);
        // The saved remote stream's share code is shown only when both the stream and its code are
        // present; otherwise the view keeps its layout text.
        RemoteStream savedStream = RemoteStream.getSavedStream();
        if (savedStream != null)
        {
            if (savedStream.shareCode != null)
                shareCodeTextView.setText(savedStream.shareCode);
        }

        // Add live stream dialog.
        findViewById(R.id.toolbar_add_live_stream).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAddStreamDialog();
            }
        });

        streamListView = findViewById(R.id.live_streams_listview);
        streams = LiveStreamStore.getAll();
        // With a null or empty store, the demo share code is looked up through searchShareCode;
        // the list is reloaded right after, and shareCodeCallback reloads and rebinds it again
        // when its result arrives.
        if (streams == null || streams.size() < 1)
        {
            // Default demo stream.
            searchShareCode("fasmedo");
            streams = LiveStreamStore.getAll();
        }

        // Live server address views.
        serverTextView = findViewById(R.id.live_server_text_view);
        serverEditText = findViewById(R.id.live_server_edit_text);

        // Get last used server address.
        String lastServerAddress = ServerPrefs.getInstance().getServerAddress();
        // Label and edit box both start from the saved address, so editing opens on the current
        // value.
        if (lastServerAddress != null && ! lastServerAddress.isEmpty())
        {
            // Found server address.
            serverTextView.setText(lastServerAddress);
            serverEditText.setText(lastServerAddress);
        }

        editServerButton = findViewById(R.id.live_server_edit_btn);
        saveServerButton = findViewById(R.id.live_server_save_btn);
        editServerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setServerEditMode(true);
            }
        });
        saveServerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String serverAddress = serverEditText.getText().toString();
                // An empty entry shows "None" but is still saved below, which stores an empty
                // address.
                if (serverAddress != null && ! serverAddress.isEmpty())
                {
                    serverTextView.setText(serverAddress);

                    // Only text matching Patterns.IP_ADDRESS is probed; a host name is shown and
                    // saved but not probed.
                    if (Patterns.IP_ADDRESS.matcher(serverAddress).matches())
                    {
                        probeServer(serverAddress);
                    }
                }
                else
                {
                    serverTextView.setText("None");
                }
                // Saved whether or not a probe ran, then the views return to display mode.
                ServerPrefs.getInstance().setServerAddress(serverAddress);
                setServerEditMode(false);
            }
        });

        // Runs on its own thread and writes updates into the store; the adapter built next uses
        // the list already loaded above.
        refreshStreamInfo();

        // ownedStreamKeys is declared further down, but as a field initializer it already exists
        // when onCreate runs; it stays empty until the first refreshStreamList result.
        streamListView.setAdapter(new StreamListAdapter(this, streams, ownedStreamKeys));
        streamListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Guards against a position past the current list, since a background refresh can
                // replace streams after the adapter was built.
                if (position < streams.size())
                {
                    try
                    {
                        final LiveStream selected = streams.get(position);
                        // An item plays when its key is in ownedStreamKeys or when it is an
                        // intranet stream marked on; any other item gets the not-available dialog.
                        if (selected != null && ownedStreamKeys.get(selected.key) != null || (selected.intranet && selected.isOn)){
                            NetworkChecker.check(LiveStreamsListActivity.this, new NetworkChecker.NetworkCheckCallback() {
                                @Override
                                public void onNetworkAvailable() {
                                    Intent intent = new Intent(LiveStreamsListActivity.this, VideoPlayerActivity.class);
                                    intent.setData(Uri.parse(selected.getPlaybackUrl()));
                                    intent.setAction("action.VIEW");
                                    startActivity(intent);
                                    // Unlike playStream, this path finishes the list, so Back from
                                    // the player does not return here.
                                    finish();
                                    AppLog.log(TAG, "play livestream");
                                }
                                @Override
                                public void onNetworkUnavailable() {
                                    showMessageDialog(R.string.live_event_connect_internet);
                                }
                            });
                        } else {
                            showMessageDialog(R.string.live_event_not_available );
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press is handled here; held-key repeats fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle action bar item clicks here. The action bar will
     * automatically handle clicks on the Home/Up button. If an
     * item is clicked, invoke finish() here to emulate Android's
     * Back button.
     *
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Emulate clicking Back button when user clicks on the Home/Up button.
        onBackPressed();
        // Every menu item, not only Home/Up, finishes the activity before the default handling
        // runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopped = true;
        // The codes are the ones handleMessage dispatches on: 1 is the refresh tick and 4 the scan
        // tick.
        handler.removeMessages(1);
        handler.removeMessages(4);
        AppLog.log(TAG, "onPause()");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppLog.log(TAG, "onResume()");

        // Cleared before startSsdpSearch, which returns without scanning or scheduling while the
        // flag is set.
        stopped = false;
        startSsdpSearch();
        startPeriodicRefresh();

        // The pending URI is read and cleared together, so it is handled on this resume only; its
        // path minus the leading slash is the share code, e.g. a path of "/abc123" fetches share
        // code "abc123".
        Uri pendingUri = AppConfig.getInstance().getPendingUri();
        AppConfig.getInstance().clearPendingUri();
        if (pendingUri != null && pendingUri.getPath() != null)
        {
            final String path = pendingUri.getPath();
            if (path != null && path.startsWith("/"))
            {
                String shareCode = path.substring(1);
                fetchStreamByShareCode(shareCode);
            }
        }

        // Probe last saved server.
        String lastServerAddress = ServerPrefs.getInstance().getServerAddress();
        // Unlike the save button, a missing or non-IP saved value is skipped here.
        if (lastServerAddress != null && Patterns.IP_ADDRESS.matcher(lastServerAddress).matches()) {
            probeServer(lastServerAddress);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stopped = true;
        AppLog.log(TAG, "onStop()");
    }

    /**
     * Each discovered camera's address is probed; the searchCount logged is the value before that
     * probe increments it.
     */
    private BleScanThread.BleScanListener ssdpListener = new BleScanThread.BleScanListener()
    {
        @Override
        public void onCameraDiscovered(DiscoveredCamera camera)
        {
            AppLog.log(TAG,"ssdp received (" + searchCount + ")");

            probeServer(camera.address);
        }
    };

    /**
     * Keys of streams the API reports as owned, stored as both key and value; refreshes add
     * entries and nothing here removes them, so a stream once seen as owned stays playable for the
     * life of the activity.
     */
    private HashMap<String, String> ownedStreamKeys = new HashMap<String, String>();

    /**
     * Built with the no-argument constructor, so messages are handled on the looper of the thread
     * that created the activity.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // Time to refresh.
                    startPeriodicRefresh();
                    break;
                case 4:
                    // Time to do SSDP search.
                    startSsdpSearch();
                    break;
            }
        }
    };

    private void refreshStreamList()
    {
        // Kick off a background task to perform the api call.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LiveStreamApi.fetchStreamList(new LiveStreamApi.StreamListCallback()
                {
                    @Override
                    public void onResult (List<RemoteStream> remoteStreams,
                                          int errorCode, Throwable ex)
                    {
                        // Reloaded on every result, even when the call failed and remoteStreams is
                        // null, so the changes below apply to a fresh list.
                        streams = LiveStreamStore.getAll();
                        if (remoteStreams != null)
                        {
                            for (RemoteStream stream : remoteStreams)
                            {
                                if (stream.owned)
                                {
                                    ownedStreamKeys.put(stream.key, stream.key);
                                }
                            }
                        }
                        // A 500 from the API marks the demo stream, matched by its title, as off;
                        // only the first item with that title changes.
                        if (errorCode == 500) {
                            for (LiveStream s : streams) {
                                if (s.title.equals("Fasmedo Live Demo")) {
                                    s.isOn = false;
                                    break;
                                }
                            }
                        }
                        // With one item or none there is nothing to reorder; e.g. titles [demo, A,
                        // B] become [A, B, demo], and if no title matches, swap stays false and
                        // the placeholder LiveStream is dropped.
                        if (streams.size() > 1 ){
                            // Move the demo stream to the end of the list.
                            LiveStream demoStream = new LiveStream();
                            boolean swap = false;
                            for (int i = 0; i< streams.size();i++) {
                                if (streams.get(i).title.equals("Fasmedo Live Demo")) {
                                    demoStream = streams.get(i);
                                    // Removing and then breaking at once keeps the index loop from
                                    // running over the shifted list.
                                    streams.remove(i);
                                    swap = true;
                                    break;
                                }
                            }
                            if (swap) {
                                streams.add(demoStream);
                            }
                        }
                        // A new adapter is installed rather than notifying the old one, because
                        // streams now points at a different list.
                        streamListView.setAdapter(new StreamListAdapter(context, streams, ownedStreamKeys));
                    }
                });
            }
        }).start();
    }


    private void startPeriodicRefresh()
    {
        refreshStreamList();
        // Rearms on every call, so refreshes come every 5 s until onPause removes the pending one.
        handler.sendEmptyMessageDelayed(1, 5000);
    }


    private void startSsdpSearch()
    {
        if (! stopped)
        {
            AppLog.log(TAG, "start M search (" + searchCount + ")");
            new BleScanThread(ssdpListener).start();
            // The rearm sits inside the stopped check, so once the flag is set the chain ends at
            // the next tick.
            handler.sendMessageDelayed(handler.obtainMessage(4), 10000);
        }
    }


    private LiveStreamApi.ShareCodeCallback shareCodeCallback = new LiveStreamApi.ShareCodeCallback()
    {
        @Override
        public void onResult(RemoteStream remoteStream, int error, Throwable ex)
        {
            // A duplicate is found by share code against the current list; a match shows a message
            // and skips the store, and in every case the list is reloaded, rebound and refreshed.
            if (remoteStream != null)
            {
                boolean found = false;
                for (LiveStream stream : streams)
                {
                    if (stream.shareCode.equals(remoteStream.shareCode))
                    {
                        found = true;
                        com.icatch.sbcapp.ExtendComponent.MessageHelper.show(context, "This live stream is already in your list!\n The stream title is "+remoteStream.title);
                        break;
                    }
                }
                if (! found)
                {
                    LiveStreamStore.add(remoteStream);
                }

                streams = LiveStreamStore.getAll();
                streamListView.setAdapter(new StreamListAdapter(context, streams, ownedStreamKeys));
                refreshStreamList();
            }
            else
            {
                // A null result, whatever the error code, still rebinds and refreshes before the
                // not-found message.
                streams = LiveStreamStore.getAll();
                streamListView.setAdapter(new StreamListAdapter(context, streams, ownedStreamKeys));
                refreshStreamList();
                com.icatch.sbcapp.ExtendComponent.MessageHelper.show(context, "Share Code not found!");
            }
        }
    };


    private void searchShareCode(String shareCode)
    {
        // Runs the lookup on the caller's thread: onCreate calls it on the main thread and the add
        // dialog from a worker thread.
        LiveStreamApi.lookupShareCode(shareCode, shareCodeCallback);
    }


    private void fetchStreamByShareCode(String shareCode)
    {
        // Kick off a background task to perform the api call.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Unlike searchShareCode, this path does not rebind the list; it stores the stream
                // if it is new and plays it at once.
                LiveStreamApi.lookupShareCode(shareCode, new LiveStreamApi.ShareCodeCallback()
                {
                    @Override
                    public void onResult(RemoteStream remoteStream, int error, Throwable ex)
                    {
                        if (remoteStream != null)
                        {
                            // Check if stream already exists.  Note that streams may be null.
                            LiveStream existingStream = null;
                            if (streams != null)
                            {
                                for (LiveStream stream : streams)
                                {
                                    // The argument comes first in equals, so items with a null
                                    // shareCode simply don't match.
                                    if (shareCode.equals(stream.shareCode))
                                    {
                                        existingStream = stream;
                                        break;
                                    }
                                }
                            }

                            // Start streaming.
                            if (existingStream == null)
                            {
                                LiveStreamStore.add(remoteStream);
                            }
                            // Plays the looked-up stream converted by toLiveStream, even when a
                            // stored item matched.
                            playStream(remoteStream.toLiveStream());
                        }
                        else
                        {
                            com.icatch.sbcapp.ExtendComponent.MessageHelper.show(context, "Share Code not found!");
                        }
                    }
                });
            }
        }).start();
    }


    private void probeServer(String ipAddress)
    {
        // A placeholder stream that carries only the probed address and the probe time.
        RemoteStream intranetStream = new RemoteStream();

        // Set current timestamp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Without the UTC zone, the literal 'Z' suffix would mark local time as UTC.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        intranetStream.timestamp = formatter.format(new Date());

        intranetStream.address = ipAddress;
        AppLog.log(TAG, "http://" + ipAddress + "/api/v1/streams");
        // The task gets the current searchCount and list and requests the streams API path on that
        // address; searchCount is then bumped so the next probe gets a new number.
        new ServerProbeTask(intranetStream, searchCount, streams).execute(
                new String[]{"http://" + ipAddress + "/api/v1/streams"});
        searchCount++;
    }


    private void playStream(final LiveStream stream)
    {
        // Opens the player only after the network check passes; unlike the tap path in onCreate,
        // the list stays on the back stack.
        NetworkChecker.check(this, new NetworkChecker.NetworkCheckCallback()
        {
            @Override
            public void onNetworkAvailable()
            {

                Intent intent = new Intent(LiveStreamsListActivity.this, VideoPlayerActivity.class);
                intent.setData(Uri.parse(stream.getPlaybackUrl()));
                intent.setAction("action.VIEW");
                startActivity(intent);


            }

            @Override
            public void onNetworkUnavailable()
            {
                showMessageDialog(R.string.live_event_connect_internet);
            }
        });
    }


    private void setServerEditMode(boolean mode)
    {
        // True shows the edit box and Save and hides the label and Edit; false does the reverse,
        // so exactly one pair is visible.
        serverTextView.setVisibility(mode ? View.GONE : View.VISIBLE);
        editServerButton.setVisibility(mode ? View.GONE : View.VISIBLE);
        serverEditText.setVisibility(mode ? View.VISIBLE : View.GONE);
        saveServerButton.setVisibility(mode ? View.VISIBLE : View.GONE);
    }


    private void showAddStreamDialog()
    {
        // The share-code dialog is offered only when the network check passes; otherwise the
        // connect-to-internet notice is shown.
        NetworkChecker.check(this, new NetworkChecker.NetworkCheckCallback()
        {
            @Override
            public void onNetworkAvailable()
            {
                final c.a.a.f_2.d_2 builder = new c.a.a.f_2.d_2(LiveStreamsListActivity.this);
                builder.h(R.string.title_add_live_event);
                builder.a(R.string.title_enter_share_code);
                builder.c(InputType.TYPE_CLASS_TEXT);
                builder.b(4, 64, R.color.primary);
                builder.j(R.color.primary);
                builder.g(R.string.action_add);
                builder.e(R.string.action_cancel);
                builder.f(R.color.primary);
                builder.d(R.color.primary);
                c.a.a.f_2.g_2 callback = new c.a.a.f_2.g_2()
                {
                    @Override
                    public void a(c.a.a.f_2 dialog, final CharSequence input)
                    {
                        // Kick off a background task to perform the api call.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Input is lowercased before lookup, e.g. "AbC" is searched as
                                // "abc", and the lookup runs off the main thread.
                                searchShareCode(String.valueOf(input).toLowerCase());
                            }
                        }).start();
                    }
                };
                builder.a("share code", null, callback);
                builder.c();
            }

            @Override
            public void onNetworkUnavailable()
            {
                showMessageDialog(R.string.live_event_connect_internet);
            }
        });
    }


    private void refreshStreamInfo()
    {
        // Fetches info for each stored stream by key on one worker thread and writes each non-null
        // result back to the store; failed fetches are ignored, and the list on screen is not
        // rebound here.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<LiveStream> streams = LiveStreamStore.getAll();
                for (LiveStream stream : streams)
                {
                    LiveStreamApi.fetchStreamInfo(stream.key, new LiveStreamApi.ShareCodeCallback()
                    {
                        @Override
                        public void onResult(RemoteStream result, int statusCode, Throwable error)
                        {
                            if (result != null)
                            {
                                LiveStreamStore.update(result);
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * resId is the message string; the callers here pass the not-available and connect-to-internet
     * strings.
     */
    public void showMessageDialog(int resId)
    {
        final c.a.a.f_2.d_2 builder = new c.a.a.f_2.d_2(this);
        builder.b(android.R.drawable.ic_dialog_alert);
        builder.j(R.color.primary);
        builder.h(R.string.title_notice);
        builder.a(resId);
        builder.g(R.string.ok);
        builder.f(R.color.primary);
        builder.b(false);
        builder.c();
    }


    public void removeStream(int position)
    {
        // Negative or too-large positions are ignored; otherwise the item is removed from the
        // store, and the list is reloaded, rebound and refreshed from the API.
        if (position >= 0 && position < streams.size())
        {
            LiveStream stream = streams.get(position);
            LiveStreamStore.remove(stream);

            streams = LiveStreamStore.getAll();
            streamListView.setAdapter(new StreamListAdapter(context, streams, ownedStreamKeys));
            refreshStreamList();
        }
    }
}
