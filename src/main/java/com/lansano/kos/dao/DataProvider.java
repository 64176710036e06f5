/*
 * Holds one process-wide DataProvider that owns the app's writable SQLite database and the
 * DaoMaster and DaoSession built on it. get creates the instance on its first call and opens the
 * database at once. close and open drop and rebuild all three objects together under one lock, so
 * callers must fetch getDaoSession again after a reopen. The nested OpenHelper handles a schema
 * upgrade by dropping every table, resetting the stored sync status and recreating the schema.
 */
package com.lansano.kos.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.sync.SyncStateStore;

import com.lansano.rap.pc.app.R;

public class DataProvider {

    private static final String LOG_TAG = "DataProvider";
    /**
     * Guards db, daoMaster and daoSession inside open and close. get synchronizes on the class
     * instead, and getDaoSession reads the field with no lock.
     */
    private static final Object lock = new Object();

    private static DataProvider instance;

    private final Context context;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;

    private DataProvider(Context context) {
        this.context = context;
        open();
    }

    /**
     * Only the context from the first call is kept. Later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized DataProvider get(Context context) {
        if (instance == null) {
            instance = new DataProvider(context);
        }
        return instance;
    }

    public void close() {
        synchronized (lock) {
            if (db != null) {
                db.close();
                daoMaster = null;
                daoSession = null;
                db = null;
            }
        }
    }

    public void delete() {
        context.deleteDatabase(context.getString(R.string.database_name));
    }

    /**
     * Returns null after close until open runs again.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }

    public void open() {
        synchronized (lock) {
            if (db == null) {
                OpenHelper helper = new OpenHelper(context, context.getString(R.string.database_name), null);
                db = helper.getWritableDatabase();
                daoMaster = new DaoMaster(db);
                daoSession = daoMaster.newSession();
            }
        }
    }

    public static class OpenHelper extends DaoMaster.OpenHelper {

        public final Context context;

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
            this.context = context;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(LOG_TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping " +
                    "all tables");
            // Any change of version takes this path, so existing rows are discarded rather than
            // migrated.
            DaoMaster.dropAllTables(db, true);
            // Reset the sync status.
            SyncStateStore syncStateStore = new SyncStateStore(context);
            syncStateStore.saveSyncStatus(SyncStateStore.SyncStatus.NO_DATA);
            onCreate(db);
        }

    }

}
