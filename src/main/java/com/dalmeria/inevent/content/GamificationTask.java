/*
 * Keeps one gaming task of an event as an ORMLite row keyed by gamificationID, with null-safe name
 * and description and plain accessors for points and state. setDone and setDateDone change only
 * the object, so saveToBD has to follow them for the change to be stored.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A gaming task of the event. Table "gamificationtask"; read by Gson from {gamificationID,
 * eventID, name, description, points, done, confirmed, dateDone (epoch ms)}.
 */
@DatabaseTable(tableName = "gamificationtask")
public class GamificationTask extends AbstractModel {

    @DatabaseField(id = true)
    private int gamificationID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private int points;
    @DatabaseField
    private boolean done;
    @DatabaseField
    private boolean confirmed;
    @DatabaseField
    private long dateDone;

    public GamificationTask() {
    }

    public int getGamificationID() {
        return gamificationID;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public int getPoints() {
        return points;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Takes epoch milliseconds, the same unit as the server's dateDone; nothing in this class
     * reads the value back.
     */
    public void setDateDone(long millis) {
        this.dateDone = millis;
    }

    @Override
    public void saveToBD(Context context) {
        try {
            // Inserts or overwrites the row by gamificationID; a failure is only logged.
            ContentHelper.getDbHelper(context).getGamificationDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
