/*
 * Gathers every DAO of schema version 1 in one place. It creates or drops all their tables,
 * registers each DAO class so its config lands in daoConfigMap, and opens DaoSessions that share
 * that map and the database. OpenHelper creates the tables when Android opens a new database file.
 * DevOpenHelper answers a version change by dropping and recreating every table, so all stored
 * rows are lost. A new DAO has to be added to createAllTables, dropAllTables and the constructor
 * alike.
 */
package com.lansano.kos.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade for databases stored
     * with a lower version.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Every DAO receives the same ifNotExists flag; the shown DAOs also apply it to their
        // indexes.
        EpisodeDao.createTable(db, ifNotExists);
        ChapterDao.createTable(db, ifNotExists);
        ArtworkDao.createTable(db, ifNotExists);
        ArtworkDimensionDao.createTable(db, ifNotExists);
        FacultyDao.createTable(db, ifNotExists);
        ExtraDao.createTable(db, ifNotExists);
        EditionDao.createTable(db, ifNotExists);
        MediaDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        AccountDao.createTable(db, ifNotExists);
        PlaybackDao.createTable(db, ifNotExists);
        BannerDao.createTable(db, ifNotExists);
        ChapterExtraBindingDao.createTable(db, ifNotExists);
        MediaFacultyBindingDao.createTable(db, ifNotExists);
        AccountExtraBindingDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table raises an SQL error and stops the drop, leaving the
        // later tables in place.
        EpisodeDao.dropTable(db, ifExists);
        ChapterDao.dropTable(db, ifExists);
        ArtworkDao.dropTable(db, ifExists);
        ArtworkDimensionDao.dropTable(db, ifExists);
        FacultyDao.dropTable(db, ifExists);
        ExtraDao.dropTable(db, ifExists);
        EditionDao.dropTable(db, ifExists);
        MediaDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
        AccountDao.dropTable(db, ifExists);
        PlaybackDao.dropTable(db, ifExists);
        BannerDao.dropTable(db, ifExists);
        ChapterExtraBindingDao.dropTable(db, ifExists);
        MediaFacultyBindingDao.dropTable(db, ifExists);
        AccountExtraBindingDao.dropTable(db, ifExists);
    }

    /**
     * Abstract because onUpgrade, which SQLiteOpenHelper requires, is left to subclasses.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a fresh database, where no table exists
            // yet.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Passes true so that tables an older schema never had do not cause errors. onCreate
            // then rebuilds every table empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds a DaoConfig into daoConfigMap, which every session created
        // below receives.
        registerDaoClass(EpisodeDao.class);
        registerDaoClass(ChapterDao.class);
        registerDaoClass(ArtworkDao.class);
        registerDaoClass(ArtworkDimensionDao.class);
        registerDaoClass(FacultyDao.class);
        registerDaoClass(ExtraDao.class);
        registerDaoClass(EditionDao.class);
        registerDaoClass(MediaDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(AccountDao.class);
        registerDaoClass(PlaybackDao.class);
        registerDaoClass(BannerDao.class);
        registerDaoClass(ChapterExtraBindingDao.class);
        registerDaoClass(MediaFacultyBindingDao.class);
        registerDaoClass(AccountExtraBindingDao.class);
    }

    public DaoSession newSession() {
        // Session scope keeps one entity instance per key within the session, so repeated loads of
        // a row return the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
