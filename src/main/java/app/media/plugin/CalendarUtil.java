/*
 * Keeps one app-owned local calendar in the system calendar provider and writes events into it.
 * addEvent calls getOrCreateCalendarId, which looks the calendar up by name and account through
 * queryCalendarId. When none is found, it inserts the calendar with addCalendar and looks it up
 * again. The event row is then inserted and one alert reminder is attached to its ID, while
 * deleteCalendar removes a single event by ID and logs the outcome.
 */
package app.media.plugin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtil {

  /**
   * Tag passed to every Logger call in this class.
   */
  public static final String TAG = "f";

  //系统日历URI
  public static String calendarsUri = "content://com.android.calendar/calendars";
  /**
   * Events are inserted at this URI, and deleteCalendar appends an event ID to it to address one
   * row.
   */
  public static String eventsUri = "content://com.android.calendar/events";
  public static String remindersUri =
      "content://com.android.calendar/reminders";

  //自定义日历名，方便查找
  public static String calendarName = "boohee";
  /**
   * The account name is written into the calendar row and is also the second key that
   * queryCalendarId matches on, so changing it makes an existing calendar unfindable and a new one
   * gets created.
   */
  public static String accountName = "Magic";
  public static String displayName = "Magic账户";

  /**
   * 增加日历账户
   */
  public static long addCalendar(Context context) {

    TimeZone timeZone = TimeZone.getDefault();

    ContentValues value = new ContentValues();
    value.put(Calendars.NAME, calendarName);
    value.put(Calendars.ACCOUNT_NAME, accountName);
    value.put(Calendars.ACCOUNT_TYPE,
        CalendarContract.ACCOUNT_TYPE_LOCAL);
    value.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
    value.put(Calendars.VISIBLE, 1);
    value.put(Calendars.CALENDAR_COLOR, Color.BLUE);
    value.put(Calendars.CALENDAR_ACCESS_LEVEL,
        Calendars.CAL_ACCESS_OWNER);
    value.put(Calendars.SYNC_EVENTS, 1);
    value.put(Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
    value.put(Calendars.OWNER_ACCOUNT, accountName);
    value.put(Calendars.CAN_ORGANIZER_RESPOND, 0);

    Uri calendarUri = Uri.parse(calendarsUri);
    // The provider accepts inserts into the calendars table only from sync adapters, so the URI
    // carries the sync-adapter flag plus the same account name and type as the row values.
    calendarUri = calendarUri.buildUpon()
        .appendQueryParameter(
            android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
            "true")
        .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
        .appendQueryParameter(
            Calendars.ACCOUNT_TYPE,
            CalendarContract.ACCOUNT_TYPE_LOCAL).build();

    Uri result = context.getContentResolver().insert(calendarUri, value);
    // parseId reads the trailing numeric segment of the returned row URI; a null result maps to
    // -1, which getOrCreateCalendarId treats as failure.
    long id = result == null ? -1 : ContentUris.parseId(result);
    return id;
  }

  /**
   * 获取Calendar ID
   *
   * @return id
   */
  public static int getOrCreateCalendarId(Context context) {
    // Only the app's own calendar, found by its name and account, is used. It is added when
    // missing.
    int calendarId = queryCalendarId(context);
    if (calendarId >= 0) {
      return calendarId;
    } else {
      long addId = addCalendar(context);
      if (addId >= 0) {
        return queryCalendarId(context);
      } else {
        return -1;
      }
    }
  }

  /**
   * 查询Calendar ID
   *
   * @return calendarId
   */
  public static int queryCalendarId(Context context) {

    // Matches on both calendar name and account name; all columns are returned but only _ID is
    // read.
    Cursor cursor = context.getContentResolver().query(
        Uri.parse(calendarsUri), null, Calendars.NAME + " = ? AND " + Calendars.ACCOUNT_NAME + " = ?",
        new String[] {calendarName, accountName}, null);
    if (cursor == null) {
      if (cursor != null) {
        cursor.close();
      }
      return -1;
    }
    try {
      int count = cursor.getCount();
      // When several calendars match, the first row in the provider's default order is used.
      if (count > 0) {
        cursor.moveToFirst();
        return cursor.getInt(cursor
            .getColumnIndex(BaseColumns._ID));
      } else {
        return -1;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * 添加日历事件
   *
   * @param context          上下文
   * @param title            标题
   * @param description      描述
   * @param timeBegin        开始时间
   * @param timeEnd          结束时间
   * @param alarm            时间提醒(分钟)
   * @return id
   */
  public static long addEvent(Context context,
      String title, String description, long timeBegin, long timeEnd,
      int alarm) {
    if (context == null) {
      return -1;
    }
    int calId = getOrCreateCalendarId(context);
    if (calId < 0) {
      return -1;
    }

    Calendar mCalendar = Calendar.getInstance();
    mCalendar.setTimeInMillis(timeBegin);
    timeBegin = mCalendar.getTime().getTime();
    mCalendar.setTimeInMillis(timeBegin + 20 * 60 * 1000);
    mCalendar.getTime().getTime();

    ContentValues value = new ContentValues();
    value.put(Events.TITLE, title);
    value.put(Events.DESCRIPTION, description);
    value.put(Events.CALENDAR_ID, calId);
    value.put(Events.DTSTART, timeBegin);
    value.put(Events.DTEND, timeEnd);
    value.put(Events.HAS_ALARM, 1);
    // The event time zone is fixed to Asia/Shanghai, independent of the device zone stored on the
    // calendar row.
    value.put(Events.EVENT_TIMEZONE, "Asia/Shanghai");

    Uri newEvent = context.getContentResolver()
        .insert(Uri.parse(eventsUri), value);
    if (newEvent == null) {
      return -1;
    }
    // 事件提醒的设定
    ContentValues values = new ContentValues();
    values.put(Reminders.EVENT_ID, ContentUris.parseId(newEvent));

    // Reminder minutes count back from the event start, so alarm = 10 alerts ten minutes before
    // DTSTART.
    values.put(Reminders.MINUTES, alarm);
    values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
    Uri uri = context.getContentResolver().insert(
        Uri.parse(remindersUri), values);
    // -1 is also returned when only the reminder insert yields no URI; otherwise the event ID is
    // returned.
    if (uri == null) {
      return -1;
    }
    return ContentUris.parseId(newEvent);
  }

  /**
   * 删除日历事件
   *
   * @param context  上下文
   * @param eventID  事件ID
   */
  public static void deleteCalendar(Context context, long eventID) {
    if (context == null) {
      return;
    }
    try {
      Logger.info(TAG, "delete calendar id:" + eventID);
      // Deletes one event row, addressed by appending eventID to the events URI; the calendar
      // itself stays.
      Uri deleteUri = ContentUris.withAppendedId(
          Uri.parse(eventsUri), eventID);
      int rows = context.getContentResolver().delete(deleteUri, null,
          null);
      if (rows == -1) { //事件删除失败
        Logger.info(TAG, "delete calendar err:" + rows);
        return;
      }
      Logger.info(TAG, "delete calendar success:" + rows);
    } catch (Exception e) {
      Logger.info(TAG, "delete calendar err:");
    }
  }
}
