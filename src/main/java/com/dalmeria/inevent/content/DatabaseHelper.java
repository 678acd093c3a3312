/*
 * Opens the app's SQLite database through OrmLite and hands out one typed DAO per model. onCreate
 * builds a table for every class in TABLES; onUpgrade runs when DATABASE_VERSION grows, drops each
 * of those tables and calls onCreate again, so stored rows are lost on every upgrade. Each DAO is
 * keyed by Integer, matching the int id field of its model.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeria.inevent.helper.Constants;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database (Constants.DATABASE_NAME), configured from R.raw.orm_config (empty: the
 * tables come from the classes' annotations). All tables are created on first open; an upgrade
 * drops and re-creates them.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this triggers onUpgrade on devices that hold an older file, which wipes every table
     * listed below.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A model needs its class listed here as well as a DAO getter below; without it no table is
     * created for it.
     */
    private static final Class<?>[] TABLES = {
            Person.class, Event.class, Lecture.class, Meeting.class, Tag.class, UpdateManager.class,
            Badge.class, EventTool.class, EventPrinter.class, Feed.class, GamificationTask.class,
            LinkItem.class, Lodging.class, Material.class, Category.class, Sponsor.class
    };

    public DatabaseHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION, Constants.DATABASE_CONFIG);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // IfNotExists keeps a rerun from failing on tables that are already present.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // Wrapping the checked SQLException in an unchecked one lets it escape onCreate, whose
            // signature declares none, so opening the database fails instead of going on without
            // the table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // true makes dropTable ignore errors, such as a table that does not exist yet, so
                // the loop reaches every class.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Re-creating the tables after the drops leaves the same schema as a fresh install.
        onCreate(database, connectionSource);
    }

    public Dao<Person, Integer> getPersonDao() throws SQLException {
        return getDao(Person.class);
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        return getDao(Event.class);
    }

    public Dao<Lecture, Integer> getLectureDao() throws SQLException {
        return getDao(Lecture.class);
    }

    public Dao<Meeting, Integer> getMeetingDao() throws SQLException {
        return getDao(Meeting.class);
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        return getDao(Tag.class);
    }

    public Dao<UpdateManager, Integer> getUpdateManagerDao() throws SQLException {
        return getDao(UpdateManager.class);
    }

    public Dao<Badge, Integer> getBadgeDao() throws SQLException {
        return getDao(Badge.class);
    }

    public Dao<EventTool, Integer> getEventToolDao() throws SQLException {
        return getDao(EventTool.class);
    }

    public Dao<EventPrinter, Integer> getEventPrinterDao() throws SQLException {
        return getDao(EventPrinter.class);
    }

    public Dao<Feed, Integer> getFeedDao() throws SQLException {
        return getDao(Feed.class);
    }

    public Dao<GamificationTask, Integer> getGamificationDao() throws SQLException {
        return getDao(GamificationTask.class);
    }

    public Dao<LinkItem, Integer> getLinkDao() throws SQLException {
        return getDao(LinkItem.class);
    }

    public Dao<Lodging, Integer> getLodgingDao() throws SQLException {
        return getDao(Lodging.class);
    }

    public Dao<Material, Integer> getMaterialDao() throws SQLException {
        return getDao(Material.class);
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        return getDao(Category.class);
    }

    public Dao<Sponsor, Integer> getSponsorDao() throws SQLException {
        return getDao(Sponsor.class);
    }
}
