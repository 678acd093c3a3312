/*
 * Throttles refreshes of server data: one database row per model name and event records when that
 * model was last treated as due. shouldUpdate reads or creates that row, reports whether the
 * interval has passed and restamps it when it has; reset deletes the current event's rows so every
 * model becomes due again. The DAO is cached in a static field that each method fills through
 * getUpdateManagerDao first.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

public class UpdateManager extends AbstractModel
{
	public static final String ID_FIELD_NAME = "id";

	/**
	 * Stays null after a failed lookup and is retried on the next call.
	 */
	private static Dao<UpdateManager, Integer> updateManagerDao = null;

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private String model;
	@DatabaseField
	private long lastUpdate;

	public UpdateManager()
	{
	}

	public UpdateManager(int eventID, String model, long lastUpdate)
	{
		this.eventID = eventID;
		this.model = model;
		this.lastUpdate = lastUpdate;
	}

	public static void reset(Context context)
	{
		getUpdateManagerDao(context);
		// Calls getEventID on the current event directly, so a current event must be set before
		// reset.
		int eventID = GlobalContents.getGlobalContents(context).getCurrentEvent().getEventID();

		DeleteBuilder<UpdateManager, Integer> deleteBuilder = updateManagerDao.deleteBuilder();
		Where<UpdateManager, Integer> where = deleteBuilder.where();
		try
		{
			where.eq("eventID", eventID);
			deleteBuilder.setWhere(where);
			deleteBuilder.delete();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	private static Dao<UpdateManager, Integer> getUpdateManagerDao(Context context)
	{
		if (updateManagerDao == null)
		{
			try
			{
				updateManagerDao = ContentHelper.getDbHelper(context).getUpdateManagerDao();
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return updateManagerDao;
	}

	public static boolean shouldUpdate(String model, Context context, long millis)
	{
		boolean shouldUpdate = true;
		Date now = new Date();
		try
		{
			getUpdateManagerDao(context);
			// Rows belong to the current event, as reset deletes them by its eventID.
			Event event = GlobalContents.getGlobalContents(context).getCurrentEvent();
			int eventID = event != null ? event.getEventID() : 0;
			QueryBuilder<UpdateManager, Integer> qb = updateManagerDao.queryBuilder();
			qb.where().eq("model", model).and().eq("eventID", eventID);
			UpdateManager manager = qb.queryForFirst();
			// First query for this model and event: the new row is stamped with now, so the
			// equality branch below returns true.
			if (manager == null)
			{
				manager = new UpdateManager(eventID, model, now.getTime());
				manager.saveToBD(context);
			}
			// With the default 600000 ms, a row stamped 11 minutes ago (660000 ms) is due and
			// restamped, while one stamped 5 minutes ago (300000 ms) returns false.
			if ((now.getTime() - manager.lastUpdate) > millis)
			{
				manager.lastUpdate = now.getTime();
				manager.saveToBD(context);
			} else if (now.getTime() == manager.lastUpdate)
			{
				manager.saveToBD(context);
			} else
			{
				shouldUpdate = false;
			}
		} catch (SQLException e)
		{
			// On a database error the method falls back to true.
			e.printStackTrace();
		}
		return shouldUpdate;
	}

	public static boolean shouldUpdate(String model, Context context)
	{
		return shouldUpdate(model, context, 1000 * 60 * 10);
	}

	public void saveToBD(Context context)
	{
		getUpdateManagerDao(context);
		try
		{
			updateManagerDao.createOrUpdate(this);
		} catch (SQLException e1)
		{
			e1.printStackTrace();
		}
	}
}
