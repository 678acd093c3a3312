package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A counter of news shown on a screen ("event", "flow", "schedule" or "networking"). Table
 * "badge"; read by Gson from the server's badge list.
 */
@DatabaseTable(tableName = "badge")
public class Badge extends AbstractModel {

    @DatabaseField(id = true)
    private int badgeID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String target;
    @DatabaseField
    private int count;

    public Badge() {
    }

    public Badge(int badgeID, int eventID, int personID, String target, int count) {
        this.badgeID = badgeID;
        this.eventID = eventID;
        this.personID = personID;
        this.target = target;
        this.count = count;
    }

    /** Never null. */
    public String getTarget() {
        return target == null ? "" : target;
    }

    @Override
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getBadgeDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
