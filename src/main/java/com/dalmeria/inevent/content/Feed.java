/*
 * Holds one post of an event's feed as an ORMLite row keyed by feedID and gives the screens
 * null-free access to it. Every String getter passes its field through nn, so a value the server
 * or the table left null reads as an empty string, while the int fields default to 0. addComment
 * changes only the in-memory count, so saveToBD has to follow it for the new count to reach the
 * feed table.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A post of the event's feed. Table "feed" (id column "feedId"); read by Gson from the server's
 * post objects, whose keys are the field names below. date is unix seconds as a string; type is
 * "feed", "tw" or another value for facebook; comments is the comment count.
 */
@DatabaseTable(tableName = "feed")
public class Feed extends AbstractModel {

    /**
     * Primary key: createOrUpdate uses it to choose between insert and update, so a post saved
     * twice with the same feedID replaces the earlier row instead of adding a second one.
     */
    @DatabaseField(id = true, columnName = "feedId")
    private int feedID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String image;
    @DatabaseField
    private String photo;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String username;
    @DatabaseField
    private String type;
    @DatabaseField
    private String title;
    @DatabaseField
    private String text;
    @DatabaseField
    private String date;
    @DatabaseField
    private String picture;
    @DatabaseField
    private String video;
    @DatabaseField
    private String externalUrl;
    @DatabaseField
    private String externalTitle;
    @DatabaseField
    private String externalPicture;
    @DatabaseField
    private String actionUrl;
    @DatabaseField
    private String actionTitle;
    @DatabaseField
    private int comments;

    public Feed() {
    }

    /**
     * Maps null to "" so callers can use string methods or fill text views without null checks;
     * any non-null value, empty or not, passes through unchanged.
     */
    private static String nn(String s) {
        return s == null ? "" : s;
    }

    public int getFeedID() {
        return feedID;
    }

    public int getEventID() {
        return eventID;
    }

    public int getPersonID() {
        return personID;
    }

    public String getName() {
        return nn(name);
    }

    public String getType() {
        return nn(type);
    }

    public String getImage() {
        return nn(image);
    }

    public String getPhoto() {
        return nn(photo);
    }

    public String getHeadline() {
        return nn(headline);
    }

    public String getUsername() {
        return nn(username);
    }

    public String getTitle() {
        return nn(title);
    }

    public String getDate() {
        return nn(date);
    }

    public String getText() {
        return nn(text);
    }

    public String getPicture() {
        return nn(picture);
    }

    public String getVideo() {
        return nn(video);
    }

    public String getExternalUrl() {
        return nn(externalUrl);
    }

    public String getExternalTitle() {
        return nn(externalTitle);
    }

    public String getExternalPicture() {
        return nn(externalPicture);
    }

    public String getActionUrl() {
        return nn(actionUrl);
    }

    public String getActionTitle() {
        return nn(actionTitle);
    }

    public int getComments() {
        return comments;
    }

    /**
     * Raises the count by one in memory only; for example, a post read with comments 4 shows 5
     * after one call, and its row still holds 4 until saveToBD runs.
     */
    public void addComment() {
        comments++;
    }

    @Override
    public void saveToBD(Context context) {
        try {
            // Inserts the row when no row has this feedId, and otherwise overwrites every column
            // with this object's current values.
            ContentHelper.getDbHelper(context).getFeedDao().createOrUpdate(this);
        } catch (SQLException e) {
            // A database failure is only logged; the caller gets no sign that the row was not
            // written.
            e.printStackTrace();
        }
    }
}
