/*
 * Covers the live-stream list opened from home: the first-run demo row, adding streams by share
 * code, playing or refusing a tapped row, the saved server address and SSDP probing, deep links,
 * and row removal. Each test starts home, may point ServerPrefs at a server, and opens the list
 * through the intent home starts. The file at data holds what the test server answers, and tests
 * rewrite it to hide the SSDP answer or to break the list call. Rows are read through titles and
 * the shared LiveStreamStore, and periodic work is checked by moving the clock and then waiting.
 */
package com.prinotia.app.medicam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prinotia.app.medicam.AppHost;
import com.prinotia.app.medicam.R;
import com.prinotia.app.medicam.model.LiveStream;
import com.prinotia.app.medicam.model.RemoteStream;
import com.prinotia.app.medicam.util.LiveStreamStore;
import com.prinotia.app.medicam.util.ServerPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamsListActivityTest extends AppHost
{
    /**
     * Kept so that the SSDP test can pause and resume the opened list screen.
     */
    private ActivityController<LiveStreamsListActivity> controller;

    private LiveStreamsListActivity openLiveStreams()
    {
        // Home starts the list screen by intent; building the activity from that intent and
        // running setup brings it to the resumed state.
        click(home, R.id.home_live_streams_btn);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(LiveStreamsListActivity.class, intent).setup();
        return controller.get();
    }

    private static List<String> titles(LiveStreamsListActivity screen)
    {
        // Every item is cast to LiveStream, so the adapter must hold only streams; a list without
        // an adapter gives an empty list.
        ListAdapter adapter = ((ListView)screen.findViewById(R.id.live_streams_listview)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            titles.add(((LiveStream)adapter.getItem(i)).title);
        }
        return titles;
    }

    private static Callable<Boolean> listed(final LiveStreamsListActivity screen, final String title)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return titles(screen).contains(title);
            }
        };
    }

    private static Callable<Boolean> toastStartsWith(final String text)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // String.valueOf turns a missing toast into the text null, so the check returns
                // false rather than throwing.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text);
            }
        };
    }

    private static void tapRow(LiveStreamsListActivity screen, String title)
    {
        ListView list = (ListView)screen.findViewById(R.id.live_streams_listview);
        // The position indexes the titles, so the title must be listed; otherwise the click goes
        // to -1.
        int position = titles(screen).indexOf(title);
        list.performItemClick(null, position, position);
        idle();
    }

    /** The server's own streams, without its SSDP answer, so that nothing is probed by itself. */
    private void silenceSsdp() throws Exception
    {
        // Replaces every occurrence of the service type, so answers to the search no longer match
        // it and no host is probed.
        String json = new String(Files.readAllBytes(data.toPath()), "UTF-8");
        Files.write(data.toPath(), json.replace("urn:medicam:service:livestream:1", "urn:other").getBytes("UTF-8"));
    }

    @Test
    public void firstRunListsTheDemoStream() throws Exception
    {
        silenceSsdp();
        startHome(null);
        ServerPrefs.getInstance().setServerAddress("localhost");
        LiveStreamsListActivity screen = openLiveStreams();
        waitFor("the demo stream", listed(screen, "Fasmedo Live Demo"));
        // With nothing saved before, the store holds only the demo stream, with its share code.
        assertEquals(1, LiveStreamStore.getAll().size());
        assertEquals("fasmedo", LiveStreamStore.getAll().get(0).shareCode);
    }

    @Test
    public void addsStreamsByShareCode() throws Exception
    {
        silenceSsdp();
        startHome(null);
        ServerPrefs.getInstance().setServerAddress("localhost");
        // Offline, the add button shows the connect-to-internet dialog instead of the code prompt.
        setNetwork(false);
        LiveStreamsListActivity screen = openLiveStreams();
        waitFor("the demo stream", listed(screen, "Fasmedo Live Demo"));

        click(screen, R.id.toolbar_add_live_stream);
        assertEquals(screen.getString(R.string.live_event_connect_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        setNetwork(true);
        click(screen, R.id.toolbar_add_live_stream);
        answerDialog("WARD7CAM");
        // The code is typed in upper case here and in lower case next; the second is reported as a
        // duplicate, so matching ignores case and the store stays at two.
        waitFor("the typed stream", listed(screen, "Ward 7 Theatre"));

        click(screen, R.id.toolbar_add_live_stream);
        answerDialog("ward7cam");
        waitFor("the duplicate notice", toastStartsWith("This live stream is already in your list!"));
        assertEquals(2, LiveStreamStore.getAll().size());

        click(screen, R.id.toolbar_add_live_stream);
        answerDialog("abc");
        click(screen, R.id.toolbar_add_live_stream);
        answerDialog("nosuchcode");
        waitFor("the not-found notice", toastStartsWith("Share Code not found!"));
        // The short code was never looked up: only the long one gave a toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void tappedRowPlaysOwnedStreamAndRefusesOfflineDemo() throws Exception
    {
        silenceSsdp();
        startHome(null);
        ServerPrefs.getInstance().setServerAddress("localhost");
        setNetwork(true);
        LiveStreamsListActivity screen = openLiveStreams();
        waitFor("the demo stream", listed(screen, "Fasmedo Live Demo"));
        click(screen, R.id.toolbar_add_live_stream);
        answerDialog("ward7cam");
        waitFor("the typed stream", listed(screen, "Ward 7 Theatre"));

        // A refresh records the server's owned keys; the demo is moved last.
        advance(5000);
        Thread.sleep(500);
        idle();
        // After the 5 s refresh the typed stream comes first and the demo second.
        assertEquals("Fasmedo Live Demo", titles(screen).get(1));

        // A 500 from the list call marks the demo offline: not available.
        Files.write(data.toPath(), "broken".getBytes("UTF-8"));
        // The next refresh reads the broken file.
        advance(5000);
        Thread.sleep(500);
        idle();
        tapRow(screen, "Fasmedo Live Demo");
        assertEquals(screen.getString(R.string.live_event_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Tapping the offline demo opens no player.
        assertNull(shadowOf(screen).getNextStartedActivity());

        tapRow(screen, "Ward 7 Theatre");
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the stream's m3u8 URL as data, and the list screen finishes.
        assertEquals("action.VIEW", play.getAction());
        assertEquals("http://127.0.0.1/live/ward7.m3u8", play.getData().toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedServerAddressIsProbedForIntranetStreams() throws Exception
    {
        silenceSsdp();
        startHome(null);
        LiveStreamsListActivity screen = openLiveStreams();

        click(screen, R.id.live_server_edit_btn);
        // Edit mode shows the text field; saving then shows and stores the typed address.
        assertTrue(shown(screen, R.id.live_server_edit_text));
        ((android.widget.EditText)screen.findViewById(R.id.live_server_edit_text)).setText("127.0.0.1");
        click(screen, R.id.live_server_save_btn);
        assertEquals("127.0.0.1", text(screen, R.id.live_server_text_view));
        assertEquals("127.0.0.1", ServerPrefs.getInstance().getServerAddress());

        waitFor("the probe's streams", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Probing the saved address grows the store to three streams.
                return LiveStreamStore.getAll().size() == 3;
            }
        });
        // The next 5 s refresh brings them into the list, each marked intranet and on.
        advance(5000);
        waitFor("the intranet streams", listed(screen, "Lab 2 Bench"));
        for (LiveStream stream : LiveStreamStore.getAll())
        {
            assertTrue(stream.intranet && stream.isOn);
        }
        tapRow(screen, "Lab 2 Bench");
        assertEquals("http://127.0.0.1/live/lab2.m3u8", shadowOf(screen).getNextStartedActivity().getData().toString());
    }

    @Test
    public void emptyServerAddressShowsNone() throws Exception
    {
        startHome(null);
        ServerPrefs.getInstance().setServerAddress("localhost");
        LiveStreamsListActivity screen = openLiveStreams();
        click(screen, R.id.live_server_edit_btn);
        ((android.widget.EditText)screen.findViewById(R.id.live_server_edit_text)).setText("");
        click(screen, R.id.live_server_save_btn);
        // An empty address is stored as the empty string and shown as None.
        assertEquals("None", text(screen, R.id.live_server_text_view));
        assertEquals("", ServerPrefs.getInstance().getServerAddress());
    }

    @Test
    public void ssdpSearchEveryTenSecondsProbesAnsweringHosts() throws Exception
    {
        // silenceSsdp is not called, so the SSDP answer leads to a probe.
        startHome(null);
        LiveStreamsListActivity screen = openLiveStreams();
        waitFor("the SSDP answer's probe", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return LiveStreamStore.getAll().size() == 3;
            }
        });
        // searchCount counts SSDP rounds; the next 10 s tick must raise it.
        int probes = screen.searchCount;
        Thread.sleep(2500);
        advance(10000);
        waitFor("a second SSDP round", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return screen.searchCount > probes;
            }
        });

        // Paused and resumed within 10 s: a round at once, none more at the paused chain's tick.
        controller.pause();
        advance(5000);
        controller.resume();
        Thread.sleep(2500);
        idle();
        // Resuming runs a round at once; 5 s later the paused chain's 10 s would be up, but the
        // count must not move.
        int resumed = screen.searchCount;
        advance(5000);
        Thread.sleep(2500);
        idle();
        assertEquals(resumed, screen.searchCount);

        // Paused: neither the searches nor the 5 s refreshes go on.
        controller.pause();
        Thread.sleep(2500);
        int paused = screen.searchCount;
        // The same adapter object after 20 s shows that no refresh replaced the list.
        ListAdapter shownList = ((ListView)screen.findViewById(R.id.live_streams_listview)).getAdapter();
        advance(20000);
        Thread.sleep(2500);
        idle();
        assertEquals(paused, screen.searchCount);
        assertSame(shownList, ((ListView)screen.findViewById(R.id.live_streams_listview)).getAdapter());
    }

    @Test
    public void deepLinkAddsAndPlaysTheStream() throws Exception
    {
        silenceSsdp();
        // Home receives a view intent for a share link and passes it on to the list screen.
        startHome(new Intent(Intent.ACTION_VIEW, Uri.parse("medicam://share/ward7cam")));
        ServerPrefs.getInstance().setServerAddress("localhost");
        setNetwork(true);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveStreamsListActivity.class.getName(), intent.getComponent().getClassName());
        final LiveStreamsListActivity screen = Robolectric.buildActivity(LiveStreamsListActivity.class, intent).setup().get();
        waitFor("the player", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // peek leaves the intent queued, so getNextStartedActivity below still returns it.
                Intent play = shadowOf(screen).peekNextStartedActivity();
                return play != null && play.getComponent().getClassName().equals(VideoPlayerActivity.class.getName());
            }
        });
        assertEquals("http://127.0.0.1/live/ward7.m3u8", shadowOf(screen).getNextStartedActivity().getData().toString());
        boolean saved = false;
        for (LiveStream stream : LiveStreamStore.getAll())
        {
            // The deep-linked share code is saved as well as played.
            saved |= "ward7cam".equals(stream.shareCode);
        }
        assertTrue(saved);
    }

    @Test
    public void removeControlAndStreamInfoRefresh() throws Exception
    {
        silenceSsdp();
        startHome(null);
        ServerPrefs.getInstance().setServerAddress("localhost");
        // A stored stream with an outdated title; the server's info for its key replaces the
        // title.
        RemoteStream stale = new RemoteStream();
        stale.key = "ward7";
        stale.title = "Old title";
        stale.shareCode = "ward7cam";
        LiveStreamStore.add(stale);
        LiveStreamsListActivity screen = openLiveStreams();
        waitFor("the refreshed title", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return "Ward 7 Theatre".equals(LiveStreamStore.getAll().get(0).title);
            }
        });

        advance(5000);
        waitFor("the refreshed row", listed(screen, "Ward 7 Theatre"));
        ListView list = (ListView)screen.findViewById(R.id.live_streams_listview);
        // getView with a null convert view builds a fresh row; clicking its remove control deletes
        // the stream from both the store and the list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.live_stream_remove).performClick();
        idle();
        assertTrue(LiveStreamStore.getAll().isEmpty());
        assertFalse(titles(screen).contains("Ward 7 Theatre"));
    }
}
