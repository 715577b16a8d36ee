/*
 * Starts MainActivity under Robolectric, waits for the home screen to load, then checks its banner
 * and its per-type sections. The banner is checked before the sections. Views are found by child
 * position, so a change in how the home layout nests its views breaks these lookups.
 */
package com.kq.kanqiu.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LiveHomeFragmentTest extends AppTestBase {

    @Test
    public void homeShowsAutoplayingBannerAndOneGridPerType() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewGroup home = main.findViewById(R.id.llHome);
        // The banner is the first child of the first child of the first child of llHome;
        // positions, not ids, locate it.
        ViewPager banner = (ViewPager) ((ViewGroup) ((ViewGroup) home.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(4, banner.getAdapter().getCount());
        // Advancing the main looper 3100 ms must move the banner from page 0 to page 1, so the
        // autoplay delay has to stay at or under 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, banner.getCurrentItem());
        String[] types = {"热门", "足球", "篮球", "其他"};
        // One child for the banner block plus one per type: 1 + 4 = 5.
        assertEquals(1 + types.length, home.getChildCount());
        for (int i = 0; i < types.length; i++) {
            ViewGroup section = (ViewGroup) home.getChildAt(i + 1);
            assertEquals(types[i], ((TextView) section.findViewById(R.id.tvName)).getText().toString());
            GridView grid = section.findViewById(R.id.gvLive);
            assertEquals(5, grid.getAdapter().getCount());
        }
    }
}
