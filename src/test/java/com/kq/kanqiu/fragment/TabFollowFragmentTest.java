/*
 * Opens the follow tab of MainActivity and checks it against follows stored on the backend. Logged
 * out, the tab shows a login prompt; logged in, it shows a list split into a live section and a
 * not-started section. Follows changed from an opened room reach the list by themselves, while
 * follows added straight on the backend show up only after a pull to refresh.
 */
package com.kq.kanqiu.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.FollowActivity;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class TabFollowFragmentTest extends AppTestBase {
    static final String LIVE = "英超焦点战 曼城vs利物浦", OFF = "CBA 广东vs辽宁";
    MainActivity main;

    TabFollowFragment follows() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbFollow).performClick();
        idle();
        // Index 4 of the fragment list is the follow tab.
        return (TabFollowFragment) main.getSupportFragmentManager().getFragments().get(4);
    }

    static void follow(UserInfo user, String room, String type) throws Exception {
        // Follows a room directly on the backend with a form post, bypassing the app's screens.
        post(new OkHttpClient(), "api/v1/user/follow_room/" + user.uuid,
                new FormBody.Builder().add("room_id", room).add("type", type).build());
    }

    @Test
    public void loggedOutPromptOpensLogin() {
        View tab = follows().getView();
        waitFor(() -> texts(tab).contains("您没有登录,请先登录|去登录|"));
        tab.findViewById(R.id.tvErrorButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followsInLiveAndNotStartedSectionsFollowRoomChangesRefreshAndMeTabList() throws Exception {
        UserInfo user = loggedInUser("13800020011");
        follow(user, "101", "1");
        follow(user, "202", "1");
        TabFollowFragment tab = follows();
        RecyclerView list = tab.getView().findViewById(R.id.rvFollow);
        // The pattern requires the live section header and LIVE to come before the not-started
        // header and OFF.
        waitFor(() -> texts(list).matches("直播中\\|.*" + LIVE + ".*\\|未开播\\|.*" + OFF + ".*"));

        // unfollow and follow again in the room opened from the list
        list.getChildAt(1).performClick();
        // The child clicked just before is the first room row, after the live header; its started
        // intent is built into the room screen here.
        LiveDetailsActivity room = Robolectric.buildActivity(LiveDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView followText = room.findViewById(R.id.tvFollowText);
        waitFor(() -> "已关注".equals(followText.getText().toString()));
        // Unfollowing in the room must drop LIVE from the list without a refresh; the second click
        // follows the room again.
        room.findViewById(R.id.rlFollow).performClick();
        waitFor(() -> texts(list).matches("未开播\\|.*" + OFF + ".*") && !texts(list).contains(LIVE));
        room.findViewById(R.id.rlFollow).performClick();
        waitFor(() -> texts(list).contains(LIVE));

        follow(user, "302", "1");
        // Room 302 was followed on the backend only, so it appears in the list only after the
        // pull.
        pullToRefresh(tab.refreshLayout);
        waitFor(() -> texts(list).contains("温网男单半决赛"));

        TabMeFragmentTest.meTab(main).findViewById(R.id.llFollow).performClick();
        FollowActivity activity = Robolectric.buildActivity(FollowActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The Me tab's follow row opens a screen showing the same two sections.
        waitFor(() -> texts(activity.findViewById(R.id.rvFollow)).matches("直播中\\|.*" + LIVE + ".*\\|未开播\\|.*" + OFF + ".*"));
    }
}
