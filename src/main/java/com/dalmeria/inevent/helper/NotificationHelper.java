/*
 * Schedules one RTC_WAKEUP alarm for each upcoming lecture of an event, NOTICE_MILLIS before the
 * lecture starts. The alarm's broadcast reaches LectureAlarmReceiver, which creates the channel
 * when needed and posts the notification. Both the PendingIntent request code and the notification
 * id are the lecture's activityID, so a lecture has at most one notification showing.
 */
package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Offline push: a local notification shortly before each of the event's lectures that are still to
 * come, from the lectures stored for the event. Setting up again replaces the earlier alarms.
 */
public class NotificationHelper {

    public static final String CHANNEL_ID = "lectures";
    /** How long before a lecture begins its notification shows. */
    public static final long NOTICE_MILLIS = 10 * 60 * 1000;

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_ID = "activityID";

    public static void setupForEvent(Event event, Context ctx) {
        List<Lecture> lectures;
        try {
            lectures = ContentHelper.getDbHelper(ctx).getLectureDao().queryForEq("eventID", event.getEventID());
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Lecture times are the event's clock written as UTC, as UTCDate gives "now"; alarms run on real time.
        Calendar clock = Calendar.getInstance();
        // shift is how far UTCDate's reading lies from real time. Lecture times are compared with
        // now on the event's clock, and subtracting shift turns the alarm time back into real
        // epoch millis. With a shift of +3 h, a lecture stored at 14:00 gets its notice at 13:50
        // event time, which is 10:50 real time.
        long shift = UTCDate.convert(clock).getTimeInMillis() - clock.getTimeInMillis();
        long now = clock.getTimeInMillis() + shift;
        for (Lecture lecture : lectures) {
            long when = lecture.getDateBeginTS() - NOTICE_MILLIS;
            // Lectures whose notice time has already passed get no alarm, including ones already
            // under way.
            if (when <= now) {
                continue;
            }
            Intent intent = new Intent(ctx, LectureAlarmReceiver.class);
            intent.putExtra(EXTRA_TITLE, lecture.getName());
            intent.putExtra(EXTRA_ID, lecture.getActivityID());
            // Lectures with different activityIDs keep separate alarms. Setting up the same
            // lecture again updates its extras through FLAG_UPDATE_CURRENT.
            PendingIntent pending = PendingIntent.getBroadcast(ctx, lecture.getActivityID(), intent, flags());
            alarmManager.set(AlarmManager.RTC_WAKEUP, when - shift, pending);
        }
    }

    private static int flags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23. From API 31 on, a PendingIntent has to declare
            // its mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /** Shows the notification of one lecture; a tap opens the event home. */
    public static class LectureAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            // Notification channels exist only from API 26. Creating one that already exists has
            // no effect, so it is done on every broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notification_channel_lectures),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // A missing extra gives 0, which then serves as both the request code and the
            // notification id.
            int activityID = intent.getIntExtra(EXTRA_ID, 0);
            PendingIntent open = PendingIntent.getActivity(context, activityID,
                    new Intent(context, EventActivity.class), flags());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(context.getString(R.string.notification_lecture_soon))
                    .setAutoCancel(true)
                    .setContentIntent(open);
            manager.notify(activityID, builder.build());
        }
    }
}
