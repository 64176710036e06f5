/*
 * Converts Playback objects to and from rows of the eight-column PLAYBACK table for greenDAO's
 * AbstractDao. The Doubles are stored as REAL, the Integer sync status and the Long ids as
 * INTEGER, the String api id as TEXT, and the modified date as INTEGER milliseconds since the
 * epoch. bindValues writes fields in Properties order to statement slots starting at 1, and both
 * readEntity methods read them back from cursor columns starting at offset, so these three orders
 * must stay aligned. Attached entities receive this DAO's session, and _queryAccount_Playbacks
 * lists the playbacks for one account id.
 */
package com.lansano.kos.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * DAO for table "PLAYBACK".
 */
public class PlaybackDao extends AbstractDao<Playback, Long> {

    public static final String TABLENAME = "PLAYBACK";

    /**
     * Properties of entity Playback.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Position 1 here is cursor column offset+1 in readEntity and slot 2 in bindValues. Adding
         * or reordering a property means changing all of these places and the CREATE TABLE text.
         */
        public final static Property CurrentTime = new Property(1, Double.class, "currentTime", false, "CURRENT_TIME");
        public final static Property HighPoint = new Property(2, Double.class, "highPoint", false, "HIGH_POINT");
        public final static Property SyncStatus = new Property(3, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(4, String.class, "apiId", false, "API_ID");
        public final static Property ModifiedDate = new Property(5, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property AccountId = new Property(6, Long.class, "accountId", false, "ACCOUNT_ID");
        public final static Property MediaId = new Property(7, Long.class, "mediaId", false, "MEDIA_ID");
    }

    /**
     * Null when built with the one-argument constructor, in which case attachEntity gives entities
     * a null session.
     */
    private DaoSession daoSession;

    private Query<Playback> account_PlaybacksQuery;

    public PlaybackDao(DaoConfig config) {
        super(config);
    }

    public PlaybackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "'PLAYBACK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CURRENT_TIME' REAL," + // 1: currentTime
                "'HIGH_POINT' REAL," + // 2: highPoint
                "'SYNC_STATUS' INTEGER," + // 3: syncStatus
                "'API_ID' TEXT," + // 4: apiId
                "'MODIFIED_DATE' INTEGER," + // 5: modifiedDate
                "'ACCOUNT_ID' INTEGER," + // 6: accountId
                "'MEDIA_ID' INTEGER);"); // 7: mediaId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PLAYBACK_MODIFIED_DATE ON PLAYBACK" +
                " (MODIFIED_DATE);");
        // The indexes reuse the IF NOT EXISTS prefix, so calling again with ifNotExists true skips
        // indexes that already exist instead of failing.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PLAYBACK_SYNC_STATUS ON PLAYBACK" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PLAYBACK_API_ID ON PLAYBACK" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLAYBACK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Playback entity) {
        // Bindings persist on a reused statement, so clearing first makes each null field below go
        // in as NULL rather than as the last entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Double currentTime = entity.getCurrentTime();
        if (currentTime != null) {
            stmt.bindDouble(2, currentTime);
        }

        Double highPoint = entity.getHighPoint();
        if (highPoint != null) {
            stmt.bindDouble(3, highPoint);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            // syncStatus is an Integer, so it always fits; it is widened to long for the bind and
            // read back with getInt.
            stmt.bindLong(4, syncStatus);
        }

        String apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindString(5, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            // Stored as getTime(), milliseconds since the epoch. For example, a Date of 1500 ms is
            // written as 1500 and rebuilt as new Date(1500) by readEntity.
            stmt.bindLong(6, modifiedDate.getTime());
        }

        Long accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindLong(7, accountId);
        }

        Long mediaId = entity.getMediaId();
        if (mediaId != null) {
            stmt.bindLong(8, mediaId);
        }
    }

    @Override
    public void attachEntity(Playback entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Playback readEntity(Cursor cursor, int offset) {
        // Builds a new Playback from the row, checking isNull first so that a NULL column becomes
        // a null field rather than whatever the typed getter would return.
        Playback entity = new Playback( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // currentTime
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // highPoint
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // syncStatus
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // apiId
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // modifiedDate
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // accountId
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // mediaId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Playback entity, int offset) {
        // Refills an existing Playback in place from the row, using the same offsets and null
        // handling as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCurrentTime(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setHighPoint(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setSyncStatus(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setApiId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setModifiedDate(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setAccountId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setMediaId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Playback entity, long rowId) {
        // Puts the row id SQLite assigned into the entity, so a Playback inserted with a null id
        // holds its key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Playback entity) {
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

    /** Internal query to resolve the "playbacks" to-many relationship of Account. */
    public List<Playback> _queryAccount_Playbacks(Long accountId) {
        // The query is built once, lazily, under the DAO's lock, with eq(null) only reserving
        // parameter 0. Each call takes a per-thread copy via forCurrentThread and sets that
        // parameter to the account id before listing matching rows.
        synchronized (this) {
            if (account_PlaybacksQuery == null) {
                QueryBuilder<Playback> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.AccountId.eq(null));
                account_PlaybacksQuery = queryBuilder.build();
            }
        }
        Query<Playback> query = account_PlaybacksQuery.forCurrentThread();
        query.setParameter(0, accountId);
        return query.list();
    }
}
