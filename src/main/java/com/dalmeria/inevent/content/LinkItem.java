/*
 * Stores one company link as an ORMLite row and lets lists and sets treat two links with the same
 * id as one item.
 */
package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A company link. Table "linkitem"; read by Gson from {id, title, link}. Equal by id.
 */
@DatabaseTable(tableName = "linkitem")
public class LinkItem {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String link;

    public LinkItem() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getLink() {
        return link;
    }

    /**
     * Compares the id alone, so a link whose title or URL changed still matches its older copy;
     * hashCode returns the id to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LinkItem && ((LinkItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
