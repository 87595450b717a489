/*
 * Stores, looks up, updates and deletes entities of type T in one SQLite table, matching rows by
 * their id column. The database handle, helper and lock are static, so all instances of every
 * subclass share them, and setAssist has to run before any operation because helper is assigned
 * there. Each operation takes LOCK, asks helper for a writable database, runs its statement and
 * closes helper in its finally block. save first calls isExist and then either inserts or calls
 * update, so one save opens and closes the helper twice.
 */
package com.belretro.androidcore.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.bean.Entity;
import com.belretro.yjxchuan.dao.DBOpenHelper;

/**
 * 封装了对于本地sqlite数据库数据的基本操作
 * 
 * @param <T> 要操作的实体类
 */
public abstract class BaseDAO<T extends Entity> {
	protected static SQLiteDatabase db;
	protected static DBOpenHelper helper;
	/**
	 * A zero-length array used only as a monitor; because it is static it serialises database work
	 * across all DAO instances and subclasses, not per table.
	 */
	protected static byte[] LOCK = new byte[0];
	protected String tableName;

	private static DBOpenHelper.Assist assist;
    private Context mContext;
	/**
	 * @param context
	 *            当前应用的Context对象
	 */
	public BaseDAO(Context context) {
        mContext=context;
    }

	/**
	 * 为了防止重复保存的标准，首先判断数据库中是否有该条数据存在。
	 * 标准为对象不为空且id虽在且不为空 
	 */
    public boolean isExist(T obj) {
		// A null object or id counts as absent, so save then takes the insert path and delete
		// returns true without touching the table.
		if (obj == null || obj.getId() == null) {
			LogUtil.i(obj == null ? "BasicDAO" : obj.getClass().getName(), "isExist",
					"\u4e0d\u5b58\u5728\u8be5\u5bf9\u8c61: obj == null || obj.getId() == null");
			return false;
		}
		Cursor cursor = null;
		synchronized (LOCK) {
			try {
				db = helper.getWritableDatabase();
				LogUtil.i(obj.getClass().getName(), "isExist",
						"obj = " + obj.toString());
				cursor = db.rawQuery("select * from " + tableName
						+ " where id = ?",
						new String[] { obj.getId().toString() });
				if (cursor.moveToNext()) {
					LogUtil.i(obj.getClass().getName(), "isExist",
							"\u5b58\u5728\u8be5\u5bf9\u8c61: cursor != null && cursor.moveToNext()");
					return true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (helper != null) {
					helper.close();
				}
			}
		}
		return false;
	}

	/**
	 * 保存数据到本地数据库 
	 * 返回值为 
	 * -1 : 保存出错
	 * -2 : 原来有数据、现在已更新 
	 * 非负数（>0）: 将数据保存到对应的位置上
	 */
    public long save(T obj) {
		if (obj == null) {
			LogUtil.i("BasicDAO", "save", "\u8981\u4fdd\u5b58\u7684\u5bf9\u8c61\u4e3a\u7a7a");
			return -1;
		}
		// Existence decides insert versus update: an entity whose id is already stored gives -2
		// when update changes at least one row, and -1 when it changes none or fails.
		if (!isExist(obj)) {
			ContentValues values = obj.getContentValues();
			values.put("id", obj.getId());
			LogUtil.i(obj.getClass().getName(), "save",
					"\u4e0d\u5b58\u5728\u8be5\u5bf9\u8c61: isExist(obj) == false");
			synchronized (LOCK) {
				try {
					db = helper.getWritableDatabase();
					// Returns the new row id; SQLiteDatabase.insert itself returns -1 on failure,
					// which matches this method's error code.
					return db.insert(tableName, null, values);
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
			}
		} else {
			if (update(obj) > 0)
				return -2;
		}
		return -1;
	}

	/**
	 * 已经保存了有数据， 对数据库中原有的数据进行更新
	 */
	protected int update(T obj) {
		synchronized (LOCK) {
			try {
				ContentValues values = obj.getContentValues();
				db = helper.getWritableDatabase();
				return db.update(tableName, values, "id = ?",
						new String[] { obj.getId().toString() });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (helper != null) {
					helper.close();
				}
			}
			return -1;
		}
	}

	/**
	 * 根据记录的id删除数据库中的数据 
	 * 如果数据在数据库中存在，则进行删除
	 */
	public boolean delete(T obj) {
		// True both when the row is deleted and when no row with that id exists; only an
		// SQLException gives false.
		if (isExist(obj)) {
			synchronized (LOCK) {
				try {
					db = helper.getWritableDatabase();
					db.execSQL("delete from " + tableName + " where id = ?",
							new Object[] { obj.getId() });
				} catch (SQLException e) {
					e.printStackTrace();
					return false;
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
			}
		}
		return true;
	}

	/**
	 * 加载数据库中id相同的项
	 */
	@SuppressWarnings("unchecked")
	public T loadById(T obj) {
		Entity entity = null;
		// Without an id there is nothing to match, so null comes back before the database is
		// opened; obj only supplies the id and parses the row.
		if (obj.getId() == null) {
			return null;
		}
		synchronized (LOCK) {
			try {
				db = helper.getWritableDatabase();
				Cursor cursor = db.rawQuery("select * from " + tableName
						+ " where id = ?",
						new String[] { obj.getId().toString() });
				if (cursor != null && cursor.moveToNext()) {
					entity = obj.parse(cursor);
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (helper != null) {
					helper.close();
				}
			}
		}
		return (T) entity;
	}

	/**
	 * @return the assist
	 */
	public DBOpenHelper.Assist getAssist() {
		return assist;
	}

	/**
	 * 必须使用一个Assist参数初始化该类
	 * 
	 * @param assist
	 *            the assist to set
	 */
	public void setAssist(DBOpenHelper.Assist assist) {
		// The assist is stored statically, then helper and db are taken from it under LOCK, so no
		// operation can run between the two assignments.
		BaseDAO.assist = assist;
		synchronized (LOCK) {
            BaseDAO.assist.initDAO(mContext);
			helper = BaseDAO.assist.getHelper();
			db = BaseDAO.assist.getDatabase();
		}
	}
}
