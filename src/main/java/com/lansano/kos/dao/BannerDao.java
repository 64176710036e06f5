/*
 * Maps Banner objects to and from the BANNER table in SQLite for greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues turns an entity into statement
 * parameters for writes, and the two readEntity methods turn a cursor row back into fields; all
 * three follow the column order given in Properties. Dates are stored as epoch milliseconds in
 * INTEGER columns, and a null field is always written and read as SQL NULL. When the framework
 * attaches a Banner, attachEntity hands it the session so the entity's own delete, update and
 * refresh calls work.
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
 * DAO for table "BANNER".
 */
public class BannerDao extends AbstractDao<Banner, Long> {

    /**
     * The SQL strings below spell the table name out instead of using this constant, so renaming
     * the table means changing both.
     */
    public static final String TABLENAME = "BANNER";

    /**
     * Properties of entity Banner.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal and must match the column's position in
         * createTable and its offset in readEntity. true marks the primary key, which is stored in
         * SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property BodyText = new Property(2, String.class, "bodyText", false, "BODY_TEXT");
        public final static Property ButtonText = new Property(3, String.class, "buttonText", false, "BUTTON_TEXT");
        public final static Property ButtonUrl = new Property(4, String.class, "buttonUrl", false, "BUTTON_URL");
        /**
         * Date properties are stored as INTEGER milliseconds since the epoch, not as SQL date
         * text.
         */
        public final static Property PublishDate = new Property(5, Date.class, "publishDate", false, "PUBLISH_DATE");
        public final static Property ExpiryDate = new Property(6, Date.class, "expiryDate", false, "EXPIRY_DATE");
        public final static Property SyncStatus = new Property(7, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(8, Integer.class, "apiId", false, "API_ID");
        public final static Property ModifiedDate = new Property(9, Date.class, "modifiedDate", false, "MODIFIED_DATE");
    }

    /**
     * Only the two-argument constructor sets this field; with the single-argument constructor it
     * stays null, and attachEntity then leaves entities detached.
     */
    private DaoSession daoSession;

    public BannerDao(DaoConfig config) {
        super(config);
    }

    public BannerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same clause is applied to the table and to all three indexes, so with ifNotExists a
        // repeated call keeps the existing objects instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an insert with
        // no id gets a generated one.
        db.execSQL("CREATE TABLE " + constraint + "'BANNER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'BODY_TEXT' TEXT," + // 2: bodyText
                "'BUTTON_TEXT' TEXT," + // 3: buttonText
                "'BUTTON_URL' TEXT," + // 4: buttonUrl
                "'PUBLISH_DATE' INTEGER," + // 5: publishDate
                "'EXPIRY_DATE' INTEGER," + // 6: expiryDate
                "'SYNC_STATUS' INTEGER," + // 7: syncStatus
                "'API_ID' INTEGER," + // 8: apiId
                "'MODIFIED_DATE' INTEGER);"); // 9: modifiedDate
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_BANNER_MODIFIED_DATE ON BANNER" +
                " (MODIFIED_DATE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_BANNER_SYNC_STATUS ON BANNER" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_BANNER_API_ID ON BANNER" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Only the table is named because SQLite drops a table's indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BANNER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Banner entity) {
        // The compiled statement is reused across entities, so clearing it first makes every
        // parameter skipped below bind as NULL rather than keep a value from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind positions are 1-based while property ordinals are 0-based: ordinal 0 (id) binds
            // at 1 and ordinal 9 (modifiedDate) binds at 10.
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String bodyText = entity.getBodyText();
        if (bodyText != null) {
            stmt.bindString(3, bodyText);
        }

        String buttonText = entity.getButtonText();
        if (buttonText != null) {
            stmt.bindString(4, buttonText);
        }

        String buttonUrl = entity.getButtonUrl();
        if (buttonUrl != null) {
            stmt.bindString(5, buttonUrl);
        }

        Date publishDate = entity.getPublishDate();
        if (publishDate != null) {
            // The value is stored as getTime(), so a Date 1500 ms after the epoch is written as
            // 1500 and read back as new Date(1500).
            stmt.bindLong(6, publishDate.getTime());
        }

        Date expiryDate = entity.getExpiryDate();
        if (expiryDate != null) {
            stmt.bindLong(7, expiryDate.getTime());
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            // Integer values are widened to long for binding; readEntity narrows them back with
            // getInt.
            stmt.bindLong(8, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(9, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            stmt.bindLong(10, modifiedDate.getTime());
        }
    }

    @Override
    public void attachEntity(Banner entity) {
        // The base class runs first, and then the session is handed over so the entity can reach
        // its DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so offset + 0 is the _id
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Banner readEntity(Cursor cursor, int offset) {
        // Builds a new object through the full constructor. Each column is checked with isNull
        // first so that SQL NULL stays null instead of being read as a number.
        Banner entity = new Banner( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bodyText
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // buttonText
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // buttonUrl
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // publishDate
            cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // expiryDate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // syncStatus
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // apiId
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)) // modifiedDate
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Banner entity, int offset) {
        // Fills an existing object in place with one setter per column, so code that holds a
        // reference to it sees the stored values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBodyText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setButtonText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setButtonUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPublishDate(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setExpiryDate(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setSyncStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setApiId(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setModifiedDate(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Banner entity, long rowId) {
        // Copies the row id that SQLite assigned into the entity; because _id is the rowid, this
        // value is the primary key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Banner entity) {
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
}
