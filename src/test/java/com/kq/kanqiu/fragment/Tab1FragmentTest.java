/*
 * Opens MainActivity's schedule tab against the test backend and drives its five RacesListFragment
 * pages, their rows, live score updates and the calendar-backed booking flow through
 * AppointmentManager. The helpers share state in the main and tab fields: open must run first,
 * then page, row and box all read page 0 of that tab, while bookable calls open itself. Static
 * score state in MatchScoreManager is cleared before each test and UrlConfig.BASE_IP is put back
 * after each one, so tests do not leak into one another.
 */
package com.kq.kanqiu.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.kq.kanqiu.AppTestBase;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.activity.MainActivity;
import com.kq.kanqiu.activity.user.AppointmentActivity;
import com.kq.kanqiu.manager.AppointmentManager;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.MatchInfo;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.MatchScoreManager;
import com.kq.kanqiu.util.TimeUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The schedule (Tab1Fragment, RacesListFragment), live scores and bookings. */
public class Tab1FragmentTest extends AppTestBase {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    Tab1Fragment tab;
    /**
     * Counted by onEvent only while this test object is registered on the default EventBus; only
     * the live score test registers it.
     */
    int scoreActions;

    /** A fresh process: no scores known yet, no refresh running. */
    @Before
    public void freshScores() throws Exception {
        // Reflection nulls the private static singleton, so the next MatchScoreManager access
        // builds a new one instead of reusing scores from an earlier test in the same JVM.
        Field f = MatchScoreManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void restoreBase() {
        // The failed-load test points BASE_IP at a dead port; restoring it here also covers the
        // case where that test fails before it restores the address itself.
        UrlConfig.BASE_IP = base;
    }

    RacesListFragment page(int i) {
        // Null until the view pager has created that page, which is why the waits below check for
        // null first.
        return (RacesListFragment) tab.labels.get(i).fragment;
    }

    List<MatchInfo> open(boolean loaded) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbMatch).performClick();
        // Index 2 of the fragment manager's list is the schedule tab; this depends on the order in
        // which MainActivity adds its fragments (other tests use indexes 1, 4 and 5 for other
        // tabs).
        tab = (Tab1Fragment) main.getSupportFragmentManager().getFragments().get(2);
        // With loaded true, this waits until page 0 has laid out at least one row and returns that
        // page's match list; with false it returns null at once and leaves the waiting to the
        // caller.
        if (loaded) waitFor(() -> page(0) != null && page(0).matchList.getChildCount() > 0);
        return loaded ? page(0).matches : null;
    }

    static String day(List<MatchInfo> ms, int i) {
        // match_time holds epoch seconds; appending "000" gives milliseconds as a string before
        // formatting, e.g. "1700000000" becomes "1700000000000".
        return TimeUtil.formatDate(ms.get(i).match_time + "000");
    }

    View row(int p) {
        // Scrolling and idling make the RecyclerView bind a holder for p; without this,
        // findViewHolderForAdapterPosition returns null for rows that are off screen.
        page(0).matchList.scrollToPosition(p);
        idle();
        return page(0).matchList.findViewHolderForAdapterPosition(p).itemView;
    }

    @Test
    public void fivePagesWithDateHeadersFloatingDateAndPullRefresh() {
        List<MatchInfo> ms = open(true);
        String[] names = {"全部", "热门", "足球", "篮球", "其他"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], tab.labels.get(i).name);
            assertFalse(page(i).matches.isEmpty());
            for (MatchInfo m : page(i).matches) {
                // Page rules as checked here: page 0 takes every match and page 1 only those with
                // hot "1". Pages 2 to 4 go by match_type: "2" is football, "1" is basketball, and
                // anything else goes to the last page.
                String type = "2".equals(m.match_type) ? "足球" : "1".equals(m.match_type) ? "篮球" : "其他";
                assertTrue(i == 0 || (i == 1 ? "1".equals(m.hot) : names[i].equals(type)));
            }
        }
        // Since every match falls into exactly one type, pages 2 to 4 together must hold as many
        // matches as page 0.
        assertEquals(ms.size(), page(2).matches.size() + page(3).matches.size() + page(4).matches.size());
        for (int p = 0; p < ms.size(); p++) {
            boolean header = row(p).findViewById(R.id.tvDate).getVisibility() == View.VISIBLE;
            // The date header shows on the first row and on any row whose day differs from the row
            // before it; three matches on one day give a single header, over the first of them.
            assertEquals(p == 0 || !day(ms, p).equals(day(ms, p - 1)), header);
            // The floating date view must show the day of the first visible row and be wide enough
            // to fit that text.
            int first = ((LinearLayoutManager) page(0).matchList.getLayoutManager()).findFirstVisibleItemPosition();
            assertEquals(day(ms, first), page(0).dateView.getText().toString());
            assertTrue(page(0).dateView.getWidth() >= page(0).dateView.getPaint().measureText(day(ms, first)));
        }
        pullToRefresh(tab.refreshLayout);
        // The != compares references: a refresh must install a new list object, not keep the old
        // one.
        waitFor(() -> page(0).matches != ms && page(4).matches.size() > 0);
    }

    @Test
    public void failedLoadShowsErrorAndRetryReloads() {
        // Port 1 on loopback refuses connections, so every page load fails.
        UrlConfig.BASE_IP = "http://127.0.0.1:1/";
        open(false);
        waitFor(() -> page(0) != null && !texts(page(0).getView().findViewById(R.id.errorLayout)).isEmpty());
        // The address is restored before the retry click so that the reload reaches the backend.
        UrlConfig.BASE_IP = base;
        page(0).getView().findViewById(R.id.errorLayout).performClick();
        waitFor(() -> page(0).matchList.getChildCount() > 0);
        // A single retry on page 0 must clear the error layout on all five pages.
        for (int i = 0; i < 5; i++) assertEquals(View.GONE, page(i).getView().findViewById(R.id.errorLayout).getVisibility());
    }

    @Subscribe
    public void onEvent(EvenbusMessage m) {
        // Other EvenbusMessage actions are ignored, so the count reflects score changes only.
        if (MatchScoreManager.SCORE_CHANGE_ACTION.equals(m.action)) scoreActions++;
    }

    @Test
    public void liveScoresShowInRowsWithOneActionForAllChanges() {
        // Registered before the tab opens so the first score action is not missed, and
        // unregistered in finally so this object stops receiving events after the test.
        EventBus.getDefault().register(this);
        try {
            open(true);
            // 1001 (拜仁 3:2 多特) started 25 hours ago: the stand-in gives its final score
            waitFor(() -> texts(page(0).matchList.getChildAt(0)).contains("已结束|拜仁|3|2|多特"));
            // One action must cover the whole batch of changed scores, not one per match.
            assertEquals(1, scoreActions);
            // that row rebound to a started match with no score yet shows none of the old status
            page(0).matches.get(1).score_id = null;
            RecyclerView list = page(0).matchList;
            list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
            assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.tvMatchStatus)).getText().toString());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void tapOpensFirstAnchorsRoomAvatarOpensItsRoomNoAnchorSays() {
        List<MatchInfo> ms = open(true);
        row(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ms.get(0).list.get(0).room_num, next.getStringExtra("room_num"));
        // Finds the first match with at least two anchors; the loop runs past the end of the list
        // if there is none.
        int p = 0;
        while (ms.get(p).list.size() < 2) p++;
        ((RecyclerView) row(p).findViewById(R.id.rvAnchor)).getChildAt(1).performClick();
        assertEquals(ms.get(p).list.get(1).room_num, shadowOf(main).getNextStartedActivity().getStringExtra("room_num"));
        ms.get(0).list = new ArrayList<>();
        row(0).performClick();
        assertEquals("暂无主播播放此赛程", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so null here means the click started
        // nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The schedule's first match not started yet (its booking box is shown). */
    MatchInfo bookable() {
        List<MatchInfo> ms = open(true);
        int p = 0;
        while ("0".equals(ms.get(p).status)) p++;
        row(p);
        return ms.get(p);
    }

    CheckBox box(MatchInfo m) {
        // Looked up again on every call by the match's position, since the row's holder can be
        // rebound after a click.
        return row(page(0).matches.indexOf(m)).findViewById(R.id.cbAppointment);
    }

    /** Calendar permission granted and one writable calendar on the device. */
    void calendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The fake calendar cursor always has a first row and returns 7 for every long column, so
        // the booking code finds calendar id 7, which the booking test then expects as
        // CALENDAR_ID; close does nothing.
        shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public long getLong(int column) { return 7; }
            @Override public void close() { }
        });
    }

    ContentValues inserted(android.net.Uri uri) {
        // Returns the values of the first insert on that URI, or null if there was none.
        for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements())
            if (s.getUri().equals(uri)) return s.getContentValues();
        return null;
    }

    @Test
    public void bookingAddsReminderMeTabCountsAndMyBookingsCancels() throws Exception {
        loggedInUser("13800020001");
        calendar();
        MatchInfo m = bookable();
        // Index 5 is the Me tab's fragment; its booking count must follow bookings without the tab
        // being reopened.
        TextView count = main.getSupportFragmentManager().getFragments().get(5).getView().findViewById(R.id.tvAppointmentNum);
        assertEquals("0", count.getText().toString());
        box(m).performClick();
        assertTrue(box(m).isChecked());
        assertEquals("已预约", box(m).getText().toString());
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        ContentValues event = inserted(CalendarContract.Events.CONTENT_URI);
        assertTrue(event.getAsString(CalendarContract.Events.TITLE).contains(m.home_name + "VS" + m.visiting_name));
        // DTSTART is in milliseconds, so it is match_time in seconds times 1000; for example
        // 1700000000 gives 1700000000000.
        assertEquals(Long.parseLong(m.match_time) * 1000, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(7, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertNotNull(inserted(CalendarContract.Reminders.CONTENT_URI));
        assertEquals("1", count.getText().toString());

        // Opens the booking list from the Me tab, then builds the activity from the started
        // intent, since Robolectric does not launch it on its own.
        TabMeFragmentTest.meTab(main).findViewById(R.id.llAppointment).performClick();
        AppointmentActivity bookings = Robolectric.buildActivity(AppointmentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = bookings.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(texts(list).contains(m.home_name + "|"));
        // Tapping the row's status opens a confirm dialog. Its positive button cancels the
        // booking, which removes the calendar event and sets the Me tab count back to 0.
        list.getChildAt(0).findViewById(R.id.tvMatchStatus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogPositive).performClick();
        idle();
        assertFalse(AppointmentManager.isAppointed(app, m.id));
        assertTrue(texts(bookings.findViewById(R.id.errorLayout)).contains("您没有预约任何比赛"));
        assertEquals(CalendarContract.Events.CONTENT_URI, shadowOf(app.getContentResolver()).getDeleteStatements().get(0).getUri());
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void withoutCalendarPermissionTheBoxGoesBackAndNothingIsBooked() {
        MatchInfo m = bookable();
        box(m).performClick();
        assertFalse(box(m).isChecked());
        assertEquals("请允许应用获取日程读写权限", ShadowToast.getTextOfLatestToast());
        assertFalse(AppointmentManager.isAppointed(app, m.id));
        assertNull(inserted(CalendarContract.Events.CONTENT_URI));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_CALENDAR));
    }

    @Test
    public void bookingsAreKeptByMatchIdAndCountedForListeners() {
        calendar();
        List<Integer> counts = new ArrayList<>();
        AppointmentManager manager = new AppointmentManager();
        // Each add or cancel reports the new total to the listener, so two adds followed by two
        // cancels give 1, 2, 1, 0.
        manager.setCountListener(counts::add);
        MatchInfo a = new MatchInfo(), b = new MatchInfo();
        a.id = "1008";
        b.id = "1009";
        a.match_time = b.match_time = "1700000000";
        // Both calls are static and keyed by match id, so cancelling "1008" leaves "1009" booked.
        AppointmentManager.addAppointment(app, a);
        AppointmentManager.addAppointment(app, b);
        AppointmentManager.cancelAppointment(app, a);
        assertEquals(1, manager.getAppointmentCount(app, null));
        assertFalse(AppointmentManager.isAppointed(app, "1008"));
        assertTrue(AppointmentManager.isAppointed(app, "1009"));
        AppointmentManager.cancelAppointment(app, b);
        assertEquals(Arrays.asList(1, 2, 1, 0), counts);
    }
}
