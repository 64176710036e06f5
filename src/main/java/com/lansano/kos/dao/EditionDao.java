/*
 * Maps Edition entities to the EDITION table for greenDAO. It creates and drops the table and its
 * three indexes, binds entity fields to statements, and rebuilds entities from cursor rows.
 * Positions must agree across Properties, bindValues and readEntity: property ordinal n is read at
 * cursor offset+n and bound at statement index n+1. Attached entities receive the DaoSession
 * passed to the two-argument constructor, which Edition needs for delete, refresh, update and its
 * lazy media and account lists.
 */
package com.lansano.kos.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.util.Date;

/**
 * DAO for table "EDITION".
 */
public class EditionDao extends AbstractDao<Edition, Long> {

    public static final String TABLENAME = "EDITION";
    /**
     * This stays null when the one-argument constructor is used. Entities attached then get a null
     * session, and their relation getters and their delete, refresh and update throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity Edition.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, property name, primary-key flag and column name.
         * Id is the only key and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsPrimary = new Property(1, Boolean.class, "isPrimary", false, "IS_PRIMARY");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property DisplayOrder = new Property(3, Integer.class, "displayOrder", false, "DISPLAY_ORDER");
        public final static Property ModifiedDate = new Property(4, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property SyncStatus = new Property(5, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(6, Integer.class, "apiId", false, "API_ID");
    }

    public EditionDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }

    public EditionDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, both the table and all three indexes use IF NOT EXISTS.
        // Calling this on an existing schema then changes nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'EDITION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'IS_PRIMARY' INTEGER," + // 1: isPrimary
                "'TITLE' TEXT," + // 2: title
                "'DISPLAY_ORDER' INTEGER," + // 3: displayOrder
                "'MODIFIED_DATE' INTEGER," + // 4: modifiedDate
                "'SYNC_STATUS' INTEGER," + // 5: syncStatus
                "'API_ID' INTEGER);"); // 6: apiId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_EDITION_MODIFIED_DATE ON EDITION" +
                " (MODIFIED_DATE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EDITION_SYNC_STATUS ON EDITION" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EDITION_API_ID ON EDITION" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EDITION'";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, Edition entity) {
        // A null field below skips its bind. Clearing first makes such a field bind as SQL NULL
        // instead of keeping a value left over from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so on insert SQLite assigns a new rowid, which
            // updateKeyAfterInsert then writes back into the entity.
            stmt.bindLong(1, id);
        }

        Boolean isPrimary = entity.getIsPrimary();
        if (isPrimary != null) {
            // Booleans are stored as 1 or 0. readEntity turns any nonzero value back into true.
            stmt.bindLong(2, isPrimary ? 1L : 0L);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        Integer displayOrder = entity.getDisplayOrder();
        if (displayOrder != null) {
            stmt.bindLong(4, displayOrder);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            // Stored as epoch milliseconds from getTime. For example, a Date 1000 ms after the
            // epoch is stored as 1000, and readEntity wraps 1000 back into a new Date.
            stmt.bindLong(5, modifiedDate.getTime());
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(6, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(7, apiId);
        }
    }

    @Override
    public void attachEntity(Edition entity) {
        super.attachEntity(entity);
        // After the base class attaches the entity, it is given this DAO's session, so it can
        // resolve its lazy lists and call its own delete, refresh and update.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of the row, at offset + 0, matching ordinal 0 in
        // Properties.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Edition readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so SQL NULL becomes a Java null rather than 0,
        // false or an epoch Date.
        Edition entity = new Edition( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isPrimary
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // displayOrder
                cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // modifiedDate
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // syncStatus
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // apiId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Edition entity, int offset) {
        // Overwrites every field of an existing instance in place, including its id, using the
        // same column order as the constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsPrimary(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayOrder(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setModifiedDate(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setSyncStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setApiId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Edition entity, long rowId) {
        // rowId is the value SQLite assigned on insert. Because _id is the INTEGER PRIMARY KEY, it
        // equals the new row's _id, so the entity now carries its key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Edition entity) {
        // Both a null entity and an entity with no id yet give a null key.
        if (entity != null) {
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
