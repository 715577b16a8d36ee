/*
 * Tests the live room screen, reached as a user reaches it: from a room card on MainActivity's
 * live tab or in search results, found by the LiveInfo tag on the card's view. Its helpers are
 * shared by the chat, gift and casting tests. openRoom and open start the room from the intent the
 * card tap produced and wait for its details. player reads the shared VideoPlayerManager, imInRoom
 * runs the IM service and waits for the join, and get reads backend state over HTTP.
 */
package com.kq.kanqiu.activity;

import static com.kq.kanqiu.fragment.TabMeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.db.greendao.DaoHelper;
import com.kq.kanqiu.dialog.WXCodeDialog;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.model.im.ImMessage;
import com.kq.kanqiu.service.im.ImService;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;
import com.kq.kanqiu.view.Video.NELivePlayerService;
import com.kq.kanqiu.view.Video.VideoPlayerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class LiveDetailsActivityTest extends AppTestBase {

    /** Taps the room's card on MainActivity's live tab and opens the room it starts. */
    public static LiveDetailsActivity openRoom(String roomNum) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup tabs = main.findViewById(R.id.rgTab);
        // The live tab is the second button of the tab group.
        tabs.check(tabs.getChildAt(1).getId());
        return open(main, roomNum);
    }

    /** Taps the card of the room under the activity's window and opens the room it starts. */
    static LiveDetailsActivity open(Activity from, String roomNum) {
        // A one-element array lets the lambda keep the found card for use after the wait.
        View[] card = new View[1];
        waitFor(() -> (card[0] = find(from.getWindow().getDecorView(), roomNum)) != null);
        card[0].performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        LiveDetailsActivity room = Robolectric.buildActivity(LiveDetailsActivity.class, next).setup().get();
        // roomDetails is filled by the room's own request, so the room is returned only after that
        // request has completed.
        waitFor(() -> room.roomDetails != null);
        return room;
    }

    /**
     * Depth-first search of the view tree. It returns the first view whose tag is a LiveInfo with
     * this room number, or null, and looks into children only when the view itself does not match.
     */
    static View find(View v, String roomNum) {
        if (v.getTag() instanceof LiveInfo && roomNum.equals(((LiveInfo) v.getTag()).room_num)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), roomNum);
                if (f != null) return f;
            }
        }
        return null;
    }

    static VideoPlayerManager player() {
        return VideoPlayerManager.getInstance();
    }

    /** Runs the IM service the room started and waits until it is in the room (a join pushes the counters). */
    static void imInRoom(String room) {
        // The flag is an array so the receiver can set it; a type 3 message naming this room
        // counts as the join.
        boolean[] in = {false};
        // The receiver is registered before startIm, so a join broadcast sent right after the
        // start cannot be missed.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                ImMessage m = (ImMessage) i.getSerializableExtra("message");
                if ("3".equals(m.type) && room.equals(m.room)) in[0] = true;
            }
        }, new IntentFilter(ImService.ACTION_MESSAGE));
        startIm();
        waitFor(() -> in[0]);
    }

    /**
     * Blocking GET against the backend that returns the body as text. An IOException is rethrown
     * unchecked, so lambdas passed to waitFor can call it.
     */
    static String get(String path) {
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(base + path).build()).execute()) {
            return r.body().string();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void roomIsShownPlaysAndIsSavedToHistory() {
        LiveDetailsActivity room = openRoom("101");
        waitFor(() -> player().isPlaying());
        assertEquals("英超焦点战 曼城vs利物浦", room.titleText.getText().toString());
        assertEquals("球哥老王", room.anchorNameText.getText().toString());
        assertTrue(room.visitorsText.getText().toString().contains("粉丝:"));
        assertEquals("曼城", room.homeNameText.getText().toString());
        assertEquals("利物浦", room.visitingNameText.getText().toString());
        assertEquals(View.VISIBLE, room.matchView.getVisibility());
        // The room plays the hd stream of room 101 first.
        assertEquals(base + "live/101_hd.flv", player().getPlayUrl());
        assertEquals(View.VISIBLE, room.videoLayout.getVisibility());
        assertEquals(View.GONE, room.notAnchorLayout.getVisibility());
        assertEquals(View.GONE, room.videoProgress.getVisibility());
        // Opening the room saves it to the local history table, keyed by room number.
        assertNotNull(DaoHelper.getInstance(room).daoSession.getLiveInfoDao().load("101"));
        Intent service;
        // Started services are taken from the queue until the player service appears, which shows
        // the room started it.
        do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!NELivePlayerService.class.getName().equals(service.getComponent().getClassName()));
        // Clearing match_info and refreshing must hide the match view, the case of a room without
        // a match.
        room.roomDetails.match_info = null;
        room.refreshMatchInfo();
        assertEquals(View.GONE, room.matchView.getVisibility());
    }

    @Test
    public void clarityListSwitchesToTheOtherStream() {
        LiveDetailsActivity room = openRoom("101");
        room.switchLineText.performClick();
        idle();
        ListView list = room.getSupportFragmentManager().findFragmentByTag("VideoClarityListDialog").getView()
                .findViewById(R.id.lvDialogList);
        // Two clarities are offered; choosing item 1 plays the sd stream, and the line button then
        // shows that clarity's name.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(() -> player().isPlaying());
        assertEquals(base + "live/101_sd.flv", player().getPlayUrl());
        assertEquals("流畅", room.switchLineText.getText().toString());
    }

    @Test
    public void roomNotLiveShowsRecommendationAndTapSwitchesToIt() {
        SearchActivity search = SearchActivityTest.openSearch(1);
        SearchActivityTest.search(search, "CBA");
        // Room 202 is reached through a CBA search and is not live.
        LiveDetailsActivity room = open(search, "202");
        View recommend = room.notAnchorLayout.findViewById(R.id.rlRecommend);
        waitFor(() -> recommend.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, room.notAnchorLayout.getVisibility());
        assertEquals(View.GONE, room.videoLayout.getVisibility());
        assertTrue(texts(room.notAnchorLayout).startsWith("主播不知道去哪儿了，看看其他直播|"));
        // The recommended room is held as the layout's tag; its number and title are compared with
        // what is shown and with the intent the tap starts.
        String other = ((LiveInfo) room.notAnchorLayout.getTag()).room_num;
        assertTrue(texts(recommend).contains(((LiveInfo) room.notAnchorLayout.getTag()).title));

        room.notAnchorLayout.performClick();
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(other, next.getStringExtra("room_num"));
        // The started intent is handed to the same room through onNewIntent, which must reload it
        // for the new room number and play that room's hd stream.
        room.onNewIntent(next);
        waitFor(() -> room.roomDetails != null && player().isPlaying());
        assertEquals(other, room.roomNum);
        assertEquals(base + "live/" + other + "_hd.flv", player().getPlayUrl());
        assertEquals(View.GONE, room.notAnchorLayout.getVisibility());
        assertEquals(View.VISIBLE, room.videoLayout.getVisibility());
    }

    @Test
    public void followAsksLoginThenFollowsAndUnfollows() throws Exception {
        LiveDetailsActivity room = openRoom("102");
        room.followButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        loggedInUser("13800050001");
        // The follower count is kept before following: it must be one higher after the follow and
        // back to the same after the unfollow.
        String fans = room.roomDetails.room_info.follow + "";
        room.followButton.performClick();
        waitFor(() -> "已关注".equals(room.followText.getText().toString()));
        assertTrue(room.isFollowed);
        assertEquals(Integer.parseInt(fans) + 1, room.roomDetails.room_info.follow);
        // After the follow, the backend reports fc 1 for this user and room.
        assertTrue(get("api/v1/room_info/102?uid=" + UserManager.getUser().uuid).contains("\"fc\":1"));
        room.followButton.performClick();
        waitFor(() -> "＋关注".equals(room.followText.getText().toString()));
        assertEquals(Integer.parseInt(fans), room.roomDetails.room_info.follow);
    }

    @Test
    public void shareSendsLinkCopiesItAndReportsTheTask() throws Exception {
        UserInfo user = loggedInUser("13800050002");
        LiveDetailsActivity room = openRoom("101");
        room.shareButton.performClick();
        Intent send = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The same link is sent with ACTION_SEND and put on the clipboard, and the share task
        // later shows in the user's ticket data.
        assertEquals("http://m.sportsapp.example/room/101", send.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clip = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://m.sportsapp.example/room/101", clip.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> get("api/ticken_data/" + user.uuid).contains("分享直播间"));
    }

    @Test
    public void barrageShowsChatOnlyWhileSwitchedOn() {
        LiveDetailsActivity room = openRoom("101");
        imInRoom("101");
        // With the barrage switch on, a fan line reaches the danmaku view.
        backend.push("101", Map.of("type", "2", "room", "101", "uuid", "f1", "content", "好球！"));
        waitFor(() -> room.danmakuView.getTexts().contains("好球！"));
        View barrageSwitch = room.mediaController.findViewById(R.id.cbBarrage);
        barrageSwitch.performClick();
        backend.push("101", Map.of("type", "2", "room", "101", "uuid", "f1", "content", "关了看不见"));
        // With barrage off, the line still reaches the chat in the view pager. Waiting for it
        // there proves it arrived before checking that the danmaku view never got it.
        waitFor(() -> texts(room.viewPager).contains("关了看不见"));
        barrageSwitch.performClick();
        backend.push("101", Map.of("type", "2", "room", "101", "uuid", "f1", "content", "又看见了"));
        waitFor(() -> room.danmakuView.getTexts().contains("又看见了"));
        assertFalse(room.danmakuView.getTexts().contains("关了看不见"));
    }

    @Test
    public void fullscreenHidesDataLockKeepsControlsAwayAndBackLeavesFullscreen() {
        LiveDetailsActivity room = openRoom("101");
        waitFor(() -> player().isPlaying());
        // The fullscreen button's text switches between entering and leaving fullscreen.
        assertEquals("全屏", text(room.mediaController, R.id.ivFullScreen));
        room.mediaController.findViewById(R.id.ivFullScreen).performClick();
        assertTrue(room.mediaController.isFullScreen);
        assertEquals("退出全屏", text(room.mediaController, R.id.ivFullScreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
        assertEquals(View.GONE, room.dataView.getVisibility());
        assertEquals(View.VISIBLE, room.lockCheckBox.getVisibility());
        // With the lock on, the controller stays hidden even after a touch on the video.
        room.lockCheckBox.performClick();
        assertEquals(View.GONE, room.mediaController.getVisibility());
        room.videoView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, room.mediaController.getVisibility());

        // Back in fullscreen only leaves fullscreen. The room stays, portrait and the data view
        // return, and the lock is cleared.
        room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(room.isFinishing());
        assertFalse(room.mediaController.isFullScreen);
        assertEquals("全屏", text(room.mediaController, R.id.ivFullScreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, room.getRequestedOrientation());
        assertEquals(View.VISIBLE, room.dataView.getVisibility());
        assertFalse(room.lockCheckBox.isChecked());
    }

    @Test
    public void fiveMinutesOfPlayingAreReported() throws Exception {
        UserInfo user = loggedInUser("13800050003");
        LiveDetailsActivity room = openRoom("101");
        waitFor(() -> player().isPlaying());
        // Main looper time moves 299 seconds, one short of five minutes. The sleep and idle let
        // any request already sent reach the backend before checking that nothing was reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        Thread.sleep(300);
        idle();
        assertFalse(get("api/ticken_data/" + user.uuid).contains("观看直播5分钟"));
        // Ten more seconds pass the five-minute mark, after which the report must reach the
        // backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> get("api/ticken_data/" + user.uuid).contains("观看直播5分钟"));
    }

    @Test
    public void firstBackKeyAsksAndKeepsTheRoom() {
        LiveDetailsActivity room = openRoom("101");
        // A down and then an up event are dispatched, as a real back press would send them. The
        // first press shows the window mode question and keeps the room open.
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("是否开启窗口模式播放"));
        assertFalse(room.isFinishing());
    }

    @Test
    public void firstLeaveAsksThenEntersPictureInPicture() {
        LiveDetailsActivity room = openRoom("101");
        waitFor(() -> player().isPlaying());
        room.backButton.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("是否开启窗口模式播放"));
        // Accepting stores SP_IS_PIP, enters picture in picture and brings MainActivity forward
        // with REORDER_TO_FRONT, while the room keeps running.
        ask.findViewById(R.id.tvDialogPositive).performClick();
        assertTrue(SharedPrefs.getInstance().getBoolean("SP_IS_PIP", false));
        assertTrue(room.isInPictureInPictureMode());
        assertFalse(room.isFinishing());
        Intent main = shadowOf(room).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void wxCodePushForThisRoomShowsTheDialog() {
        LiveDetailsActivity room = openRoom("101");
        imInRoom("101");
        // A push naming room 102, sent on room 101's channel, must be ignored. The one naming room
        // 101 opens a WXCodeDialog.
        backend.push("101", Map.of("type", "7", "room", "102", "title", "别的房间", "notice", "不显示"));
        backend.push("101", Map.of("type", "7", "room", "101", "title", "关注公众号", "img", base + "img/wx.png",
                "notice", "扫码领看球币", "push_type", "1"));
        java.util.function.Supplier<Object[]> dialogs = () -> room.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WXCodeDialog).toArray();
        waitFor(() -> dialogs.get().length > 0);
        // After the first dialog appears, idle lets any pending push be handled, so a count of
        // exactly 1 shows the ignored push opened none.
        idle();
        assertEquals(1, dialogs.get().length);
        WXCodeDialog dialog = (WXCodeDialog) dialogs.get()[0];
        // The close button's text is removed so that only the title and the notice are compared.
        assertEquals("关注公众号|扫码领看球币|", texts(dialog.getView()).replace("关闭|", ""));
    }
}
