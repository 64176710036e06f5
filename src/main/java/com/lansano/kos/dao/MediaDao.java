/*
 * Maps Media objects to the 17-column MEDIA table. Properties, createTable, bindValues (position
 * plus one) and both readEntity methods share a single column order. Entities read through this
 * DAO receive the session in attachEntity, which their lazy relation getters and active methods
 * need. Two cached parameterized queries, one filtering on CHAPTER_ID and one on EDITION_ID,
 * return Media lists for a given chapter or edition key.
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
 * DAO for table "MEDIA".
 */
public class MediaDao extends AbstractDao<Media, Long> {

    /**
     * createTable and dropTable write "MEDIA" literally, so a rename has to change all three
     * places.
     */
    public static final String TABLENAME = "MEDIA";

    /**
     * Properties of entity Media.
     */
    public static class Properties {
        /**
         * The first argument is the column's position. It must stay in step with createTable, with
         * readEntity's offset plus position, and with bindValues' parameter position plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Filename = new Property(1, String.class, "filename", false, "FILENAME");
        public final static Property MimeType = new Property(2, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property Uri = new Property(3, String.class, "uri", false, "URI");
        public final static Property UriSecure = new Property(4, String.class, "uriSecure", false, "URI_SECURE");
        /**
         * Duration is the only REAL column. It is bound with bindDouble and read with getDouble.
         */
        public final static Property Duration = new Property(5, Double.class, "duration", false, "DURATION");
        public final static Property Filesize = new Property(6, Long.class, "filesize", false, "FILESIZE");
        public final static Property SyncStatus = new Property(7, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(8, Integer.class, "apiId", false, "API_ID");
        /**
         * Stored as INTEGER epoch milliseconds through Date.getTime(), and rebuilt with new
         * Date(long) on read.
         */
        public final static Property ModifiedDate = new Property(9, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property DownloadId = new Property(10, Long.class, "downloadId", false, "DOWNLOAD_ID");
        public final static Property DownloadStatus = new Property(11, Integer.class, "downloadStatus", false, "DOWNLOAD_STATUS");
        public final static Property DownloadReason = new Property(12, Integer.class, "downloadReason", false, "DOWNLOAD_REASON");
        public final static Property DownloadedBytes = new Property(13, Long.class, "downloadedBytes", false, "DOWNLOADED_BYTES");
        /**
         * The three foreign keys are plain INTEGER columns with no constraint in createTable.
         * Media's getters load by them, and the two query methods below filter on CHAPTER_ID and
         * EDITION_ID.
         */
        public final static Property ChapterId = new Property(14, Long.class, "chapterId", false, "CHAPTER_ID");
        public final static Property EditionId = new Property(15, Long.class, "editionId", false, "EDITION_ID");
        public final static Property PlaybackId = new Property(16, Long.class, "playbackId", false, "PLAYBACK_ID");
    }

    /**
     * Null when the single-argument constructor is used. attachEntity passes it on to every entity
     * regardless.
     */
    private DaoSession daoSession;

    /**
     * Each query is built once, on its first use under the DAO's lock, and stays null until then.
     */
    private Query<Media> chapter_MediaQuery;
    private Query<Media> edition_MediaQuery;

    /**
     * Entities attached through a DAO built this way get a null session, so their relation getters
     * and active methods throw DaoException.
     */
    public MediaDao(DaoConfig config) {
        super(config);
    }

    public MediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The prefix is reused for all three CREATE INDEX statements. With ifNotExists true,
        // repeating the call leaves the existing table and indexes alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MEDIA' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT," + // 1: filename
                "'MIME_TYPE' TEXT," + // 2: mimeType
                "'URI' TEXT," + // 3: uri
                "'URI_SECURE' TEXT," + // 4: uriSecure
                "'DURATION' REAL," + // 5: duration
                "'FILESIZE' INTEGER," + // 6: filesize
                "'SYNC_STATUS' INTEGER," + // 7: syncStatus
                "'API_ID' INTEGER," + // 8: apiId
                "'MODIFIED_DATE' INTEGER," + // 9: modifiedDate
                "'DOWNLOAD_ID' INTEGER," + // 10: downloadId
                "'DOWNLOAD_STATUS' INTEGER," + // 11: downloadStatus
                "'DOWNLOAD_REASON' INTEGER," + // 12: downloadReason
                "'DOWNLOADED_BYTES' INTEGER," + // 13: downloadedBytes
                "'CHAPTER_ID' INTEGER," + // 14: chapterId
                "'EDITION_ID' INTEGER," + // 15: editionId
                "'PLAYBACK_ID' INTEGER);"); // 16: playbackId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_MEDIA_MODIFIED_DATE ON MEDIA" +
                " (MODIFIED_DATE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MEDIA_SYNC_STATUS ON MEDIA" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_MEDIA_API_ID ON MEDIA" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops a table's indexes along with it, so the three MEDIA indexes go too.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEDIA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Media entity) {
        // Clearing first means each null field below ends up as SQL NULL, instead of keeping a
        // value bound for a previous entity on a reused statement.
        stmt.clearBindings();

        // Leaving a null id unbound lets SQLite assign a new rowid to the INTEGER PRIMARY KEY on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(2, filename);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }

        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(4, uri);
        }

        String uriSecure = entity.getUriSecure();
        if (uriSecure != null) {
            stmt.bindString(5, uriSecure);
        }

        // Bound as a double to match the REAL column type.
        Double duration = entity.getDuration();
        if (duration != null) {
            stmt.bindDouble(6, duration);
        }

        Long filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(7, filesize);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(8, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(9, apiId);
        }

        // Stored as milliseconds, the same form readEntity expects when it rebuilds the Date.
        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            stmt.bindLong(10, modifiedDate.getTime());
        }

        Long downloadId = entity.getDownloadId();
        if (downloadId != null) {
            stmt.bindLong(11, downloadId);
        }

        Integer downloadStatus = entity.getDownloadStatus();
        if (downloadStatus != null) {
            stmt.bindLong(12, downloadStatus);
        }

        Integer downloadReason = entity.getDownloadReason();
        if (downloadReason != null) {
            stmt.bindLong(13, downloadReason);
        }

        Long downloadedBytes = entity.getDownloadedBytes();
        if (downloadedBytes != null) {
            stmt.bindLong(14, downloadedBytes);
        }

        // Null foreign keys are written as NULL and come back as null. Media's to-one getter then
        // repeats its lookup on every call.
        Long chapterId = entity.getChapterId();
        if (chapterId != null) {
            stmt.bindLong(15, chapterId);
        }

        Long editionId = entity.getEditionId();
        if (editionId != null) {
            stmt.bindLong(16, editionId);
        }

        Long playbackId = entity.getPlaybackId();
        if (playbackId != null) {
            stmt.bindLong(17, playbackId);
        }
    }

    @Override
    public void attachEntity(Media entity) {
        // The base class attaches first. Then the entity receives the session for lazy relations
        // and active methods.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where the Media columns begin in the cursor. With offset 0, the key is
        // cursor column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Media readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull, so NULLs become null fields. The argument order
        // matches the Media constructor, which follows the column order.
        Media entity = new Media( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filename
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mimeType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uri
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // uriSecure
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // duration
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // filesize
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // syncStatus
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // apiId
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)), // modifiedDate
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // downloadId
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // downloadStatus
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // downloadReason
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // downloadedBytes
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // chapterId
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // editionId
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16) // playbackId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Media entity, int offset) {
        // Fills an instance the caller already holds. The foreign-key setters do not clear cached
        // related objects, but Media's getters compare the resolved key with the new key and
        // reload on a mismatch.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMimeType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUri(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUriSecure(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDuration(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setFilesize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setSyncStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setApiId(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setModifiedDate(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setDownloadId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setDownloadStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setDownloadReason(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setDownloadedBytes(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setChapterId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setEditionId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setPlaybackId(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Media entity, long rowId) {
        // "_id" is INTEGER PRIMARY KEY and therefore the rowid. An insert that receives rowid 42
        // sets the entity's id to 42.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Media entity) {
        // A null entity yields null instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean isEntityUpdateable() {
        // Returning true allows update and refresh on Media rows.
        return true;
    }

    /** Internal query to resolve the "media" to-many relationship of Chapter. */
    public List<Media> _queryChapter_Media(Long chapterId) {
        // The lock on the DAO ensures only one thread builds the query. eq(null) creates parameter
        // 0 as a placeholder, which each call overwrites below.
        synchronized (this) {
            if (chapter_MediaQuery == null) {
                QueryBuilder<Media> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ChapterId.eq(null));
                chapter_MediaQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own query instance, so setting the parameter here
        // cannot change a parameter another thread is using. No ordering is added, so rows come
        // back in whatever order SQLite returns them.
        Query<Media> query = chapter_MediaQuery.forCurrentThread();
        // Parameter 0 is the only where condition. For example, _queryChapter_Media(4) lists every
        // MEDIA row whose CHAPTER_ID is 4.
        query.setParameter(0, chapterId);
        return query.list();
    }

    /** Internal query to resolve the "media" to-many relationship of Edition. */
    public List<Media> _queryEdition_Media(Long editionId) {
        // Built the same way as the chapter query, with parameter 0 on EDITION_ID as the
        // placeholder.
        synchronized (this) {
            if (edition_MediaQuery == null) {
                QueryBuilder<Media> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.EditionId.eq(null));
                edition_MediaQuery = queryBuilder.build();
            }
        }
        Query<Media> query = edition_MediaQuery.forCurrentThread();
        // _queryEdition_Media(2), for example, lists every MEDIA row whose EDITION_ID is 2.
        query.setParameter(0, editionId);
        return query.list();
    }
}
