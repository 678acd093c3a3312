/*
 * Holds one room of an event as an ORMLite row, built either by Gson or from a server JSON object,
 * with its occupants kept in memory as a list and in the table as JSON text. A room read from the
 * server has people set and peopleJSON empty, while a room read from the table has the reverse.
 * getPeopleList bridges the two by parsing the text on first use, and saveToBD turns the list back
 * into text before writing the row.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A room. Table "lodging"; read by Gson from {lodgingID, eventID, name, description, capacity,
 * subscriptions, enrolled (the signed-in user is in it), people [person]}. people is kept in the
 * table as JSON text.
 */
@DatabaseTable(tableName = "lodging")
public class Lodging extends AbstractModel {

    @DatabaseField(id = true)
    private int lodgingID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private int capacity;
    @DatabaseField
    private int subscriptions;
    @DatabaseField
    private boolean enrolled;
    @DatabaseField
    private String peopleJSON;

    // As the server sends it; kept in peopleJSON by saveToBD.
    private List<Person> people;

    public Lodging() {
    }

    /**
     * Parses into a temporary instance and copies its fields, since a constructor cannot replace
     * itself; peopleJSON stays null until saveToBD fills it from people.
     */
    public Lodging(JsonObject json) {
        Lodging l = new Gson().fromJson(json, Lodging.class);
        lodgingID = l.lodgingID;
        eventID = l.eventID;
        name = l.name;
        description = l.description;
        capacity = l.capacity;
        subscriptions = l.subscriptions;
        enrolled = l.enrolled;
        people = l.people;
    }

    public int getLodgingID() {
        return lodgingID;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getSubscriptions() {
        return subscriptions;
    }

    public boolean isEnrolled() {
        return enrolled;
    }

    /** Never null. */
    public List<Person> getPeopleList() {
        if (people == null && peopleJSON != null && peopleJSON.length() > 0) {
            people = new Gson().fromJson(peopleJSON, new TypeToken<List<Person>>() {}.getType());
        }
        if (people == null) {
            people = new ArrayList<>();
        }
        return people;
    }

    @Override
    public void saveToBD(Context context) {
        // Only a list that is present overwrites the text, so saving a row read from the table
        // whose people were never loaded keeps its stored occupants.
        if (people != null) {
            peopleJSON = new Gson().toJson(people);
        }
        try {
            ContentHelper.getDbHelper(context).getLodgingDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
