/*
 * Opens SearchActivity from a MainActivity tab's search icon and checks a keyword hit, a blank
 * keyword and a miss. openSearch builds SearchActivity from the very intent MainActivity started;
 * search only types into etKeyword and taps btnSearch without waiting, so callers wait for the
 * result themselves.
 */
package com.kq.kanqiu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTestBase {

    /** Opens SearchActivity from the search icon of the tab at that index. */
    static SearchActivity openSearch(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.rgTab)).getChildAt(tab).performClick();
        idle();
        main.fragments[tab].getView().findViewById(R.id.ivSearch).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The started intent's class is checked before building from it, so a search icon that
        // opens another screen fails here rather than later.
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, next).setup().get();
    }

    static void search(SearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.etKeyword)).setText(keyword);
        search.findViewById(R.id.btnSearch).performClick();
    }

    /**
     * Searching 皇马 from tab 1 must give exactly one row, and tapping it must start
     * LiveDetailsActivity for room 102.
     */
    @Test
    public void keywordFromLiveTabFindsRoomAndTapOpensIt() {
        SearchActivity search = openSearch(1);
        search(search, "皇马");
        ListView list = search.findViewById(R.id.lvSearch);
        waitFor(() -> texts(list).contains("国家德比 皇马vs巴萨"));
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        Intent room = shadowOf(search).getNextStartedActivity();
        assertEquals(LiveDetailsActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("102", room.getStringExtra("room_num"));
    }

    @Test
    public void emptyKeywordIsRefusedAndNoResultIsSaid() {
        SearchActivity search = openSearch(2);
        // A keyword of only spaces must get the same toast as an empty one, so blanks count as no
        // keyword.
        search(search, "  ");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        search(search, "没有这个直播");
        View message = search.findViewById(R.id.tvSearchMessage);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        // The expected string ends with "|" after the message, matching how texts joins what it
        // collects.
        assertEquals("没有找到相关直播|", texts(message));
        assertEquals(0, ((ListView) search.findViewById(R.id.lvSearch)).getAdapter().getCount());
    }
}
