package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * A one-to-one meeting slot. Table "meeting"; read by Gson from the server's meeting objects:
 * meetingID, eventID, dateBegin/dateEnd (epoch ms), person (the other person), status (the
 * signed-in user's status, -1 refused), spot, guests [{personName}]. The person and the guests
 * are kept in the table as JSON text.
 */
@DatabaseTable(tableName = "meeting")
public class Meeting extends SortableModel {

    @DatabaseField(id = true)
    private int meetingID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;
    @DatabaseField
    private int status;
    @DatabaseField
    private String spot;
    @DatabaseField
    private String personJSON;
    @DatabaseField
    private String guestsJSON;

    // As the server sends them; kept in personJSON and guestsJSON by saveToBD.
    private Person person;
    private JsonArray guests;

    public Meeting() {
    }

    public int getMeetingID() {
        return meetingID;
    }

    /** The other person; may be null. */
    public Person getPerson() {
        if (person == null && personJSON != null && personJSON.length() > 0) {
            person = new Gson().fromJson(personJSON, Person.class);
        }
        return person;
    }

    /** The user's status in this meeting (-1 = refused). */
    public int getStatus(Person user) {
        return status;
    }

    public String getSpot() {
        return spot == null ? "" : spot;
    }

    /** Items are objects with "personName"; never null. */
    public JSONArray getGuests() {
        String text = guests != null ? guests.toString() : guestsJSON;
        if (text != null && text.length() > 0) {
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    public long getDateBegin() {
        return dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    @Override
    protected long getBeginMillis() {
        return dateBegin;
    }

    /** True when the other person's name, a guest's name or the spot contains the query. */
    public boolean isSimilar(String lowerQuery, Context context) {
        Person p = getPerson();
        if (p != null && p.getName() != null && p.getName().toLowerCase().contains(lowerQuery)) {
            return true;
        }
        JSONArray list = getGuests();
        for (int i = 0; i < list.length(); i++) {
            JSONObject guest = list.optJSONObject(i);
            if (guest != null && guest.optString("personName").toLowerCase().contains(lowerQuery)) {
                return true;
            }
        }
        return getSpot().toLowerCase().contains(lowerQuery);
    }

    @Override
    public void saveToBD(Context context) {
        if (person != null) {
            personJSON = new Gson().toJson(person);
        }
        if (guests != null) {
            guestsJSON = guests.toString();
        }
        try {
            ContentHelper.getDbHelper(context).getMeetingDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
