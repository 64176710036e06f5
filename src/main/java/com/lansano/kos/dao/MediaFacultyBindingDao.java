/*
 * Maps MediaFacultyBinding objects to and from the three-column MEDIA_FACULTY_BINDING table for
 * greenDAO's AbstractDao, which calls bindValues when writing and readKey or readEntity when
 * reading cursor rows. Every place addresses columns by position: the Properties ordinals, the
 * CREATE TABLE text, the bind slots and the cursor offsets, so all of them must stay in the same
 * order. attachEntity hands the DAO's session to each entity it attaches, which is what lets the
 * entity resolve its Media and Faculty. The two query methods list the bindings for one faculty id
 * or one media id.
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
 * DAO for table "MEDIA_FACULTY_BINDING".
 */
public class MediaFacultyBindingDao extends AbstractDao<MediaFacultyBinding, Long> {

    public static final String TABLENAME = "MEDIA_FACULTY_BINDING";

    /**
     * Properties of entity MediaFacultyBinding.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key mapped to _id. The ordinals are the column positions read
         * by readEntity, and one more than each gives the slot written by bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MediaId = new Property(1, Long.class, "mediaId", false, "MEDIA_ID");
        public final static Property FacultyId = new Property(2, Long.class, "facultyId", false, "FACULTY_ID");
    }

    /**
     * Stays null when the one-argument constructor is used; entities attached by such a DAO then
     * get a null session and cannot resolve relations.
     */
    private DaoSession daoSession;

    private Query<MediaFacultyBinding> faculty_FacultyMediaBindingsQuery;
    private Query<MediaFacultyBinding> media_FacultyMediaBindingsQuery;

    public MediaFacultyBindingDao(DaoConfig config) {
        super(config);
    }

    public MediaFacultyBindingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An _id declared INTEGER PRIMARY KEY is SQLite's rowid alias, so inserting a row with no
        // id gets a new one assigned and returned as the row id.
        db.execSQL("CREATE TABLE " + constraint + "'MEDIA_FACULTY_BINDING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MEDIA_ID' INTEGER," + // 1: mediaId
                "'FACULTY_ID' INTEGER);"); // 2: facultyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEDIA_FACULTY_BINDING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, MediaFacultyBinding entity) {
        // Clearing first matters because values stay bound on a reused statement. A null field is
        // then left unbound and written as NULL, instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long mediaId = entity.getMediaId();
        if (mediaId != null) {
            stmt.bindLong(2, mediaId);
        }

        Long facultyId = entity.getFacultyId();
        if (facultyId != null) {
            stmt.bindLong(3, facultyId);
        }
    }

    @Override
    public void attachEntity(MediaFacultyBinding entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the entity's columns start part way along a row; the key is the first of
        // those columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public MediaFacultyBinding readEntity(Cursor cursor, int offset) {
        MediaFacultyBinding entity = new MediaFacultyBinding( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // mediaId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // facultyId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MediaFacultyBinding entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMediaId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFacultyId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(MediaFacultyBinding entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity, so a binding inserted with a
        // null id holds its new key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(MediaFacultyBinding entity) {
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

    /** Internal query to resolve the "facultyMediaBindings" to-many relationship of Faculty. */
    public List<MediaFacultyBinding> _queryFaculty_FacultyMediaBindings(Long facultyId) {
        // The query is built once, lazily, under the DAO's lock. eq(null) only reserves parameter
        // 0, which each call fills in. forCurrentThread gives the calling thread its own copy, so
        // setting the parameter does not disturb other threads.
        synchronized (this) {
            if (faculty_FacultyMediaBindingsQuery == null) {
                QueryBuilder<MediaFacultyBinding> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.FacultyId.eq(null));
                faculty_FacultyMediaBindingsQuery = queryBuilder.build();
            }
        }
        Query<MediaFacultyBinding> query = faculty_FacultyMediaBindingsQuery.forCurrentThread();
        query.setParameter(0, facultyId);
        return query.list();
    }

    /** Internal query to resolve the "facultyMediaBindings" to-many relationship of Media. */
    public List<MediaFacultyBinding> _queryMedia_FacultyMediaBindings(Long mediaId) {
        synchronized (this) {
            if (media_FacultyMediaBindingsQuery == null) {
                QueryBuilder<MediaFacultyBinding> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MediaId.eq(null));
                media_FacultyMediaBindingsQuery = queryBuilder.build();
            }
        }
        Query<MediaFacultyBinding> query = media_FacultyMediaBindingsQuery.forCurrentThread();
        query.setParameter(0, mediaId);
        return query.list();
    }
}
