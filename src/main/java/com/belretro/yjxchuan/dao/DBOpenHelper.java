/*
 * A SQLiteOpenHelper that delegates table creation to an Assist strategy, checks sqlite_master for
 * a table and migrates the files table from schema version 1 to 2. mAssist is static, so every
 * instance's onCreate uses the assist passed to the most recent constructor. MyDatabaseAssist
 * implements Assist, and BaseDAO.setAssist reads its helper and database from it.
 */
package com.belretro.yjxchuan.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belretro.androidcore.utils.LogUtil;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBOpenHelper";
    /**
     * Each constructor call overwrites this shared reference.
     */
    private static Assist mAssist;

    public DBOpenHelper(Context context, String name, int version, Assist assist) {
        super(context, name, null, version);
        mAssist = assist;
    }

    /**
     * 表是否存在
     */
    public boolean tableIsExist(SQLiteDatabase db, String tableName) {
        boolean result = false;
        if (db == null || tableName == null) {
            return result;
        }
        // count(*) always yields one row; the name is trimmed before binding.
        String sql = "select count(*) as c from Sqlite_master where type ='table' and name = ? ";
        Cursor cursor = db.rawQuery(sql, new String[]{tableName.trim()});
        // The cursor is closed only inside this branch, after a row is read.
        if (cursor != null && cursor.moveToNext()) {
            int count = cursor.getInt(0);
            cursor.close();
            if (count > 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mAssist.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade or an equal version is logged and leaves the schema unchanged.
        if (db == null || oldVersion >= newVersion) {
            LogUtil.e(TAG, "onUpgrade", "ERROR:db == null || oldVersion >= newVersion");
            return;
        }
        LogUtil.i(TAG, "onUpgrade", "数据库由版本 " + oldVersion + " 升级为版本 " + newVersion);
        // Only the exact 1 to 2 step is handled; any other pair, such as 1 to 3, changes nothing.
        if (oldVersion == 1 && newVersion == 2) {
            // Adds the msgId column that version 2 of the files table requires.
            String sql = "alter table " + MyDatabaseAssist.TABLE_NAME[MyDatabaseAssist.TN_INDEX_FILES] + " add msgId nvarchar(64)";
            db.execSQL(sql);

            // Rewrites existing rows whose type is 5 to type 11.
            sql = "UPDATE " + MyDatabaseAssist.TABLE_NAME[MyDatabaseAssist.TN_INDEX_FILES] + " SET type = 11 WHERE type = 5";
            db.execSQL(sql);
        }
    }


    public interface Assist {
        public void createTables(SQLiteDatabase db);

        public void deleteTables(SQLiteDatabase db);

        public void initDAO(Context context);

        public String getTableName(int tableIndex);

        public DBOpenHelper getHelper();

        public SQLiteDatabase getDatabase();
    }
}
