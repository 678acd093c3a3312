/*
 * Models an event row stored with OrmLite and filled by Gson from server objects. String getters
 * turn null into "", date getters give either the raw timestamp or the calendar day in UTC, and
 * saveToBD inserts or replaces the row keyed by eventID.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import java.sql.SQLException;

/**
 * An event. Table "event"; read by Gson from the server's event objects. dateBegin and dateEnd
 * are epoch milliseconds.
 */
@DatabaseTable(tableName = "event")
public class Event extends AbstractModel {

    /**
     * Primary key: saveToBD replaces any row with the same eventID, so calling setEventID
     * redirects the next save to another row.
     */
    @DatabaseField(id = true)
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;
    @DatabaseField
    private String place;
    @DatabaseField
    private String description;
    @DatabaseField
    private boolean automaticEnrollment;
    @DatabaseField
    private boolean filled;

    public Event() {
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getPlace() {
        return place == null ? "" : place;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public boolean isAutomaticEnrollment() {
        return automaticEnrollment;
    }

    /** True once the pre-qualification form is answered. */
    public boolean isFilled() {
        return filled;
    }

    public long getDateBeginTS() {
        return dateBegin;
    }

    public long getDateEndTS() {
        return dateEnd;
    }

    public LocalDate getDateBeginLD() {
        // The day is taken in UTC, not in the device's zone, so an event starting at 23:30 UTC
        // keeps that UTC day even on a device ahead of UTC.
        return new LocalDate(dateBegin, DateTimeZone.UTC);
    }

    public LocalDate getDateEndLD() {
        return new LocalDate(dateEnd, DateTimeZone.UTC);
    }

    @Override
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getEventDao().createOrUpdate(this);
        } catch (SQLException e) {
            // A failed save is only printed; callers get no exception or return value.
            e.printStackTrace();
        }
    }
}
