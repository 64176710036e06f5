/*
 * Maps Extra rows to Extra objects through greenDAO: id, title, color text, sync status, API id,
 * and a modified date held as epoch milliseconds. createTable adds indexes on MODIFIED_DATE,
 * SYNC_STATUS and API_ID. Writes go through bindValues and reads through the two readEntity
 * methods, all keyed to the column order in Properties and CREATE TABLE. Attaching an Extra gives
 * it the DaoSession. Its getChapterExtraBindings and getAccountExtraBindings need that session to
 * load bindings by the extra's id, and throw DaoException without it.
 */
package com.lansano.kos.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "EXTRA".
 */
public class ExtraDao extends AbstractDao<Extra, Long> {

    public static final String TABLENAME = "EXTRA";

    /**
     * Properties of entity Extra.
     */
    public static class Properties {
        /**
         * The ordinal equals the cursor offset and the CREATE TABLE position; the bind index is
         * the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Color = new Property(2, String.class, "color", false, "COLOR");
        public final static Property SyncStatus = new Property(3, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(4, Integer.class, "apiId", false, "API_ID");
        public final static Property ModifiedDate = new Property(5, Date.class, "modifiedDate", false, "MODIFIED_DATE");
    }

    /**
     * Stays null when the config-only constructor is used, leaving attached extras without a
     * session.
     */
    private DaoSession daoSession;

    public ExtraDao(DaoConfig config) {
        super(config);
    }

    public ExtraDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'EXTRA' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'COLOR' TEXT," + // 2: color
                "'SYNC_STATUS' INTEGER," + // 3: syncStatus
                "'API_ID' INTEGER," + // 4: apiId
                "'MODIFIED_DATE' INTEGER);"); // 5: modifiedDate
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_EXTRA_MODIFIED_DATE ON EXTRA" +
                " (MODIFIED_DATE);");
        // The index statements reuse the IF NOT EXISTS prefix, so they behave like the table on
        // repeat calls.
        db.execSQL("CREATE INDEX " + constraint + "IDX_EXTRA_SYNC_STATUS ON EXTRA" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EXTRA_API_ID ON EXTRA" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes with it. Rows in CHAPTER_EXTRA_BINDING that hold these
        // ids are left untouched, since no foreign key links them.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EXTRA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Extra entity) {
        // Clears values left from the previous entity; null fields then stay NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String color = entity.getColor();
        if (color != null) {
            // Color is stored as text exactly as given, with no format check.
            stmt.bindString(3, color);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(4, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(5, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            // Stored as milliseconds since the epoch via getTime.
            stmt.bindLong(6, modifiedDate.getTime());
        }
    }

    @Override
    public void attachEntity(Extra entity) {
        super.attachEntity(entity);
        // Without a session, the entity's relation getters throw DaoException, and so do delete,
        // update and refresh.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the start of the row window.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Extra readEntity(Cursor cursor, int offset) {
        // A NULL column becomes a null field. For example, a row with only _id 3 and TITLE set
        // yields an Extra whose color, status, API id and date are all null.
        Extra entity = new Extra( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // color
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // syncStatus
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // apiId
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)) // modifiedDate
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Extra entity, int offset) {
        // Only the columns are overwritten; relation lists already cached in the entity are not
        // reset here.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setColor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSyncStatus(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setApiId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setModifiedDate(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Extra entity, long rowId) {
        // After an insert with a null id, SQLite's new row id is copied into the entity, so its
        // relation getters then query by that id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Extra entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean isEntityUpdateable() {
        return true;
    }
}
