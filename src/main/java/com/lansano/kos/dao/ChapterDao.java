/*
 * Maps Chapter objects to and from the CHAPTER table in SQLite for greenDAO's AbstractDao, in the
 * same way BannerDao handles banners. createTable and dropTable manage the schema, bindValues
 * writes fields into statement parameters, and the readEntity methods read a cursor row back; all
 * of them follow the column order in Properties. Besides plain values, a chapter row holds
 * episodeId and artworkId, which point at rows of other entities. _queryEpisode_Chapters lists the
 * chapters whose EPISODE_ID equals a given episode, ordered by DISPLAY_ORDER, and reuses one query
 * object that it builds on the first call.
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
 * DAO for table "CHAPTER".
 */
public class ChapterDao extends AbstractDao<Chapter, Long> {

    public static final String TABLENAME = "CHAPTER";

    /**
     * Properties of entity Chapter.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 12 must stay in step with the column list in createTable, the bind
         * positions (ordinal + 1) in bindValues and the cursor offsets in both readEntity methods.
         * Adding a column means changing all four.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Shortname = new Property(2, String.class, "shortname", false, "SHORTNAME");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Uri = new Property(4, String.class, "uri", false, "URI");
        public final static Property Summary = new Property(5, String.class, "summary", false, "SUMMARY");
        /**
         * The Boolean is stored in an INTEGER column as 1 for true and 0 for false.
         */
        public final static Property IsFree = new Property(6, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property DisplayOrder = new Property(7, Integer.class, "displayOrder", false, "DISPLAY_ORDER");
        public final static Property SyncStatus = new Property(8, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(9, Integer.class, "apiId", false, "API_ID");
        /**
         * Stored as milliseconds since the epoch, like the Banner dates.
         */
        public final static Property ModifiedDate = new Property(10, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        /**
         * This is the key Chapter.getEpisode loads through EpisodeDao, and the column
         * _queryEpisode_Chapters filters on.
         */
        public final static Property EpisodeId = new Property(11, Long.class, "episodeId", false, "EPISODE_ID");
        public final static Property ArtworkId = new Property(12, Long.class, "artworkId", false, "ARTWORK_ID");
    }

    /**
     * Stays null when the single-argument constructor is used; attachEntity then leaves chapters
     * without a session, and their relation getters throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and then shared; _queryEpisode_Chapters guards the build with this
     * DAO's lock.
     */
    private Query<Chapter> episode_ChaptersQuery;

    public ChapterDao(DaoConfig config) {
        super(config);
    }

    public ChapterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same clause is applied to the table and to its three indexes, so a repeated call
        // with ifNotExists does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here sets the cursor offsets that readEntity expects when a whole row
        // is selected.
        db.execSQL("CREATE TABLE " + constraint + "'CHAPTER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DESCRIPTION' TEXT," + // 1: description
                "'SHORTNAME' TEXT," + // 2: shortname
                "'TITLE' TEXT," + // 3: title
                "'URI' TEXT," + // 4: uri
                "'SUMMARY' TEXT," + // 5: summary
                "'IS_FREE' INTEGER," + // 6: isFree
                "'DISPLAY_ORDER' INTEGER," + // 7: displayOrder
                "'SYNC_STATUS' INTEGER," + // 8: syncStatus
                "'API_ID' INTEGER," + // 9: apiId
                "'MODIFIED_DATE' INTEGER," + // 10: modifiedDate
                "'EPISODE_ID' INTEGER," + // 11: episodeId
                "'ARTWORK_ID' INTEGER);"); // 12: artworkId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAPTER_MODIFIED_DATE ON CHAPTER" +
                " (MODIFIED_DATE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAPTER_SYNC_STATUS ON CHAPTER" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAPTER_API_ID ON CHAPTER" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite removes the table's indexes together with the table, so only the table is
        // dropped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAPTER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Chapter entity) {
        // The statement is reused, so clearing it makes every field skipped below bind as NULL
        // instead of keeping the previous entity's value.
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

        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(5, uri);
        }

        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(6, summary);
        }

        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            // true is written as 1 and false as 0. A null isFree leaves the parameter NULL, and it
            // reads back as null rather than false.
            stmt.bindLong(7, isFree ? 1L: 0L);
        }

        Integer displayOrder = entity.getDisplayOrder();
        if (displayOrder != null) {
            stmt.bindLong(8, displayOrder);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(9, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(10, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            // Written as epoch milliseconds; readEntity restores the Date with new Date(long).
            stmt.bindLong(11, modifiedDate.getTime());
        }

        Long episodeId = entity.getEpisodeId();
        if (episodeId != null) {
            // The two foreign keys bind at positions 12 and 13, which match ordinals 11 and 12.
            stmt.bindLong(12, episodeId);
        }

        Long artworkId = entity.getArtworkId();
        if (artworkId != null) {
            stmt.bindLong(13, artworkId);
        }
    }

    @Override
    public void attachEntity(Chapter entity) {
        super.attachEntity(entity);
        // Gives the chapter its session after the base class has attached it, so getEpisode,
        // getArtwork, getMedia and the active operations can reach their DAOs.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset + 0 is the _id column of this entity's block of columns in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Chapter readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first so SQL NULL stays null. isFree is read with
        // getShort(...) != 0, so any non-zero stored value becomes true and 0 becomes false.
        Chapter entity = new Chapter( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // shortname
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // uri
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // summary
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isFree
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // displayOrder
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // syncStatus
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // apiId
            cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)), // modifiedDate
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // episodeId
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // artworkId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Chapter entity, int offset) {
        // Overwrites every field of an existing object in place, including the two foreign keys.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShortname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUri(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSummary(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsFree(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setDisplayOrder(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSyncStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setApiId(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setModifiedDate(cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)));
        entity.setEpisodeId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setArtworkId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Chapter entity, long rowId) {
        // Copies the SQLite row id into the entity; because _id is declared INTEGER PRIMARY KEY,
        // the row id is the primary key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Chapter entity) {
        // A null entity returns a null key instead of throwing.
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

    /** Internal query to resolve the "chapters" to-many relationship of Episode. */
    public List<Chapter> _queryEpisode_Chapters(Long episodeId) {
        // The lock covers only the lazy build, so two threads cannot build the shared query at the
        // same time; the query itself runs outside the lock.
        synchronized (this) {
            if (episode_ChaptersQuery == null) {
                QueryBuilder<Chapter> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; each call below sets the actual episode id.
                queryBuilder.where(Properties.EpisodeId.eq(null));
                // Chapters are returned sorted by displayOrder, lowest first.
                queryBuilder.orderAsc(Properties.DisplayOrder);
                episode_ChaptersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own copy, so setting the parameter here
        // does not affect the same query running on another thread.
        Query<Chapter> query = episode_ChaptersQuery.forCurrentThread();
        query.setParameter(0, episodeId);
        // Runs the query at once and returns every matching chapter, or an empty list when none
        // match.
        return query.list();
    }
}
