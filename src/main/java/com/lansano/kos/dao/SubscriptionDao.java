/*
 * Maps Subscription objects to and from rows of the nine-column SUBSCRIPTION table for greenDAO's
 * AbstractDao. Strings are stored as TEXT, while the three Dates and the Integer and Long fields
 * are stored as INTEGER, with dates kept as milliseconds since the epoch. bindValues fills
 * statement slots 1 to 9 in Properties order, and both readEntity methods read cursor columns
 * offset+0 to offset+8 in that same order, so the three orders must stay aligned. attachEntity
 * passes this DAO's session to each entity, which Subscription needs to resolve its Account.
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
 * DAO for table "SUBSCRIPTION".
 */
public class SubscriptionDao extends AbstractDao<Subscription, Long> {

    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.
     */
    public static class Properties {
        /**
         * The ordinal is the cursor column index used by readEntity, and one more than it is the
         * slot used by bindValues. Reordering here means changing both methods and the CREATE
         * TABLE text.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property StartDate = new Property(3, Date.class, "startDate", false, "START_DATE");
        public final static Property ExpiryDate = new Property(4, Date.class, "expiryDate", false, "EXPIRY_DATE");
        public final static Property SyncStatus = new Property(5, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(6, Integer.class, "apiId", false, "API_ID");
        public final static Property ModifiedDate = new Property(7, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property AccountId = new Property(8, Long.class, "accountId", false, "ACCOUNT_ID");
    }

    /**
     * Null if the one-argument constructor was used, which leaves attached entities without a
     * session.
     */
    private DaoSession daoSession;

    public SubscriptionDao(DaoConfig config) {
        super(config);
    }

    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // START_DATE and EXPIRY_DATE are INTEGER because dates are kept as epoch milliseconds.
        // Every column except _id may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'TYPE' TEXT," + // 2: type
                "'START_DATE' INTEGER," + // 3: startDate
                "'EXPIRY_DATE' INTEGER," + // 4: expiryDate
                "'SYNC_STATUS' INTEGER," + // 5: syncStatus
                "'API_ID' INTEGER," + // 6: apiId
                "'MODIFIED_DATE' INTEGER," + // 7: modifiedDate
                "'ACCOUNT_ID' INTEGER);"); // 8: accountId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION_MODIFIED_DATE ON SUBSCRIPTION" +
                " (MODIFIED_DATE);");
        // The indexes share the IF NOT EXISTS prefix with the table, so a repeated call with
        // ifNotExists true does not fail on indexes that already exist.
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION_SYNC_STATUS ON SUBSCRIPTION" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION_API_ID ON SUBSCRIPTION" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBSCRIPTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Subscription entity) {
        // Bindings persist on a reused statement, so clearing first makes every null field below
        // go in as NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        Date startDate = entity.getStartDate();
        if (startDate != null) {
            // Stored as getTime(). A start date of 2000 ms since the epoch becomes 2000 here and
            // new Date(2000) in readEntity.
            stmt.bindLong(4, startDate.getTime());
        }

        Date expiryDate = entity.getExpiryDate();
        if (expiryDate != null) {
            stmt.bindLong(5, expiryDate.getTime());
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(6, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            // apiId is an Integer, widened to long for the bind and read back with getInt.
            stmt.bindLong(7, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            stmt.bindLong(8, modifiedDate.getTime());
        }

        Long accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindLong(9, accountId);
        }
    }

    @Override
    public void attachEntity(Subscription entity) {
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
    public Subscription readEntity(Cursor cursor, int offset) {
        // Creates a new Subscription from the row, checking isNull first so that NULL columns
        // become null fields instead of values from the typed getters.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // startDate
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // expiryDate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // syncStatus
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // apiId
            cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)), // modifiedDate
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // accountId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        // Overwrites every field of an existing Subscription from the row, with the same offsets
        // and null handling as the form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setExpiryDate(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setSyncStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setApiId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setModifiedDate(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setAccountId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Subscription entity, long rowId) {
        // Copies the SQLite row id into the entity after an insert, so a Subscription inserted
        // with a null id gets its key. Because _id is the rowid alias, this row id is the _id
        // value.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Subscription entity) {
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
