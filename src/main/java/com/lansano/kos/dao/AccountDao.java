/*
 * Maps Account to the ACCOUNT table for greenDAO. Properties gives each field's column index and
 * name, and createTable and dropTable manage the schema. bindValues writes an entity into an
 * insert or update statement, and readEntity builds or refills one from a cursor row. attachEntity
 * hands the DAO's session to each entity so it can resolve its relations. _queryEdition_Accounts
 * answers Edition's to-many relation with a query built once and reused.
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
 * DAO for table "ACCOUNT".
 */
public class AccountDao extends AbstractDao<Account, Long> {

    /**
     * Matches the table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "ACCOUNT";

    /**
     * Properties of entity Account.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal: readEntity reads cursor column offset plus it,
         * and bindValues binds parameter ordinal plus one. Only Id is the primary key, mapped to
         * _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FirstName = new Property(1, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(2, String.class, "lastName", false, "LAST_NAME");
        public final static Property Suffix = new Property(3, String.class, "suffix", false, "SUFFIX");
        public final static Property Email = new Property(4, String.class, "email", false, "EMAIL");
        public final static Property AvatarURI = new Property(5, String.class, "avatarURI", false, "AVATAR_URI");
        public final static Property SyncStatus = new Property(6, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property ApiId = new Property(7, Integer.class, "apiId", false, "API_ID");
        public final static Property ModifiedDate = new Property(8, Date.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property SubscriptionId = new Property(9, Long.class, "subscriptionId", false, "SUBSCRIPTION_ID");
        public final static Property EditionId = new Property(10, Long.class, "editionId", false, "EDITION_ID");
    }

    /**
     * Null when built with the single-argument constructor; entities attached then get a null
     * session.
     */
    private DaoSession daoSession;

    /**
     * Built on first use by _queryEdition_Accounts and reused after that.
     */
    private Query<Account> edition_AccountsQuery;

    public AccountDao(DaoConfig config) {
        super(config);
    }

    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the table and every index statement gain IF NOT EXISTS, so
        // running this on an existing schema leaves it as it is instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must match the Properties ordinals and the positions used in
        // bindValues and readEntity.
        db.execSQL("CREATE TABLE " + constraint + "'ACCOUNT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FIRST_NAME' TEXT," + // 1: firstName
                "'LAST_NAME' TEXT," + // 2: lastName
                "'SUFFIX' TEXT," + // 3: suffix
                "'EMAIL' TEXT," + // 4: email
                "'AVATAR_URI' TEXT," + // 5: avatarURI
                "'SYNC_STATUS' INTEGER," + // 6: syncStatus
                "'API_ID' INTEGER," + // 7: apiId
                "'MODIFIED_DATE' INTEGER," + // 8: modifiedDate
                "'SUBSCRIPTION_ID' INTEGER," + // 9: subscriptionId
                "'EDITION_ID' INTEGER);"); // 10: editionId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_ACCOUNT_MODIFIED_DATE ON ACCOUNT" +
                " (MODIFIED_DATE);");
        // The indexes take the same IF NOT EXISTS choice as the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ACCOUNT_SYNC_STATUS ON ACCOUNT" +
                " (SYNC_STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_ACCOUNT_API_ID ON ACCOUNT" +
                " (API_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACCOUNT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Account entity) {
        // Clears the previous entity's bindings first; otherwise a null field would keep the value
        // bound for the last entity instead of being written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters are 1-based, so column ordinal n binds at n+1. A null id stays
            // unbound, so it is NULL and SQLite assigns the key on insert.
            stmt.bindLong(1, id);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(2, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(3, lastName);
        }

        String suffix = entity.getSuffix();
        if (suffix != null) {
            stmt.bindString(4, suffix);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(5, email);
        }

        String avatarURI = entity.getAvatarURI();
        if (avatarURI != null) {
            stmt.bindString(6, avatarURI);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            // Integer values are bound as long, widened without loss.
            stmt.bindLong(7, syncStatus);
        }

        Integer apiId = entity.getApiId();
        if (apiId != null) {
            stmt.bindLong(8, apiId);
        }

        Date modifiedDate = entity.getModifiedDate();
        if (modifiedDate != null) {
            // Dates are stored as milliseconds since the epoch and read back with new Date in
            // readEntity.
            stmt.bindLong(9, modifiedDate.getTime());
        }

        Long subscriptionId = entity.getSubscriptionId();
        if (subscriptionId != null) {
            stmt.bindLong(10, subscriptionId);
        }

        Long editionId = entity.getEditionId();
        if (editionId != null) {
            stmt.bindLong(11, editionId);
        }
    }

    @Override
    public void attachEntity(Account entity) {
        // After the base class's handling, gives the entity this DAO's session so its relation
        // getters and its delete, update and refresh can work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at the given offset; a NULL key reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Account readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the same code reads
        // rows whose Account columns do not start at 0. Every column maps NULL to null.
        Account entity = new Account( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // firstName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // suffix
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // email
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // avatarURI
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // syncStatus
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // apiId
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)), // modifiedDate
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // subscriptionId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // editionId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Account entity, int offset) {
        // Refills an existing entity in place, column for column, for when an existing object is
        // reloaded.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSuffix(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAvatarURI(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSyncStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setApiId(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setModifiedDate(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setSubscriptionId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setEditionId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Account entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so an inserted Account knows its id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Account entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean isEntityUpdateable() {
        // True allows this DAO to update rows that already exist.
        return true;
    }

    /** Internal query to resolve the "accounts" to-many relationship of Edition. */
    public List<Account> _queryEdition_Accounts(Long editionId) {
        // Builds the query once, lazily; the lock keeps two threads from building it at the same
        // time.
        synchronized (this) {
            if (edition_AccountsQuery == null) {
                QueryBuilder<Account> queryBuilder = queryBuilder();
                // The null is a placeholder for the parameter that is set on each call.
                queryBuilder.where(Properties.EditionId.eq(null));
                edition_AccountsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter does
        // not disturb other threads using the shared query.
        Query<Account> query = edition_AccountsQuery.forCurrentThread();
        // Parameter 0 is the EditionId condition. Example: editionId 3 returns every account whose
        // EDITION_ID is 3.
        query.setParameter(0, editionId);
        return query.list();
    }
}
