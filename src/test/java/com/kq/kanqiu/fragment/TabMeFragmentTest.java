/*
 * Checks the Me tab of MainActivity: user details refreshed from the backend, daily sign-in and
 * tickets, the function rows that open other screens, the picture-in-picture switch, and the
 * logged-out view after logout. meTab and row are also used by other tests to reach screens
 * started from this tab.
 */
package com.kq.kanqiu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.activity.WebActivity;
import com.kq.kanqiu.activity.user.FeedbackActivity;
import com.kq.kanqiu.activity.user.HistoryActivity;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.activity.user.MyDataActivity;
import com.kq.kanqiu.activity.user.SystemSetupActivity;
import com.kq.kanqiu.activity.user.TicketDetailsActivity;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TabMeFragmentTest extends AppTestBase {

    /** Shows the Me tab and returns its view, once the user info it asks for (when logged in) is back. */
    public static View meTab(MainActivity main) {
        // Holds the user object from before the click. When logged in, the wait ends once
        // UserManager holds a different object; when logged out, nothing is waited for.
        UserInfo before = UserManager.getUser();
        main.findViewById(R.id.rbMe).performClick();
        idle();
        if (before != null) waitFor(() -> UserManager.getUser() != before);
        // Index 5 of the fragment list is the Me tab.
        return main.getSupportFragmentManager().getFragments().get(5).getView();
    }

    public static String text(View me, int id) {
        return ((TextView) me.findViewById(id)).getText().toString();
    }

    /** Clicks the function row with that name and returns the screen it starts. */
    public static Intent row(MainActivity main, View me, String name) {
        ViewGroup rows = me.findViewById(R.id.llFunction);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row matches when its text before the first "|" equals name; every matching row is
            // clicked. If none matches, the result is null unless an earlier start was left
            // unread.
            if (texts(rows.getChildAt(i)).startsWith(name + "|")) rows.getChildAt(i).performClick();
        }
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void meTabRefreshesUserSignsInOnceAndListsTickets() throws Exception {
        UserInfo user = loggedInUser("13800030005");
        // A follow count of 7 saved locally must be replaced by the backend's 0 once the tab
        // refreshes.
        user.follow = 7;
        UserManager.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = meTab(main);
        assertEquals(user.nickname, text(me, R.id.tvUserName));
        assertEquals("ID：" + user.im_id, text(me, R.id.tvUserId));
        waitFor(() -> "0".equals(text(me, R.id.tvFollowNum)));
        assertEquals("0", text(me, R.id.tvTicketNum));
        me.findViewById(R.id.ibtnSign).performClick();
        waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        // The first sign-in adds 10 tickets; the second shows the already-signed toast at once,
        // with no wait.
        assertEquals("10", text(me, R.id.tvTicketNum));
        me.findViewById(R.id.ibtnSign).performClick();
        assertEquals("已经签到过了", ShadowToast.getTextOfLatestToast());
        me.findViewById(R.id.llTicket).performClick();
        TicketDetailsActivity tickets = Robolectric.buildActivity(TicketDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The ticket screen must list the sign-in entry with +10 once its data loads.
        waitFor(() -> texts(tickets.findViewById(android.R.id.content)).contains("每日签到|"));
        assertTrue(texts(tickets.findViewById(android.R.id.content)).contains("+10"));
    }

    @Test
    public void functionRowsOpenTheirScreensAndPipSwitchIsStored() throws Exception {
        loggedInUser("13800030006");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = meTab(main);
        Intent task = row(main, me, "任务中心");
        // The task center row opens WebActivity with its title in the "title" extra, and the web
        // screen shows that title.
        assertEquals("任务中心", task.getStringExtra("title"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, task).setup().get();
        assertEquals("任务中心", ((TextView) web.findViewById(R.id.tvTitleText)).getText().toString());
        assertEquals(MyDataActivity.class.getName(), row(main, me, "个人资料").getComponent().getClassName());
        assertEquals(HistoryActivity.class.getName(), row(main, me, "观看历史").getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), row(main, me, "意见反馈").getComponent().getClassName());
        assertEquals(SystemSetupActivity.class.getName(), row(main, me, "设置").getComponent().getClassName());
        me.findViewById(R.id.llExperience).performClick();
        assertEquals("我的等级", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
        me.findViewById(R.id.switchPip).performClick();
        // Tapping the switch stores true under SP_IS_PIP.
        assertTrue(SharedPrefs.getInstance().getBoolean("SP_IS_PIP", false));
    }

    @Test
    public void logoutInSettingsShowsLoggedOutMeTab() throws Exception {
        loggedInUser("13800030007");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        View me = meTab(main);
        SystemSetupActivity setup = Robolectric.buildActivity(SystemSetupActivity.class, row(main, me, "设置")).setup().get();
        setup.findViewById(R.id.btnOutLogin).performClick();
        assertTrue(setup.isFinishing());
        // The Me tab is checked after MainActivity pauses and resumes, as happens on returning
        // from settings.
        mc.pause().resume();
        assertEquals(View.VISIBLE, me.findViewById(R.id.llUserLogin).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.rlUserInfo).getVisibility());
        // Logged out, the ticket count shows "-" and the profile row leads to LoginActivity.
        assertEquals("-", text(me, R.id.tvTicketNum));
        assertEquals(LoginActivity.class.getName(), row(main, me, "个人资料").getComponent().getClassName());
    }
}
