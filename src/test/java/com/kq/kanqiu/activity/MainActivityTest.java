/*
 * Checks that each bottom tab of MainActivity shows its own fragment alone, that the fragment
 * manager holds exactly main.fragments, and that tvChat starts ChatActivity.
 */
package com.kq.kanqiu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void everyTabShowsAloneAndChatEntryOpensChat() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(main.findViewById(R.id.flContent)).contains("足球"));
        RadioGroup tabs = main.findViewById(R.id.rgTab);
        // Checking every fragment's isVisible after each tab is picked fails the test if two pages
        // show at once or a tab shows none.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.check(tabs.getChildAt(i).getId());
            idle();
            for (int j = 0; j < main.fragments.length; j++) {
                assertEquals(i == j, main.fragments[j].isVisible());
            }
        }
        // the live and match tabs keep their pages to themselves; the 比赛 tab has its own screen
        assertEquals(main.fragments.length, main.getSupportFragmentManager().getFragments().size());
        assertNull(main.fragments[3].getView().findViewById(R.id.tvUserName));
        main.findViewById(R.id.tvChat).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
    }
}
