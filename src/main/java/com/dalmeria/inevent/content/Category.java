package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A sponsor category; its id is the server's category index. Table "category".
 */
@DatabaseTable(tableName = "category")
public class Category {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;

    public Category() {
    }

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
