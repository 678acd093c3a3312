package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.greenrobot.eventbus.EventBus;

import java.sql.SQLException;

/**
 * A person (attendee or the signed-in user). Table "person"; read by Gson from the server's
 * person objects, whose keys are the field names below (flags as JSON booleans).
 */
@DatabaseTable(tableName = "person")
public class Person extends AbstractModel {

    @DatabaseField(id = true)
    private int personID;
    @DatabaseField
    private String tokenID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String image;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String role;
    @DatabaseField
    private String company;
    @DatabaseField
    private String qrCode;
    @DatabaseField
    private String email;
    @DatabaseField
    private boolean accessController;
    @DatabaseField
    private boolean sponsorController;
    @DatabaseField
    private boolean staff;
    @DatabaseField
    private boolean sponsor;
    @DatabaseField
    private String feedbackTitle;
    @DatabaseField
    private String feedbackSubtitle;
    @DatabaseField
    private String feedbackExtra;
    // Only in a room's people (Lodging): the member has accepted; not a column.
    private boolean confirmed;

    public Person() {
    }

    public Person(JsonObject json) {
        personID = toInt(getWithEH(json, "personID"));
        tokenID = getWithEH(json, "tokenID");
        name = getWithEH(json, "name");
        image = getWithEH(json, "image");
        headline = getWithEH(json, "headline");
        role = getWithEH(json, "role");
        company = getWithEH(json, "company");
        qrCode = getWithEH(json, "qrCode");
        accessController = toBoolean(getWithEH(json, "accessController"));
        sponsorController = toBoolean(getWithEH(json, "sponsorController"));
        staff = toBoolean(getWithEH(json, "staff"));
        sponsor = toBoolean(getWithEH(json, "sponsor"));
        feedbackTitle = getWithEH(json, "feedbackTitle");
        feedbackSubtitle = getWithEH(json, "feedbackSubtitle");
        feedbackExtra = getWithEH(json, "feedbackExtra");
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getTokenID() {
        return tokenID;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    /** Never null: "" means no picture. */
    public String getImage() {
        return image == null ? "" : image;
    }

    public String getHeadline() {
        return headline;
    }

    public String getRole() {
        return role == null ? "" : role;
    }

    public String getCompany() {
        return company == null ? "" : company;
    }

    public String getFeedbackTitle() {
        return feedbackTitle == null ? "" : feedbackTitle;
    }

    public String getFeedbackSubtitle() {
        return feedbackSubtitle == null ? "" : feedbackSubtitle;
    }

    public String getFeedbackExtra() {
        return feedbackExtra == null ? "" : feedbackExtra;
    }

    /** The address of this person's QR code picture. */
    public String getQRCode() {
        return qrCode;
    }

    public boolean isAccessController() {
        return accessController;
    }

    public boolean isSponsorController() {
        return sponsorController;
    }

    public boolean isStaff(Context context) {
        return staff;
    }

    /** In a room's people list: true once the member has accepted (LodgingInnerAdapter). */
    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isSponsor() {
        return sponsor;
    }

    /** Asks PersonService to reload this person for the event; the answer is a PersonEvent. */
    public void refresh(Event event, Context context) {
        EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(this, event, context));
    }

    @Override
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getPersonDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Where a lead was captured; the name is sent as is. */
    public enum FAVORITE_SOURCE {
        scanner
    }
}
