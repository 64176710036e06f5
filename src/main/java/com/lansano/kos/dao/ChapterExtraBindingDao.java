/*
 * Maps ChapterExtraBinding rows to objects and back through greenDAO; each row pairs a chapter id
 * with an extra id. The Properties ordinals, the CREATE TABLE column order, the 1-based bind
 * indexes in bindValues and the cursor offsets in readEntity describe the same three columns, so
 * they must change together. Entities that are read or inserted get attached to the owning
 * DaoSession. Two cached queries list bindings by chapter id or by extra id, and
 * Extra.getChapterExtraBindings calls the extra-side query with its own id.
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

import java.util.List;

/**
 * DAO for table "CHAPTER_EXTRA_BINDING".
 */
public class ChapterExtraBindingDao extends AbstractDao<ChapterExtraBinding, Long> {

    public static final String TABLENAME = "CHAPTER_EXTRA_BINDING";

    /**
     * Properties of entity ChapterExtraBinding.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks _id as the primary key. Each ordinal equals the
         * column's position in createTable and its cursor offset, and is one less than its bind
         * index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChapterId = new Property(1, Long.class, "chapterId", false, "CHAPTER_ID");
        public final static Property ExtraId = new Property(2, Long.class, "extraId", false, "EXTRA_ID");
    }

    /**
     * Stays null when the DAO is built with the config-only constructor, so attachEntity then
     * hands entities a null session.
     */
    private DaoSession daoSession;

    /**
     * Each query is built once on first use and then reused; building is guarded by synchronizing
     * on this DAO.
     */
    private Query<ChapterExtraBinding> chapter_ChapterExtraBindingsQuery;
    private Query<ChapterExtraBinding> extra_ChapterExtraBindingsQuery;

    public ChapterExtraBindingDao(DaoConfig config) {
        super(config);
    }

    public ChapterExtraBindingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is INTEGER PRIMARY KEY, SQLite assigns the row id when none is bound.
        // CHAPTER_ID and EXTRA_ID get no index or foreign key here.
        db.execSQL("CREATE TABLE " + constraint + "'CHAPTER_EXTRA_BINDING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CHAPTER_ID' INTEGER," + // 1: chapterId
                "'EXTRA_ID' INTEGER);"); // 2: extraId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAPTER_EXTRA_BINDING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, ChapterExtraBinding entity) {
        // The statement is reused across rows, so values from the previous entity are cleared
        // first; a null field is then left unbound and written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind positions are 1-based: id is 1, chapterId 2, extraId 3.
            stmt.bindLong(1, id);
        }

        Long chapterId = entity.getChapterId();
        if (chapterId != null) {
            stmt.bindLong(2, chapterId);
        }

        Long extraId = entity.getExtraId();
        if (extraId != null) {
            stmt.bindLong(3, extraId);
        }
    }

    @Override
    public void attachEntity(ChapterExtraBinding entity) {
        super.attachEntity(entity);
        // Gives the entity the session it needs to resolve relations; this is null when no session
        // was supplied.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row window that starts at offset. A NULL key yields
        // null, not a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ChapterExtraBinding readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a NULL chapter or extra id becomes a null
        // field instead of whatever getLong would report.
        ChapterExtraBinding entity = new ChapterExtraBinding( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // chapterId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // extraId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChapterExtraBinding entity, int offset) {
        // Fills an existing entity in place, using the same offsets as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChapterId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setExtraId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(ChapterExtraBinding entity, long rowId) {
        // After an insert with a null id, SQLite's new row id (say 42) becomes both the entity's
        // id and the returned key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ChapterExtraBinding entity) {
        // A null entity has no key, so null is returned instead of throwing.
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

    /** Internal query to resolve the "chapterExtraBindings" to-many relationship of Chapter. */
    public List<ChapterExtraBinding> _queryChapter_ChapterExtraBindings(Long chapterId) {
        synchronized (this) {
            if (chapter_ChapterExtraBindingsQuery == null) {
                QueryBuilder<ChapterExtraBinding> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real chapter id is set on each call
                // below.
                queryBuilder.where(Properties.ChapterId.eq(null));
                chapter_ChapterExtraBindingsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy bound to the calling thread, so setting parameter 0
        // cannot clash with another thread using the shared query.
        Query<ChapterExtraBinding> query = chapter_ChapterExtraBindingsQuery.forCurrentThread();
        query.setParameter(0, chapterId);
        return query.list();
    }

    /** Internal query to resolve the "chapterExtraBindings" to-many relationship of Extra. */
    public List<ChapterExtraBinding> _queryExtra_ChapterExtraBindings(Long extraId) {
        synchronized (this) {
            if (extra_ChapterExtraBindingsQuery == null) {
                QueryBuilder<ChapterExtraBinding> queryBuilder = queryBuilder();
                // Same pattern as the chapter query, matching EXTRA_ID instead.
                queryBuilder.where(Properties.ExtraId.eq(null));
                extra_ChapterExtraBindingsQuery = queryBuilder.build();
            }
        }
        Query<ChapterExtraBinding> query = extra_ChapterExtraBindingsQuery.forCurrentThread();
        query.setParameter(0, extraId);
        return query.list();
    }
}
