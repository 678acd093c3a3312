/*
 * Holds one material of an event or of an activity as an ORMLite row and wraps the server calls
 * that list, upload and create materials. The JSONObject constructor reads the fields through
 * getWithEH and keeps the tags array as text, using "[]" when the array is absent. getTagList
 * parses that text once into Tag objects, and saveToBD writes the row and then each tag. The
 * static methods only send requests through DefAPI and return nothing; any answer reaches the
 * caller through that API.
 */
package com.dalmeria.inevent.content;

// Server actions sent through DefAPI:
//   GET  ?action=material.find&tokenID&eventID               the event's materials: {"data":[material...]}
//   GET  ?action=material.find&tokenID&activityID            an activity's materials: {"data":[material...]}
//   POST ?action=material.upload&tokenID&name   multipart part "file"; {"data":[{"url": ...}]} (413 too large)
//   POST ?action=material.create&tokenID&eventID     form: name, extension, url
//   POST ?action=material.create&tokenID&activityID  form: name, extension, url
// A material: {materialID, eventID, activityID, name, url, extension, tags [tag]}.

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A downloadable material of the event or of an activity. Table "material"; the tags are kept as
 * JSON text.
 */
@DatabaseTable(tableName = "material")
public class Material extends AbstractModel {

    @DatabaseField(id = true)
    private int materialID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int activityID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;
    @DatabaseField
    private String extension;
    /**
     * Never null after the JSONObject constructor, but a row loaded by ORMLite may hold null or
     * empty text, which getTagList reads as no tags.
     */
    @DatabaseField
    private String tagsJSON;

    /**
     * Parsed tags, cached by the first getTagList call; a later change to tagsJSON does not reach
     * this list.
     */
    private List<Tag> tagList;

    public Material() {
    }

    public Material(JSONObject json) throws JSONException {
        materialID = toInt(getWithEH(json, "materialID"));
        eventID = toInt(getWithEH(json, "eventID"));
        activityID = toInt(getWithEH(json, "activityID"));
        name = getWithEH(json, "name");
        url = getWithEH(json, "url");
        extension = getWithEH(json, "extension");
        JSONArray tags = json.optJSONArray("tags");
        tagsJSON = tags == null ? "[]" : tags.toString();
    }

    public int getMaterialID() {
        return materialID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /** Never null. */
    public String getExtension() {
        return extension == null ? "" : extension;
    }

    /** Never null. */
    public List<Tag> getTagList() {
        if (tagList == null) {
            tagList = new ArrayList<>();
            try {
                // Null or empty text becomes an empty array, so a material without tags yields an
                // empty list instead of an exception.
                JSONArray tags = new JSONArray(tagsJSON == null || tagsJSON.length() == 0 ? "[]" : tagsJSON);
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    // Filling in eventID ties each saved tag to this material's event, so the
                    // event-wide Tag query by eventID finds it.
                    if (!tag.has("eventID")) {
                        tag.put("eventID", eventID);
                    }
                    tagList.add(new Tag(tag));
                }
            } catch (JSONException | RuntimeException e) {
                // A malformed tag ends the loop, but the tags parsed before it stay in the list,
                // and that partial list stays cached for later calls.
                e.printStackTrace();
            }
        }
        return tagList;
    }

    public boolean hasTag(Tag tag) {
        return getTagList().contains(tag);
    }

    @Override
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getMaterialDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The tag filter offers the event's tags from the Tag table.
        for (Tag tag : getTagList()) {
            tag.saveToBD(context);
        }
    }

    public static void findForEvent(int eventID, String tokenID, DefAPI api) {
        api.get("material.find", tokenID, "eventID", String.valueOf(eventID));
    }

    public static void find(int activityID, String tokenID, DefAPI api) {
        api.get("material.find", tokenID, "activityID", String.valueOf(activityID));
    }

    /**
     * Sends the file at filePath as the multipart part "file", with fileName as the name
     * parameter; the URL in the answer is the value create and createForEvent take as url.
     */
    public static void uploadFile(String fileName, String filePath, String tokenID, DefAPI api) {
        api.upload("material.upload", tokenID, new String[]{"name", fileName}, "file", new File(filePath));
    }

    public static void createForEvent(int eventID, String name, String extension, String url, String tokenID, DefAPI api) {
        api.post("material.create", tokenID, new String[]{"eventID", String.valueOf(eventID)},
                "name", name, "extension", extension, "url", url);
    }

    public static void create(int activityID, String name, String extension, String url, String tokenID, DefAPI api) {
        api.post("material.create", tokenID, new String[]{"activityID", String.valueOf(activityID)},
                "name", name, "extension", extension, "url", url);
    }
}
