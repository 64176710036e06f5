/*
 * Persists Artwork entities in the ARTWORK table through greenDAO's AbstractDao, converting each
 * of the six fields to an SQLite column and back. bindValues writes the fields in Properties
 * order, and readKey and both readEntity forms read them back starting at a cursor offset. The
 * modified date travels as epoch milliseconds in an INTEGER column. createTable also adds indexes
 * on MODIFIED_DATE, SYNC_STATUS and API_ID. attachEntity gives each entity the session that
 * Artwork needs for getDimensions and for its delete, update and refresh calls.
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
 * DAO for table "ARTWORK".
 */
public class ArtworkDao extends AbstractDao<Artwork, Long> {

    public static final String TABLENAME = "ARTWORK";

    /**
     * Properties of entity Artwork.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SyncStatus = new Property(1, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(2, Integer.class, "apiId", false, "API_ID");
        /**
         * Declared as Date but stored as INTEGER: bindValues writes getTime() and readEntity
         * rebuilds the value with new Date(long).
         */
        public final static Property ModifiedDate = new Property(3, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property EpisodeId = new Property(4, Long.class, "episodeId", false, "EPISODE_ID");
        public final static Property ChapterId = new Property(5, Long.class, "chapterId", false, "CHAPTER_ID");
    }

    /**
     * Null with the one-argument constructor; an entity attached then gets no session, so
     * Artwork.getDimensions, delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    public ArtworkDao(DaoConfig config) {
        super(config);
    }

    public ArtworkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ARTWORK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SYNC_STATUS' INTEGER," + // 1: syncStatus
                "'API_ID' INTEGER," + // 2: apiId
                "'MODIFIED_DATE' INTEGER," + // 3: modifiedDate
                "'EPISODE_ID' INTEGER," + // 4: episodeId
                "'CHAPTER_ID' INTEGER);"); // 5: chapterId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ARTWORK_MODIFIED_DATE ON ARTWORK" +
                " (MODIFIED_DATE);");
        // The same IF NOT EXISTS prefix goes on each CREATE INDEX, so repeating createTable(db,
        // true) also skips indexes that already exist.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ARTWORK_SYNC_STATUS ON ARTWORK" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_ARTWORK_API_ID ON ARTWORK" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARTWORK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Artwork entity) {
        // Needed because the statement is reused and null fields are not bound; clearing makes
        // each skipped parameter NULL rather than the last entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            // Integer fields are widened to long for binding and read back with getInt.
            stmt.bindLong(2, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(3, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            // For example, a Date 1.5 seconds after the epoch is stored as 1500.
            stmt.bindLong(4, modifiedDate.getTime());
        }

        Long episodeId = entity.getEpisodeId();
        if (episodeId != null) {
            stmt.bindLong(5, episodeId);
        }

        Long chapterId = entity.getChapterId();
        if (chapterId != null) {
            stmt.bindLong(6, chapterId);
        }
    }

    @Override
    public void attachEntity(Artwork entity) {
        super.attachEntity(entity);
        // Without this, the entity's daoSession and myDao stay null, and its relation lookup and
        // delete, update and refresh throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Artwork readEntity(Cursor cursor, int offset) {
        // Columns are read relative to offset; with offset 2, id comes from column 2 and chapterId
        // from column 7.
        Artwork entity = new Artwork( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // syncStatus
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // apiId
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // modifiedDate
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // episodeId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // chapterId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Artwork entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSyncStatus(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setApiId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        // A NULL column yields a null Date rather than a Date at the epoch.
        entity.setModifiedDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setEpisodeId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setChapterId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Artwork entity, long rowId) {
        // A null id was left NULL by bindValues, so SQLite picked the row id, and that value
        // becomes the entity's id here.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Artwork entity) {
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
