package com.dalmeria.inevent.helper;

import android.content.Context;
import android.text.format.DateUtils;

import com.dalmeria.inevent.R;

import java.util.Date;

/**
 * Times shown relative to now.
 */
public class TimeHelper {

    /**
     * "just now" within a minute either way; otherwise the platform's relative text in whole
     * minutes, hours or days ("5 minutes ago", "in 2 hours", "yesterday"), and the date for times
     * more than a week away.
     */
    public static String fromNow(Date date, Context ctx) {
        long now = System.currentTimeMillis();
        long time = date.getTime();
        if (Math.abs(now - time) < DateUtils.MINUTE_IN_MILLIS)
            return ctx.getString(R.string.time_just_now);
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
