/*
 * An ORMLite helper for a separate database that holds only the YJXMessage table. On any version
 * change it drops and recreates that table, so stored messages do not survive an upgrade.
 */
package com.belretro.yjxchuan.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.belretro.yjxchuan.bean.YJXMessage;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "belretro_chuan_db_messageV1.0";
    /**
     * Raising this value makes existing installs run onUpgrade.
     */
    private static final int DATABASE_VERSION = 7;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, YJXMessage.class);
        } catch (SQLException e) {
            // A failed creation is only printed; the helper still opens.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            // The true flag ignores errors, so a missing table does not stop the recreate.
            TableUtils.dropTable(connectionSource, YJXMessage.class, true);
            onCreate(sqliteDatabase, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
