/*
 * Maps Faculty objects to rows of the FACULTY SQLite table and back. Properties, createTable,
 * bindValues and both readEntity methods all rely on one fixed column order: id, fullName,
 * firstName, lastName, suffix, syncStatus, apiId, modifiedDate. Writes go through bindValues.
 * Reads rebuild entities column by column from a cursor. attachEntity then hands each entity the
 * session, which its lazy relation getter and its delete, update and refresh methods need.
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
 * DAO for table "FACULTY".
 */
public class FacultyDao extends AbstractDao<Faculty, Long> {

    /**
     * createTable and dropTable spell the table name out literally in their SQL, so renaming the
     * table means changing this constant and both SQL strings.
     */
    public static final String TABLENAME = "FACULTY";

    /**
     * Properties of entity Faculty.
     */
    public static class Properties {
        /**
         * Each Property's first argument is the column's position. createTable declares the
         * columns in this order, readEntity reads cursor column offset plus that position, and
         * bindValues binds parameter position plus one. Id is the only property flagged as the
         * primary key, and it maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FullName = new Property(1, String.class, "fullName", false, "FULL_NAME");
        public final static Property FirstName = new Property(2, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(3, String.class, "lastName", false, "LAST_NAME");
        public final static Property Suffix = new Property(4, String.class, "suffix", false, "SUFFIX");
        public final static Property SyncStatus = new Property(5, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(6, Integer.class, "apiId", false, "API_ID");
        /**
         * The Date is kept in an INTEGER column as epoch milliseconds: bindValues writes getTime()
         * and readEntity wraps the stored long in a new Date.
         */
        public final static Property ModifiedDate = new Property(7, Date.class, "modifiedDate", false, "MODIFIED_DATE");
    }

    /**
     * Stays null when the single-argument constructor is used, and attachEntity passes it to every
     * entity either way.
     */
    private DaoSession daoSession;

    /**
     * Without a session, attachEntity hands null to entities. Their delete, update, refresh and
     * getFacultyMediaBindings then throw DaoException.
     */
    public FacultyDao(DaoConfig config) {
        super(config);
    }

    public FacultyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for all three CREATE INDEX statements. With ifNotExists true,
        // a repeated call skips the existing table and indexes instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FACULTY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FULL_NAME' TEXT," + // 1: fullName
                "'FIRST_NAME' TEXT," + // 2: firstName
                "'LAST_NAME' TEXT," + // 3: lastName
                "'SUFFIX' TEXT," + // 4: suffix
                "'SYNC_STATUS' INTEGER," + // 5: syncStatus
                "'API_ID' INTEGER," + // 6: apiId
                "'MODIFIED_DATE' INTEGER);"); // 7: modifiedDate
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_FACULTY_MODIFIED_DATE ON FACULTY" +
                " (MODIFIED_DATE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_FACULTY_SYNC_STATUS ON FACULTY" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_FACULTY_API_ID ON FACULTY" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite removes a table's indexes together with the table, so the three indexes need no
        // separate DROP INDEX.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FACULTY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Faculty entity) {
        // Clearing first means every field left unbound below is written as SQL NULL, instead of
        // keeping a value bound for an earlier entity if the statement is reused.
        stmt.clearBindings();

        // A null id stays unbound, so on insert the INTEGER PRIMARY KEY column receives a new
        // rowid from SQLite.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String fullName = entity.getFullName();
        if (fullName != null) {
            stmt.bindString(2, fullName);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(3, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(4, lastName);
        }

        String suffix = entity.getSuffix();
        if (suffix != null) {
            stmt.bindString(5, suffix);
        }

        // Integer values widen to long for bindLong. readEntity reads them back with getInt.
        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(6, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(7, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            stmt.bindLong(8, modifiedDate.getTime());
        }
    }

    @Override
    public void attachEntity(Faculty entity) {
        super.attachEntity(entity);
        // The base class attaches first. Then the entity gets the session, which makes its
        // relation getter and active methods usable.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets rows whose Faculty columns start later in the cursor be read. For
        // example, with offset 3 the key comes from cursor column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Faculty readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL stays null in the entity rather than
        // becoming a number or a Date.
        Faculty entity = new Faculty( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fullName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // firstName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lastName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // suffix
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // syncStatus
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // apiId
            cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)) // modifiedDate
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Faculty entity, int offset) {
        // Overwrites every field of an instance the caller already holds, as refresh needs. Column
        // positions must match the constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFullName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFirstName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSuffix(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSyncStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setApiId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setModifiedDate(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Faculty entity, long rowId) {
        // "_id" is declared INTEGER PRIMARY KEY, which makes it the SQLite rowid. Inserting an
        // entity with a null id that gets rowid 12 therefore sets its id to 12.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Faculty entity) {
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
        // Returning true lets update and refresh run for Faculty rows.
        return true;
    }
}
