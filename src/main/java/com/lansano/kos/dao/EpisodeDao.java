/*
 * Maps Episode rows to Episode objects through greenDAO. Of the ten columns, a boolean free flag
 * is stored as 0/1, two dates as millisecond timestamps, and sync status, API id and artwork id as
 * integers. createTable also indexes MODIFIED_DATE, SYNC_STATUS and API_ID. bindValues writes an
 * entity into a statement and the two readEntity methods read a cursor row back; both rely on the
 * column order fixed by Properties and the CREATE TABLE statement. Loaded or inserted episodes are
 * attached to the DaoSession.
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
 * DAO for table "EPISODE".
 */
public class EpisodeDao extends AbstractDao<Episode, Long> {

    public static final String TABLENAME = "EPISODE";

    /**
     * Properties of entity Episode.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 9 are the column positions used by createTable and the cursor offsets, and
         * plus one they give the bind indexes, so adding a column means updating all of these.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Shortname = new Property(2, String.class, "shortname", false, "SHORTNAME");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        /**
         * Declared Boolean but stored in an INTEGER column as 1 or 0.
         */
        public final static Property IsFree = new Property(4, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property SyncStatus = new Property(5, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(6, Integer.class, "apiId", false, "API_ID");
        /**
         * Dates are stored as Date.getTime milliseconds in INTEGER columns.
         */
        public final static Property ModifiedDate = new Property(7, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property PublishDate = new Property(8, Date.class, "publishDate", false, "PUBLISH_DATE");
        public final static Property ArtworkId = new Property(9, Long.class, "artworkId", false, "ARTWORK_ID");
    }

    /**
     * Stays null when the config-only constructor is used, so attachEntity then gives episodes a
     * null session.
     */
    private DaoSession daoSession;

    public EpisodeDao(DaoConfig config) {
        super(config);
    }

    public EpisodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is declared NOT NULL, so every field of an episode may be absent.
        db.execSQL("CREATE TABLE " + constraint + "'EPISODE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DESCRIPTION' TEXT," + // 1: description
                "'SHORTNAME' TEXT," + // 2: shortname
                "'TITLE' TEXT," + // 3: title
                "'IS_FREE' INTEGER," + // 4: isFree
                "'SYNC_STATUS' INTEGER," + // 5: syncStatus
                "'API_ID' INTEGER," + // 6: apiId
                "'MODIFIED_DATE' INTEGER," + // 7: modifiedDate
                "'PUBLISH_DATE' INTEGER," + // 8: publishDate
                "'ARTWORK_ID' INTEGER);"); // 9: artworkId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_EPISODE_MODIFIED_DATE ON EPISODE" +
                " (MODIFIED_DATE);");
        // The index statements reuse the IF NOT EXISTS prefix, so a repeat call with ifNotExists
        // true skips existing indexes as well as the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_EPISODE_SYNC_STATUS ON EPISODE" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EPISODE_API_ID ON EPISODE" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Only the table is named; SQLite drops its three indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EPISODE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Episode entity) {
        // Clears the previous row's values so that a null field stays unbound and is stored as
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }

        String shortname = entity.getShortname();
        if (shortname != null) {
            stmt.bindString(3, shortname);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            // true binds 1 and false binds 0. A null leaves position 5 NULL, which readEntity
            // turns back into null, not false.
            stmt.bindLong(5, isFree ? 1L: 0L);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            // The Integer widens to long for binding.
            stmt.bindLong(6, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(7, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            // Stored as epoch milliseconds: a Date 1500 ms after the epoch is written as 1500 and
            // read back as new Date(1500).
            stmt.bindLong(8, modifiedDate.getTime());
        }

        Date publishDate = entity.getPublishDate();
        if (publishDate != null) {
            stmt.bindLong(9, publishDate.getTime());
        }

        Long artworkId = entity.getArtworkId();
        if (artworkId != null) {
            stmt.bindLong(10, artworkId);
        }
    }

    @Override
    public void attachEntity(Episode entity) {
        super.attachEntity(entity);
        // Gives the episode access to the session; the session is null when the config-only
        // constructor was used.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row window at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Episode readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order. Any nonzero IS_FREE value, not just 1, reads as true:
        // 2 gives true and 0 gives false.
        Episode entity = new Episode( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // shortname
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isFree
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // syncStatus
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // apiId
            cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)), // modifiedDate
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)), // publishDate
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // artworkId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Episode entity, int offset) {
        // Overwrites every field of an existing entity, setting a field to null wherever its
        // column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShortname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsFree(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setSyncStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setApiId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setModifiedDate(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setPublishDate(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setArtworkId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Episode entity, long rowId) {
        // An insert with a null id receives SQLite's new row id, for example 12, which becomes
        // both the entity id and the returned key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Episode entity) {
        // A null entity yields a null key instead of throwing.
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
