package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * The event's badge-printer settings. Table "eventprinter" (one row per event); read by Gson
 * from {eventID, type, align, titleField, subtitleField, extraField}. type holds flags: "qr"
 * (QR layout), "i" (inverse QR), "s" (subtitle), "e" (extra).
 */
@DatabaseTable(tableName = "eventprinter")
public class EventPrinter extends AbstractModel {

    @DatabaseField(id = true)
    private int eventID;
    @DatabaseField
    private String type;
    @DatabaseField
    private String align;
    @DatabaseField
    private String titleField;
    @DatabaseField
    private String subtitleField;
    @DatabaseField
    private String extraField;

    public EventPrinter() {
    }

    /** Defaults: name over company, centred, no QR code. */
    public static EventPrinter placeholder() {
        EventPrinter printer = new EventPrinter();
        printer.type = "s";
        printer.align = "center";
        printer.titleField = "name";
        printer.subtitleField = "company";
        printer.extraField = "role";
        return printer;
    }

    /** The stored settings of the current event, or null. */
    public static EventPrinter fromBD(Context context) {
        Event event = GlobalContents.getGlobalContents(context).getCurrentEvent();
        if (event == null) {
            return null;
        }
        try {
            return ContentHelper.getDbHelper(context).getEventPrinterDao().queryForId(event.getEventID());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void saveToBD(Context context) {
        if (eventID == 0) {
            Event event = GlobalContents.getGlobalContents(context).getCurrentEvent();
            if (event != null) {
                eventID = event.getEventID();
            }
        }
        try {
            ContentHelper.getDbHelper(context).getEventPrinterDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public String getAlign() {
        return align == null ? "" : align;
    }

    public String getTitleField() {
        return titleField == null ? "" : titleField;
    }

    public String getSubtitleField() {
        return subtitleField == null ? "" : subtitleField;
    }

    public String getExtraField() {
        return extraField == null ? "" : extraField;
    }
}
