package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A sponsor of the event. Table "sponsor"; the category is a foreign column "category_id".
 * Built from the server's sponsor objects: sponsorID, eventID, companyName, image, description.
 */
@DatabaseTable(tableName = "sponsor")
public class Sponsor extends AbstractModel {

    @DatabaseField(id = true)
    private int sponsorID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String image;
    @DatabaseField
    private String description;
    @DatabaseField(foreign = true)
    private Category category;

    public Sponsor() {
    }

    public Sponsor(JsonObject json) {
        sponsorID = toInt(getWithEH(json, "sponsorID"));
        eventID = toInt(getWithEH(json, "eventID"));
        companyName = getWithEH(json, "companyName");
        image = getWithEH(json, "image");
        description = getWithEH(json, "description");
    }

    public int getEventID() {
        return eventID;
    }

    public String getCompanyName() {
        return companyName == null ? "" : companyName;
    }

    public String getImage() {
        return image == null ? "" : image;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /** The context may be null (a background save): the shared helper is then used. */
    @Override
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getSponsorDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
