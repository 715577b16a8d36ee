/*
 * Lazily opens the single kanqiu.db database and exposes a DaoSession over it. The first
 * getInstance call opens the writable database and creates the LIVE_INFO table if the file is new.
 */
package com.kq.kanqiu.db.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.greenrobot.greendao.database.StandardDatabase;

/**
 * 数据库 kanqiu.db 和它的 DaoSession
 */
public class DaoHelper {
    private static final String DB_NAME = "kanqiu.db";
    private static final int DB_VERSION = 1;

    private static DaoHelper instance;

    public DaoSession daoSession;

    private DaoHelper(Context context) {
        // Uses the application context so the singleton never holds an activity.
        SQLiteOpenHelper openHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created, which is why the plain CREATE
                // TABLE form is used.
                LiveInfoDao.createTable(new StandardDatabase(db), false);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opens the file, creating it if needed, during construction, so the first getInstance
        // call does disk work.
        daoSession = new DaoSession(new StandardDatabase(openHelper.getWritableDatabase()));
    }

    public static synchronized DaoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DaoHelper(context);
        }
        return instance;
    }
}
