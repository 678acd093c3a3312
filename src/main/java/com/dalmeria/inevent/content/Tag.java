/*
 * Models one event tag persisted with ORMLite, keyed by the tag's own id. Both JSON constructors
 * read the same keys and map the type text identically, defaulting unknown values to person.
 * saveToBD inserts or overwrites the row by id, and equality and hashing use only that id.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Tag extends AbstractModel
{
	public static final String ID_FIELD_NAME = "id";
	public static final String EVENT_ID_FIELD_NAME = "eventID";

	/**
	 * Not generated: createOrUpdate uses this supplied value to pick between insert and update.
	 */
	@DatabaseField(id = true)
	private int id;

	@DatabaseField
	private int eventID;

	@DatabaseField
	private String name;

	@DatabaseField
	private String color;

	@DatabaseField
	private TYPE type;

	public Tag()
	{
	}

	public Tag(int tagID, int eventID, String name, String color, TYPE type)
	{
		this.id = tagID;
		this.eventID = eventID;
		this.name = name;
		this.color = color;
		this.type = type;
	}

	public Tag(JSONObject json)
	{
		// Integer.parseInt throws NumberFormatException when the id text is not a whole number.
		id = Integer.parseInt(getWithEH(json, "tagID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		color = getWithEH(json, "color");
		String type = getWithEH(json, "type");
		switch (type)
		{
			case "person":
				this.type = TYPE.person;
				break;
			case "activity":
				this.type = TYPE.activity;
				break;
			case "both":
				this.type = TYPE.both;
				break;
			// Any other text, such as "speaker", becomes person.
			default:
				this.type = TYPE.person;
		}
	}

	/**
	 * Mirrors the org.json constructor for Gson records, so a change to keys or type mapping
	 * belongs in both.
	 */
	public Tag(JsonObject json)
	{
		id = Integer.parseInt(getWithEH(json, "tagID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		color = getWithEH(json, "color");
		String type = getWithEH(json, "type");
		switch (type)
		{
			case "person":
				this.type = TYPE.person;
				break;
			case "activity":
				this.type = TYPE.activity;
				break;
			case "both":
				this.type = TYPE.both;
				break;
			default:
				this.type = TYPE.person;
		}
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void setEventID(int eventID)
	{
		this.eventID = eventID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	/**
	 * A both tag returns false here.
	 */
	public boolean isForActivity()
	{
		return type == TYPE.activity;
	}

	public TYPE getType()
	{
		return type;
	}

	public void setType(TYPE type)
	{
		this.type = type;
	}

	/**
	 * An SQLException is printed and swallowed, so callers cannot tell whether the row was
	 * written.
	 */
	public void saveToBD(Context context)
	{
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
		try
		{
			dbHelper.getTagDao().createOrUpdate(this);
		} catch (SQLException e1)
		{
			e1.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Tag))
		{
			return false;
		}
		// Logs both ids on every comparison with another Tag; name, colour and type are not
		// compared.
		Log.d("EQUALS", "TAGID1 == '" + getId() + "', TAGID2 == '" + ((Tag) o).getId() + "'");
		return (o instanceof Tag && ((Tag) o).getId() == this.getId());
	}

	@Override
	public int hashCode()
	{
		return getId();
	}

	public enum TYPE
	{
		activity, person, both
	}

	@Override
	public String toString()
	{
		return "NAME = " + name + ", TYPE = " + type;
	}
}
