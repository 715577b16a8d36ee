/*
 * Opens rooms 102 and 301 in that order, then HistoryActivity from the Me tab's 观看历史 row, and
 * checks the list order and that the top row reopens its room.
 */
package com.kq.kanqiu.activity.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.activity.LiveDetailsActivityTest;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.fragment.TabMeFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryActivityTest extends AppTestBase {

    @Test
    public void roomsOpenedAreListedNewestFirstAndTapReopens() {
        LiveDetailsActivityTest.openRoom("102");
        LiveDetailsActivityTest.openRoom("301");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                TabMeFragmentTest.row(main, TabMeFragmentTest.meTab(main), "观看历史")).setup().get();
        ListView list = history.findViewById(R.id.listView);
        idle();
        // Room 301's title, opened last, must come before room 102's title, which is why the first
        // child is expected to start room 301.
        assertTrue(texts(list).matches(".*斯诺克大师赛决赛.*国家德比 皇马vs巴萨.*"));
        list.getChildAt(0).performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(LiveDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("301", next.getStringExtra("room_num"));
    }
}
