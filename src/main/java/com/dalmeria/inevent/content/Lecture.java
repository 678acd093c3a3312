package com.dalmeria.inevent.content;

// Server actions sent through DefAPI:
//   POST ?action=activity.bind&tokenID&activityID      enrol (200 ok, 406 full)
//   POST ?action=activity.dismiss&tokenID&activityID   leave (200 ok)

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An activity of the event. Table "lecture"; read by Gson from the server's activity objects.
 * dateBegin and dateEnd are stored and sent as epoch milliseconds. The "tags" and "speakers"
 * arrays are kept in the table as JSON text.
 */
@DatabaseTable(tableName = "lecture")
public class Lecture extends SortableModel {

    @DatabaseField(id = true)
    private int activityID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;
    @DatabaseField
    private int placeID;
    @DatabaseField
    private String placeName;
    @DatabaseField
    private String highlight;
    @DatabaseField
    private String approved;
    @DatabaseField
    private int oversize;
    @DatabaseField
    private String tagsJSON;
    @DatabaseField
    private String speakersJSON;

    // As the server sends them; kept in tagsJSON and speakersJSON by saveToBD.
    private JsonArray tags;
    private List<Speaker> speakers;

    private transient List<Tag> tagList;

    public Lecture() {
    }

    public int getActivityID() {
        return activityID;
    }

    public int getEventID() {
        return eventID;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    /** Begin time in epoch seconds. */
    public long getDate() {
        return dateBegin / 1000L;
    }

    public long getDateBeginTS() {
        return dateBegin;
    }

    public long getDateEndTS() {
        return dateEnd;
    }

    @Override
    protected long getBeginMillis() {
        return dateBegin;
    }

    /** 0 means no place. */
    public int getPlaceID() {
        return placeID;
    }

    public String getPlaceName() {
        return placeName == null ? "" : placeName;
    }

    /** "1" means highlighted; never null. */
    public String getHighlight() {
        return highlight == null ? "" : highlight;
    }

    /** "1" enrolled, "0" not, "-1" refused; never null. */
    public String getApproved() {
        return approved == null ? "0" : approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    /** The capacity. */
    public int getOversize() {
        return oversize;
    }

    /** This lecture's tags; never null. */
    public List<Tag> getTags() {
        if (tagList == null) {
            tagList = new ArrayList<>();
            JsonArray array = tags;
            if (array == null && tagsJSON != null && tagsJSON.length() > 0) {
                JsonElement parsed = new JsonParser().parse(tagsJSON);
                if (parsed.isJsonArray()) {
                    array = parsed.getAsJsonArray();
                }
            }
            if (array != null) {
                for (JsonElement element : array) {
                    try {
                        JsonObject json = element.getAsJsonObject();
                        if (!json.has("eventID")) {
                            json.addProperty("eventID", eventID);
                        }
                        tagList.add(new Tag(json));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return tagList;
    }

    /** All tags of the event, from the Tag table; never null. */
    public static List<Tag> getTags(Event event, Context context) {
        List<Tag> list = null;
        try {
            list = ContentHelper.getDbHelper(context).getTagDao().queryForEq("eventID", event.getEventID());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list == null ? new ArrayList<Tag>() : list;
    }

    public boolean hasAnyOfTags(List<Tag> tags) {
        for (Tag tag : getTags()) {
            if (tags.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /** Never null. */
    public Collection<Speaker> getSpeakers() {
        if (speakers == null) {
            populateSpeakers(null);
        }
        return speakers;
    }

    /** Fills the speakers from the stored JSON (the helper is not needed for that). */
    public void populateSpeakers(DatabaseHelper helper) {
        if (speakers == null) {
            if (speakersJSON != null && speakersJSON.length() > 0) {
                speakers = new Gson().fromJson(speakersJSON, new TypeToken<List<Speaker>>() {}.getType());
            }
            if (speakers == null) {
                speakers = new ArrayList<>();
            }
        }
    }

    /** True when the name or the place contains the (lower-case) query. */
    public boolean isSimilar(String lowerQuery) {
        return getName().toLowerCase().contains(lowerQuery) || getPlaceName().toLowerCase().contains(lowerQuery);
    }

    @Override
    public void saveToBD(Context context) {
        if (tags != null) {
            tagsJSON = tags.toString();
        }
        if (speakers != null) {
            speakersJSON = new Gson().toJson(speakers);
        }
        try {
            ContentHelper.getDbHelper(context).getLectureDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (Tag tag : getTags()) {
            tag.saveToBD(context);
        }
    }

    public void bind(String tokenID, DefAPI api) {
        api.post("activity.bind", tokenID, new String[]{"activityID", String.valueOf(activityID)});
    }

    public void dismiss(String tokenID, DefAPI api) {
        api.post("activity.dismiss", tokenID, new String[]{"activityID", String.valueOf(activityID)});
    }
}
