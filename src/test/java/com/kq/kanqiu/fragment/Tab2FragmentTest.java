/*
 * Opens the live tab of MainActivity and checks its pages of live rooms, the type tabs that switch
 * pages, and the error and retry path when the backend stops. openLiveTab waits for a room known
 * to be live to appear on page 0. pageTexts and withText read the views without failing on pages
 * that have not been created yet.
 */
package com.kq.kanqiu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URI;
import java.time.Duration;

public class Tab2FragmentTest extends AppTestBase {

    static Tab2Fragment openLiveTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbLive).performClick();
        // Index 1 of the fragment list is the live tab.
        Tab2Fragment tab2 = (Tab2Fragment) main.getSupportFragmentManager().getFragments().get(1);
        waitFor(() -> pageTexts(tab2, 0).contains("NBA 湖人vs勇士"));
        return tab2;
    }

    static String pageTexts(Tab2Fragment tab2, int index) {
        Fragment page = tab2.labels.get(index).fragment;
        // Empty while the page fragment or its view does not exist yet, so waits can poll before
        // the pager builds the page.
        return page == null || page.getView() == null ? "" : texts(page.getView());
    }

    static View withText(View v, String text) {
        // Depth-first search: returns the first TextView whose text equals text exactly, or null
        // if there is none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void eachTypeShowsItsLiveRoomsInTwoColumns() {
        Tab2Fragment tab2 = openLiveTab();
        String all = pageTexts(tab2, 0);
        for (String live : new String[]{"英超焦点战 曼城vs利物浦", "国家德比 皇马vs巴萨", "NBA 湖人vs勇士", "斯诺克大师赛决赛", "温网男单半决赛"}) {
            assertTrue(live, all.contains(live));
        }
        // This room appears in the not-started section of the follow test, so the live page must
        // leave it out.
        assertFalse(all.contains("CBA 广东vs辽宁"));
        RecyclerView rooms = tab2.labels.get(0).fragment.getView().findViewById(R.id.rvLive);
        View first = rooms.getChildAt(0), second = rooms.getChildAt(1), third = rooms.getChildAt(2);
        // Two columns: the first two rooms share a top and sit side by side, and the third starts
        // a lower row.
        assertEquals(first.getTop(), second.getTop());
        assertTrue(first.getLeft() < second.getLeft() && third.getTop() > first.getTop());

        // Tapping the type tab must move the pager to page 2.
        withText(tab2.tabTypeView, "篮球").performClick();
        idle();
        assertEquals(2, tab2.viewPager.getCurrentItem());
        String basketball = pageTexts(tab2, 2);
        assertTrue(basketball.contains("篮球|") && basketball.contains("NBA 湖人vs勇士"));
        assertFalse(basketball.contains("CBA 广东vs辽宁") || basketball.contains("英超焦点战 曼城vs利物浦"));
    }

    @Test
    public void pullWhileBackendDownShowsErrorThenRetryReloads() throws Exception {
        Tab2Fragment tab2 = openLiveTab();
        View error = tab2.labels.get(0).fragment.getView().findViewById(R.id.errorLayout);
        // Stopping the shared backend makes the refresh fail; finally restarts it on the port from
        // base so that later tests can still reach it.
        backend.stop();
        try {
            long t = SystemClock.uptimeMillis();
            View pull = tab2.refreshLayout;
            // A drag from y 100 to 600 in 10-pixel steps over 700 ms, long enough to set off pull
            // to refresh.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            for (int y = 110; y <= 600; y += 10) {
                pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
            // Advancing the looper one second runs the refresh layout's delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertTrue(texts(error).contains("网络异常，请检查您的网络状态！"));
        } finally {
            backend.start(URI.create(base).getPort());
        }
        // The retry must hide the error layout and load the rooms again.
        error.performClick();
        waitFor(() -> error.getVisibility() == View.GONE);
        assertTrue(pageTexts(tab2, 0).contains("NBA 湖人vs勇士"));
    }
}
