/*
 * Covers casting a room's live stream to a UPnP renderer. The backend advertises renderers from
 * the upnp.renderers system property, as name=location pairs separated by semicolons, and records
 * the actions each renderer receives. castTo chains the steps the app needs: Wi-Fi as the active
 * network, the projection tap, the DLNAService that tap started, and the search dialog's device
 * grid, where a renderer is chosen by the text its row starts with.
 */
package com.kq.kanqiu.activity;

import static com.kq.kanqiu.activity.LiveDetailsActivityTest.openRoom;
import static com.kq.kanqiu.activity.LiveDetailsActivityTest.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.cyberlink.DLNAService;
import com.kq.kanqiu.cyberlink.DlnaManager;
import com.kq.kanqiu.view.Video.VideoPlayerManager;

import org.cybergarage.upnp.ControlPoint;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class DlnaCastingTest extends AppTestBase {

    /** The stand-in's renderers: "tv" accepts the actions, "off" refuses them. */
    @Before
    public void renderers() {
        // Set before each test so every search finds both renderers; the last test overwrites it
        // in the middle of its run.
        System.setProperty("upnp.renderers", "客厅电视=" + base + "renderer/tv;卧室电视=" + base + "renderer/off");
    }

    /**
     * Reports a connected network of the given type through the ConnectivityManager shadow; the
     * first test shows that a mobile network makes the projection tap refuse with a toast.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Taps the projection button on Wi-Fi, runs the search service it started and chooses the named renderer. */
    static void castTo(LiveDetailsActivity room, String name) {
        network(ConnectivityManager.TYPE_WIFI);
        room.projectionButton.performClick();
        Intent intent;
        // Started services are taken from the queue in order until the DLNAService intent comes
        // up, skipping any other service the room started before it.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!DLNAService.class.getName().equals(intent.getComponent().getClassName()));
        // Robolectric does not run a started service by itself, so the service is built from that
        // intent and its start command is called with start id 1.
        Robolectric.buildService(DLNAService.class, intent).create().startCommand(0, 1);
        GridView devices = room.getSupportFragmentManager().findFragmentByTag("SearchDLNADialog").getView().findViewById(R.id.gvDevice);
        // Both expected texts include the separator that follows each device name, so the full
        // name has to be shown.
        waitFor(() -> texts(devices).contains("客厅电视|") && texts(devices).contains("卧室电视|"));
        for (int i = 0; i < devices.getChildCount(); i++) {
            // Every row whose text starts with the name is clicked; a prefix match picks one row
            // here because neither name begins the other.
            if (texts(devices.getChildAt(i)).startsWith(name)) devices.performItemClick(devices.getChildAt(i), i, i);
        }
    }

    @Test
    public void offWifiIsRefusedThenChosenRendererGetsTheStreamAndPanelShows() {
        LiveDetailsActivity room = openRoom("101");
        waitFor(() -> player().isPlaying());
        network(ConnectivityManager.TYPE_MOBILE);
        room.projectionButton.performClick();
        assertEquals("您未连接到wifi，请连接wifi", ShadowToast.getTextOfLatestToast());

        castTo(room, "客厅电视");
        // The tv renderer must receive exactly two actions in order: the URI of room 101's hd
        // stream, then Play.
        waitFor(() -> backend.rendered("tv").size() == 2);
        assertEquals(Arrays.asList("SetAVTransportURI " + base + "live/101_hd.flv", "Play"), backend.rendered("tv"));
        assertEquals(View.VISIBLE, room.dlnaLayout.getVisibility());
        assertEquals(View.GONE, room.videoLayout.getVisibility());
        assertEquals("客厅电视", room.dlnaDeviceText.getText().toString());
        // Local playback is paused while the renderer plays, and closing the panel switches it
        // back to playing.
        assertEquals(VideoPlayerManager.STATE_PAUSED, player().getState());

        room.closeDlnaText.performClick();
        assertEquals(View.GONE, room.dlnaLayout.getVisibility());
        assertEquals(VideoPlayerManager.STATE_PLAYING, player().getState());
    }

    @Test
    public void refusingRendererSaysSoAndLocalPlaybackResumes() {
        LiveDetailsActivity room = openRoom("101");
        waitFor(() -> player().isPlaying());
        castTo(room, "卧室电视");
        waitFor(() -> "连接设备失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, room.dlnaLayout.getVisibility());
        assertEquals(View.VISIBLE, room.videoLayout.getVisibility());
        assertTrue(player().isPlaying());
    }

    @Test
    public void searchClosedByBackIgnoresDevicesFoundLater() {
        LiveDetailsActivity room = openRoom("101");
        network(ConnectivityManager.TYPE_WIFI);
        room.projectionButton.performClick();
        idle();
        ((DialogFragment) room.getSupportFragmentManager().findFragmentByTag("SearchDLNADialog")).getDialog().onBackPressed();
        idle();
        // After the dialog is dismissed by back, a separate search feeds a new renderer straight
        // into DlnaManager. The dialog must not come back when that device is added.
        System.setProperty("upnp.renderers", "书房电视=" + base + "renderer/tv");
        ControlPoint search = new ControlPoint();
        search.addDeviceChangeListener(DlnaManager.getInstance()::addDevice);
        search.start();
        assertNull(room.getSupportFragmentManager().findFragmentByTag("SearchDLNADialog"));
    }
}
