/*
 * Generic create, read, update and delete over one SQLite table whose rows are keyed by an "id"
 * column, for entity types that build their own ContentValues and parse a cursor row. Every DAO
 * instance shares the static helper, db, assist and LOCK, so setAssist must run once before any
 * data call; until then helper is null. Each operation takes LOCK, opens the writable database,
 * runs its statement and closes the helper in finally. save calls isExist to choose between insert
 * and update. tableName must be set before use, since it is concatenated into every SQL string.
 */
package com.belretro.yjxchuan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.bean.Entity;

/**
 * Description: 定义数据操作的基类,默认用 id 去 确定数据是否存在
 */
public abstract class BaseDAO<T extends Entity> {

    /**
     * Static, so all DAO subclasses share it; each operation reassigns it from
     * helper.getWritableDatabase().
     */
    protected static SQLiteDatabase db;
    /**
     * Null until setAssist runs; every data method dereferences it without a null check.
     */
    protected static DBOpenHelper helper;
    protected String tableName;
    private static DBOpenHelper.Assist assist;
    private Context mContext;
    /**
     * Zero-length array used only as a monitor; being static, it serializes all DAOs working
     * through the shared helper, including their close calls.
     */
    protected static byte[] LOCK = new byte[0];    // 同步锁对象

    public BaseDAO(Context context) {
        this.mContext = context;
    }

    /**
     * 某个对象是否已经存在，通过 id 来判断
     */
    public boolean isExist(T obj) {
        // A null object or null id counts as absent without touching the database, so save sends
        // such objects down the insert path.
        if (obj == null || obj.getId() == null) {
            LogUtil.i(obj == null ? "BasicDAO" : obj.getClass().getName(), "isExist", "不存在该对象: obj == null || obj.getId() == null");
            return false;
        }
        Cursor cursor = null;
        synchronized(LOCK) {
            try {
                db = helper.getWritableDatabase();
                LogUtil.i(obj.getClass().getName(), "isExist", "obj = " + obj.toString());
                // The id is bound as a parameter, while the table name is concatenated into the
                // SQL.
                cursor = db.rawQuery("select * from " + tableName + " where id = ?", new String[]{obj.getId().toString()});
                if (cursor.moveToNext()) {
                    LogUtil.i(obj.getClass().getName(), "isExist", "存在该对象: cursor != null && cursor.moveToNext()");
                    return true;
                }
            } catch (SQLException e){
                e.printStackTrace();
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The helper is closed after every call; the next call reopens it with
                // getWritableDatabase.
                if ( helper != null) {
                    helper.close();
                }
            }
        }
        // Reached when the query matched no row.
        return false;
    }



    /**
     * 保存某个对象，返回的值大于等于0，则说明保存成功
     * -1: obj 为 null 或保存失败
     * -2: 表示更新成功
     * else: 为 本地保存到数据库 中之后，返回所在位置
     */
    public long save(T obj) {
        // Example: a new object returns the insert row id, or -1 if the insert fails; an existing
        // one with one row updated returns -2; an existing one whose update touches no row or
        // throws returns -1.
        long number = -1;
        if (obj == null)
            LogUtil.i("BasicDAO", "save", "要保存的对象为空");
        else {
            // isExist takes and releases LOCK itself before this method enters its own locked
            // block.
            if (!isExist(obj)) {
                ContentValues values = obj.getContentValues();
                // Replaces any id already present in values with obj.getId().
                values.put("id", obj.getId());
                LogUtil.i(obj.getClass().getName(), "save", "不存在该对象: isExist(obj) == false");
                synchronized(LOCK) {
                    try {
                        db = helper.getWritableDatabase();
                        number = db.insert(tableName, null, values);
                    } catch (SQLException e){
                        e.printStackTrace();
                    } finally {
                        if ( helper != null) {
                            helper.close();
                        }
                    }
                }
            } else {
                // update returns the affected row count; any count above zero maps to -2.
                number = update(obj) > 0 ? -2 : -1;
            }
        }
        return number;
    }

    /**
     * 更新某个对象的数据，返回的值大于0，则说明更新成功
     */
    protected int update(T obj) {
        // No null check here: obj and its id must be non-null, which save ensures through isExist.
        synchronized(LOCK) {
            try {
                ContentValues values = obj.getContentValues();
                db = helper.getWritableDatabase();
                // Returns the number of rows whose id matched.
                return db.update(tableName, values, "id = ?",
                        new String[]{obj.getId().toString()});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            // Reached only after an SQLException.
            return -1;
        }
    }

    /**
     * Returns true both after a delete and when no row existed, including a null object or id;
     * false only when the delete throws.
     */
    public boolean delete(T obj) {
        if (isExist(obj)) {
            synchronized(LOCK) {
                try {
                    db = helper.getWritableDatabase();
                    db.execSQL("delete from " + tableName + " where id = ?", new Object[]{obj.getId()});
                } catch (SQLException e){
                    e.printStackTrace();
                    return false;
                } finally {
                    if ( helper != null) {
                        helper.close();
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * 根据数据库中对象的 id 来拿到想要的对象
     */
    public T loadById(T obj) {
        T data = null;
        // obj serves only as the carrier of the id and of the parse method; it must be non-null
        // itself.
        if (obj.getId() != null) {
            Cursor cursor = null;
            synchronized(LOCK) {
                try {
                    db = helper.getWritableDatabase();
                    cursor = db.rawQuery("select * from " + tableName + " where id = ?", new String[]{obj.getId().toString()});
                    if (cursor != null && cursor.moveToNext()) {
                        // Only the first matching row is parsed, and the result is cast to T.
                        data = (T) obj.parse(cursor);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if ( helper != null) {
                        helper.close();
                    }
                }
            }
        }
        // Null when the id is null, no row matched or the query threw.
        return data;
    }

    public DBOpenHelper.Assist getAssist() {
        return assist;
    }

    /**
     * Replaces the static assist for every DAO; initDAO must build the helper before it is copied
     * into the shared fields.
     */
    public void setAssist(DBOpenHelper.Assist a) {
        assist = a;
        synchronized(LOCK) {
            assist.initDAO(mContext);
            helper = assist.getHelper();
            db = assist.getDatabase();
        }
    }

}
