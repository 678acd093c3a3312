package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * The event's schedule settings: duration "week" (one page per event day) or "year" (calendar).
 * Table "eventtool"; read by Gson from {"eventID": .., "duration": "week"|"year"}.
 */
@DatabaseTable(tableName = "eventtool")
public class EventTool extends AbstractModel {

    @DatabaseField(id = true)
    private int eventID;
    @DatabaseField
    private Duration duration;

    public EventTool() {
    }

    /** week: true for the day-paged schedule, false for the year calendar. */
    public EventTool(int eventID, boolean week) {
        this.eventID = eventID;
        this.duration = week ? Duration.week : Duration.year;
    }

    /** Never null; week when unset. */
    public Duration getDuration() {
        return duration == null ? Duration.week : duration;
    }

    @Override
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getEventToolDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public enum Duration {
        week, year
    }
}
