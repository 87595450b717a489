/*
 * Implements Assist for the "belretro_chuan_db" database at schema version 2, which holds one
 * table, files. initDAO builds the DBOpenHelper and opens it once, so creation or migration runs
 * before any DAO query; BaseDAO.setAssist then reads the helper and database from here.
 */
package com.belretro.yjxchuan.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MyDatabaseAssist implements DBOpenHelper.Assist {
    public static final String TAG = "MyDatabaseAssist";
    private DBOpenHelper helper;
    private SQLiteDatabase db;
    /**
     * Equals TN_INDEX_FILES; createTables and deleteTables use it to pick the files table.
     */
    private static final int INDEX = 0;
    private static final String DATABASE_NAME = "belretro_chuan_db";
    /**
     * Matches the 1 to 2 migration in DBOpenHelper.onUpgrade.
     */
    private static final int VERSION = 2;

    public static final String[] TABLE_NAME = {
            "files",
    };

    public static final int TN_INDEX_FILES = 0;


    @Override
    public void createTables(SQLiteDatabase db) {
        // The fresh schema already has msgId, so a new install at version 2 never runs the
        // migration.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME[INDEX]
                + "(id integer primary key,msgId nvarchar(64),localPath nvarchar(1024),netPath nvarchar(1024),"
                + "elderId nvarchar(64),mTime integer,size integer,sendTime integer,"
                + "type integer,status integer,text nvarchar(512),isRead integer,"
                + "descri nvarchar(512),descriPath nvarchar(1024))";
        db.execSQL(sql);
    }

    @Override
    public void deleteTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + TABLE_NAME[INDEX]);
    }

    @Override
    public void initDAO(Context context) {
        helper = new DBOpenHelper(context, DATABASE_NAME, VERSION, this);
        // Opening here makes SQLiteOpenHelper create or migrate the database file.
        db = helper.getWritableDatabase();
        helper.close();
    }

    @Override
    public String getTableName(int tableIndex) {
        // Example: getTableName(1) throws, because the array holds a single name.
        if (tableIndex < 0 || tableIndex >= TABLE_NAME.length) {
            throw new IllegalArgumentException("index 越界: index is " + tableIndex + ", but size is "
            + TABLE_NAME.length);
        }
        return TABLE_NAME[tableIndex];
    }

    @Override
    public DBOpenHelper getHelper() {
        return helper;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return db;
    }
}
