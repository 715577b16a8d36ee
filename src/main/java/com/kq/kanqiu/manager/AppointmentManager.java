/*
 * Keeps match appointments as one JSON map from match id to MatchInfo in SharedPrefs, and mirrors
 * each one as a calendar event with a reminder. addAppointment and cancelAppointment each load the
 * whole map, change it, save it and update the calendar. They then notify twice: an EventBus post
 * with the action and the match, then the new count to every instance that set a count listener.
 * All work is static; instances exist only to carry a count listener.
 */
package com.kq.kanqiu.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.MatchInfo;
import com.kq.kanqiu.net.NetDisposableInterface;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.TimeUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * 比赛预约：预约的比赛按 id 以 MatchInfo 的 JSON 存在本机，并在日历中加一条开赛提醒。
 * 调用前须已取得日历读写权限。
 */
public class AppointmentManager {
    /**
     * Actions posted on EventBus, with the affected MatchInfo as the object, after each add or
     * cancel.
     */
    public static final String APPOINTMENT_ADD_ACTION = "APPOINTMENT_ADD_ACTION";
    public static final String APPOINTMENT_CANCEL_ACTION = "APPOINTMENT_CANCEL_ACTION";

    private static final String SP_APPOINTMENTS = "SP_APPOINTMENTS";
    /**
     * The alert fires this many minutes before the event start, which is the match time.
     */
    private static final int REMINDER_MINUTES = 10;
    /**
     * Used as the name, account and owner of the local calendar created when no writable one
     * exists.
     */
    private static final String CALENDAR_ACCOUNT = "kanqiu";

    /**
     * 设置了数量监听的实例（弱引用，随持有者释放）
     */
    private static final Set<AppointmentManager> managers =
            Collections.newSetFromMap(new WeakHashMap<AppointmentManager, Boolean>());

    private AppointmentCountListener countListener;

    public interface AppointmentCountListener {
        void onCountChanged(int count);
    }

    /**
     * Adding the same instance again leaves the set unchanged, so a later call only replaces the
     * listener. Every access to the set locks on it.
     */
    public void setCountListener(AppointmentCountListener listener) {
        countListener = listener;
        synchronized (managers) {
            managers.add(this);
        }
    }

    /**
     * Returns the size of the stored map.
     */
    public int getAppointmentCount(Context context, NetDisposableInterface view) {
        return load().size();
    }

    public static boolean isAppointed(Context context, String id) {
        // A null id is never appointed.
        return id != null && load().containsKey(id);
    }

    public static void addAppointment(Context context, MatchInfo match) {
        Map<String, MatchInfo> appointments = load();
        // An existing entry with the same id is replaced, so the count reported afterwards is the
        // map size after the put.
        appointments.put(match.id, match);
        save(appointments);
        addReminder(context, match);
        onChanged(APPOINTMENT_ADD_ACTION, match, appointments.size());
    }

    public static void cancelAppointment(Context context, MatchInfo match) {
        Map<String, MatchInfo> appointments = load();
        // Cancelling an id that is not stored leaves the map unchanged, but still deletes matching
        // calendar events and notifies.
        appointments.remove(match.id);
        save(appointments);
        removeReminder(context, match);
        onChanged(APPOINTMENT_CANCEL_ACTION, match, appointments.size());
    }

    private static Map<String, MatchInfo> load() {
        String json = SharedPrefs.getInstance().getString(SP_APPOINTMENTS, null);
        Map<String, MatchInfo> appointments = null;
        if (json != null) {
            // A LinkedHashMap keeps appointments in the order they were added. Stored JSON that
            // parses to null also yields an empty map.
            appointments = new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, MatchInfo>>() {
            }.getType());
        }
        return appointments == null ? new LinkedHashMap<String, MatchInfo>() : appointments;
    }

    private static void save(Map<String, MatchInfo> appointments) {
        SharedPrefs.getInstance().put(SP_APPOINTMENTS, new Gson().toJson(appointments)).commit();
    }

    private static void onChanged(String action, MatchInfo match, int count) {
        EventBus.getDefault().post(new EvenbusMessage(action, match));
        List<AppointmentManager> list;
        synchronized (managers) {
            // The set is copied under the lock and the listeners run outside it, so a listener can
            // call setCountListener without changing the set during iteration.
            list = new ArrayList<>(managers);
        }
        for (AppointmentManager manager : list) {
            if (manager.countListener != null) {
                manager.countListener.onCountChanged(count);
            }
        }
    }

    private static long startMillis(MatchInfo match) {
        // match_time is in seconds; appending "000" turns it into milliseconds, e.g. 90 becomes
        // "90000".
        return TimeUtil.parseMillis(match.match_time + "000");
    }

    /**
     * 日历事件的标题，如 "2024-05-01 20:00将开始 AVSB 的比赛"
     */
    private static String reminderTitle(MatchInfo match) {
        return TimeUtil.formatTime(match.match_time + "000", "yyyy-MM-dd HH:mm")
                + "将开始 " + match.home_name + "VS" + match.visiting_name + " 的比赛";
    }

    private static void addReminder(Context context, MatchInfo match) {
        long calendarId = getCalendarId(context);
        // When no calendar is available, no reminder is added and no error is reported.
        if (calendarId < 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, reminderTitle(match));
        event.put(CalendarContract.Events.DESCRIPTION, match.title);
        // Start and end are the same instant, so the event has no length.
        event.put(CalendarContract.Events.DTSTART, startMillis(match));
        event.put(CalendarContract.Events.DTEND, startMillis(match));
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        // The event is inserted first because the reminder row needs its id, which is parsed from
        // the returned URI.
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return;
        }
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        reminder.put(CalendarContract.Reminders.MINUTES, REMINDER_MINUTES);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    private static void removeReminder(Context context, MatchInfo match) {
        // No event id is stored, so events are found by the same title and start time that
        // addReminder wrote, in any calendar. If match_time or the team names have changed since,
        // nothing matches.
        context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=?",
                new String[]{reminderTitle(match), String.valueOf(startMillis(match))});
    }

    /**
     * 第一个可写的日历；没有时建一个本地日历
     */
    private static long getCalendarId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // An access level of at least CAL_ACCESS_CONTRIBUTOR selects calendars this app can write
        // to; the first row wins.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                // Closed in finally, so the early return above still releases the cursor.
                cursor.close();
            }
        }
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, CALENDAR_ACCOUNT);
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_ACCOUNT);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "看球预约");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.RED);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDAR_ACCOUNT);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        calendar.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The calendar provider accepts calendar inserts only from a sync adapter, so the URI
        // carries CALLER_IS_SYNCADAPTER with the local account name and type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_ACCOUNT)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri created = resolver.insert(uri, calendar);
        // -1 signals that no calendar could be created, and addReminder then skips the event.
        return created == null ? -1 : ContentUris.parseId(created);
    }
}
