/*
 * Drives a live room opened through LiveDetailsActivityTest.openRoom and checks each of its pager
 * tabs: chat sending and pacing, the ranking panel, the effects switch, the data page, the anchor
 * card, the other-lives list and the anchor choice dialog. Small static helpers pick a tab, fetch
 * a dialog's view by tag, find a list row by its text and push room messages to the backend. Each
 * test then waits on rendered text through the base class's waitFor and texts. Tests that listen
 * on EventBus register this instance only around the step under check and unregister in finally,
 * so no subscriber is left behind for later tests.
 */
package com.kq.kanqiu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.fragment.LiveAnchorFragment;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.model.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

/** The room's tabs, ranking, effects and anchor choice, in a room opened from MainActivity. */
public class LiveRoomTabsTest extends AppTestBase {

    /**
     * Selects pager page i and calls idle() before reading the view, so the switch has been
     * processed; the page's view comes from room.fragments at the same index, which assumes that
     * list is in pager order.
     */
    static View tab(LiveDetailsActivity room, int i) {
        room.viewPager.setCurrentItem(i);
        idle();
        return room.fragments.get(i).getView();
    }

    /**
     * If no fragment has the tag, findFragmentByTag returns null and the getView call throws a
     * NullPointerException, failing the test at that point.
     */
    static View dialog(FragmentManager fm, String tag) {
        idle();
        return ((DialogFragment) fm.findFragmentByTag(tag)).getView();
    }

    /** The child of the list that shows text. */
    static View row(ViewGroup list, String text) {
        // Only direct children are checked, so in a ListView or RecyclerView only rows that are
        // laid out can match; the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /**
     * Opens the input dialog through tvInput, types, sends, and returns all chat texts afterwards
     * so callers can check whether the line appeared.
     */
    static String sendFromTab(LiveDetailsActivity room, View chat, String text) {
        chat.findViewById(R.id.tvInput).performClick();
        View input = dialog(room.getSupportFragmentManager(), "inputCommentDialog");
        ((EditText) input.findViewById(R.id.etComment)).setText(text);
        input.findViewById(R.id.tvSend).performClick();
        idle();
        return texts(chat);
    }

    /**
     * The same text fills both content and title, so whichever field a message type renders shows
     * it; as used here, type 6 is a gift and type 2 a chat line. time is in seconds, from
     * milliseconds / 1000.
     */
    static void push(String room, String type, String text) {
        backend.push(room, Map.of("type", type, "room", room, "uuid", "g1", "nickname", "路人", "content", text,
                "title", text, "num", "1", "gift_id", "1", "time", System.currentTimeMillis() / 1000));
    }

    /**
     * A second IM client in room 102 must read the sent line as a type 2 message carrying the
     * sender's uuid, and the input dialog must be gone. A second line sent right away is not shown
     * and the pacing toast about the ten-second gap appears.
     */
    @Test
    public void chatFromTheTabReachesTheRoomAndIsPaced() throws Exception {
        UserInfo me = loggedInUser("13800040011");
        LiveDetailsActivity room = LiveDetailsActivityTest.openRoom("102");
        startIm();
        View chat = tab(room, 0);
        // try-with-resources closes the second client even when an assertion fails.
        try (BufferedReader other = imClient("102")) {
            assertTrue(sendFromTab(room, chat, "t4 房间发言").contains("t4 房间发言"));
            assertTrue(room.getSupportFragmentManager().findFragmentByTag("inputCommentDialog") == null);
            String line = readUntil(other, "\"type\":\"2\"");
            assertTrue(line, line.contains("t4 房间发言") && line.contains(me.uuid));
            assertFalse(sendFromTab(room, chat, "第二句").contains("第二句"));
            assertEquals("发言频率过快,两次发言时间间隔不少于10秒", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The qiandao call and gift 2 in room 302 are posted over HTTP before the room opens, so the
     * week list already holds the user's row with 贡献 5 when the panel loads. The second radio
     * child switches to the wealth list, which has 看球币 entries and no 贡献 entries; the first
     * switches back. Tapping tvRanking again hides flRanking.
     */
    @Test
    public void rankingSwitchesBetweenWeekAndWealth() throws Exception {
        UserInfo me = loggedInUser("13800040012");
        OkHttpClient http = new OkHttpClient();
        post(http, "api/receive/" + me.uuid + "/qiandao", new FormBody.Builder().build());
        post(http, "api/user/give_gift", new FormBody.Builder().add("uuid", me.uuid).add("gift_id", "2")
                .add("room_id", "302").add("num", "1").build());
        LiveDetailsActivity room = LiveDetailsActivityTest.openRoom("302");
        View chat = tab(room, 0);
        chat.findViewById(R.id.tvRanking).performClick();
        waitFor(() -> texts(chat).contains(me.nickname + "|贡献 5"));
        RadioGroup group = chat.findViewById(R.id.rgRanking);
        group.getChildAt(1).performClick();
        waitFor(() -> texts(chat).contains("看球币 "));
        assertFalse(texts(chat).contains("贡献 "));
        group.getChildAt(0).performClick();
        idle();
        assertTrue(texts(chat).contains(me.nickname + "|贡献 5"));
        chat.findViewById(R.id.tvRanking).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.flRanking).getVisibility());
    }

    /**
     * Entering room 301 shows the welcome line and the user's nickname, and a pushed type 6 gift
     * shows as "送出 1 个鲜花". Unchecking cbGiftInto in the effects dialog clears
     * room.giftChatEnabled, after which gift lines are no longer shown.
     */
    @Test
    public void effectsSwitchHidesGiftLinesAndReachesTheActivity() throws Exception {
        UserInfo me = loggedInUser("13800040013");
        LiveDetailsActivity room = LiveDetailsActivityTest.openRoom("301");
        startIm();
        View chat = tab(room, 0);
        waitFor(() -> texts(chat).contains("欢迎进入直播间"));
        assertTrue(texts(chat).contains(me.nickname));
        push("301", "6", "鲜花");
        waitFor(() -> texts(chat).contains("送出 1 个鲜花"));
        chat.findViewById(R.id.tvEffects).performClick();
        // The effects dialog is looked up in the chat fragment's child fragment manager, not the
        // activity's.
        View effects = dialog(room.fragments.get(0).getChildFragmentManager(), "OpenEffectsDialog");
        effects.findViewById(R.id.cbGiftInto).performClick();
        idle();
        assertFalse(room.giftChatEnabled);
        push("301", "6", "啤酒");
        // The chat line pushed after the gift acts as a marker: once it shows, the gift pushed
        // just before it has had its turn, so its absence means it was filtered.
        push("301", "2", "礼物之后");
        waitFor(() -> texts(chat).contains("礼物之后"));
        assertFalse(texts(chat).contains("啤酒"));
    }

    /**
     * A guest sees the login prompt on the data tab, a toast and a LoginActivity start, and
     * tvErrorButton starts LoginActivity again. Once logged in, a newly opened room 101 loads
     * match_info.data_page into webData.
     */
    @Test
    public void dataTabShowsTheMatchPageOnlyToALoggedInUser() throws Exception {
        LiveDetailsActivity guest = LiveDetailsActivityTest.openRoom("101");
        View data = tab(guest, 1);
        assertTrue(texts(data).contains("登录后才能获取数据|立即登录"));
        assertEquals("登录后才能查看数据", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so the check after the button tap
        // sees only the start caused by that tap.
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        data.findViewById(R.id.tvErrorButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        loggedInUser("13800040014");
        LiveDetailsActivity room = LiveDetailsActivityTest.openRoom("101");
        WebView web = tab(room, 1).findViewById(R.id.webData);
        waitFor(() -> web.getUrl() != null);
        assertEquals(room.roomDetails.match_info.data_page, web.getUrl());
    }

    /**
     * Room 102's anchor tab shows the anchor card and a 曼城 match; tvFollowNum rises by one after
     * followButton is tapped and returns to its old value after a second tap.
     */
    @Test
    public void anchorTabShowsCardAndMatchesAndFollowsTheFollowEvent() throws Exception {
        loggedInUser("13800040015");
        LiveDetailsActivity room = LiveDetailsActivityTest.openRoom("102");
        View anchor = tab(room, 2);
        waitFor(() -> texts(anchor).contains("小李说球"));
        assertTrue(texts(anchor).contains("曼城"));
        TextView follows = anchor.findViewById(R.id.tvFollowNum);
        int before = Integer.parseInt(follows.getText().toString());
        room.followButton.performClick();
        waitFor(() -> follows.getText().toString().equals("" + (before + 1)));
        // an anchor tab still waiting for its room's details takes the next event without failing
        room.getSupportFragmentManager().beginTransaction().add(new LiveAnchorFragment(), "waiting").commitNow();
        // While registered, onFailedDispatch counts the SubscriberExceptionEvent that EventBus
        // posts by default when a subscriber throws, so the extra fragment throwing on the follow
        // event would show up as a nonzero count.
        EventBus.getDefault().register(this);
        try {
            room.followButton.performClick();
            waitFor(() -> follows.getText().toString().equals("" + before));
            assertEquals(0, failedDispatches);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Starts at zero, as JUnit makes a new instance for each test.
     */
    int failedDispatches;

    @Subscribe
    public void onFailedDispatch(SubscriberExceptionEvent event) {
        failedDispatches++;
    }

    /**
     * Room 101's other-lives list must show a row for 篮球老张, and tapping it starts a room with
     * room_num 201.
     */
    @Test
    public void otherLivesTabOpensTheTappedRoom() {
        LiveDetailsActivity room = LiveDetailsActivityTest.openRoom("101");
        RecyclerView list = tab(room, 3).findViewById(R.id.recyclerView);
        waitFor(() -> row(list, "篮球老张") != null);
        row(list, "篮球老张").performClick();
        assertEquals("201", shadowOf(room).getNextStartedActivity().getStringExtra("room_num"));
    }

    /**
     * A down and an up event at point (5,5), 50 ms apart, are dispatched to anchorRecycler, so
     * whatever sits under that point gets the tap and must open SelectAnchorDialog. Choosing 小李说球
     * in lvAnchor through performItemClick, with the row's position and id 0, must start room 102.
     */
    @Test
    public void anchorRowOpensTheChoiceAndTheChosenAnchorsRoom() {
        LiveDetailsActivity room = LiveDetailsActivityTest.openRoom("101");
        long t = SystemClock.uptimeMillis();
        room.anchorRecycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        room.anchorRecycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ListView anchors = dialog(room.getSupportFragmentManager(), "SelectAnchorDialog").findViewById(R.id.lvAnchor);
        View other = row(anchors, "小李说球");
        anchors.performItemClick(other, anchors.getPositionForView(other), 0);
        assertEquals("102", shadowOf(room).getNextStartedActivity().getStringExtra("room_num"));
    }
}
