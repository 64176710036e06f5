/*
 * Maps AccountExtraBinding entities to rows of the ACCOUNT_EXTRA_BINDING table, which pairs an
 * account id with an extra id, using greenDAO's AbstractDao. Writes go through bindValues, and
 * reads go through readKey and the two readEntity forms; all three must follow the column order
 * fixed by Properties and createTable. attachEntity hands each entity the DaoSession given to the
 * two-argument constructor. Two queries, each built once and then cached, return the bindings for
 * one account id or for one extra id.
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
 * DAO for table "ACCOUNT_EXTRA_BINDING".
 */
public class AccountExtraBindingDao extends AbstractDao<AccountExtraBinding, Long> {

    public static final String TABLENAME = "ACCOUNT_EXTRA_BINDING";

    /**
     * Properties of entity AccountExtraBinding.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its ordinal, which is the cursor offset used by
         * readEntity and one less than the bind index in bindValues, so these lists must stay in
         * the same order.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AccountId = new Property(1, Long.class, "accountId", false, "ACCOUNT_ID");
        public final static Property ExtraId = new Property(2, Long.class, "extraId", false, "EXTRA_ID");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * each entity.
     */
    private DaoSession daoSession;

    private Query<AccountExtraBinding> account_AccountExtraBindingsQuery;
    private Query<AccountExtraBinding> extra_AccountExtraBindingsQuery;

    public AccountExtraBindingDao(DaoConfig config) {
        super(config);
    }

    public AccountExtraBindingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the statement becomes CREATE TABLE IF NOT EXISTS and does
        // nothing if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ACCOUNT_EXTRA_BINDING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ACCOUNT_ID' INTEGER," + // 1: accountId
                "'EXTRA_ID' INTEGER);"); // 2: extraId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACCOUNT_EXTRA_BINDING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, AccountExtraBinding entity) {
        // The statement is reused and a null field skips its bind, so without this clear the
        // column would keep the previous entity's value instead of NULL.
        stmt.clearBindings();

        // A null id leaves column 1 NULL, so on insert SQLite picks the INTEGER PRIMARY KEY, and
        // updateKeyAfterInsert copies it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindLong(2, accountId);
        }

        Long extraId = entity.getExtraId();
        if (extraId != null) {
            stmt.bindLong(3, extraId);
        }
    }

    @Override
    public void attachEntity(AccountExtraBinding entity) {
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
    public AccountExtraBinding readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; with offset 3, id comes from
        // column 3, accountId from 4 and extraId from 5.
        AccountExtraBinding entity = new AccountExtraBinding( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // accountId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // extraId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AccountExtraBinding entity, int offset) {
        // Overwrites all three fields of an existing instance in place, setting a field to null
        // where its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAccountId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setExtraId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(AccountExtraBinding entity, long rowId) {
        // rowId equals the new _id because an INTEGER PRIMARY KEY column is SQLite's row id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(AccountExtraBinding entity) {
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

    /** Internal query to resolve the "accountExtraBindings" to-many relationship of Account. */
    public List<AccountExtraBinding> _queryAccount_AccountExtraBindings(Long accountId) {
        // The lock covers only the one-time build, so two threads cannot each create the query,
        // and the per-call work below runs outside it.
        synchronized (this) {
            if (account_AccountExtraBindingsQuery == null) {
                QueryBuilder<AccountExtraBinding> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0, and each call fills it with setParameter.
                queryBuilder.where(Properties.AccountId.eq(null));
                account_AccountExtraBindingsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting parameter 0 does not
        // disturb other threads sharing the cached query.
        Query<AccountExtraBinding> query = account_AccountExtraBindingsQuery.forCurrentThread();
        query.setParameter(0, accountId);
        return query.list();
    }

    /** Internal query to resolve the "accountExtraBindings" to-many relationship of Extra. */
    public List<AccountExtraBinding> _queryExtra_AccountExtraBindings(Long extraId) {
        synchronized (this) {
            if (extra_AccountExtraBindingsQuery == null) {
                QueryBuilder<AccountExtraBinding> queryBuilder = queryBuilder();
                // Same scheme as the account query, filtering on EXTRA_ID instead.
                queryBuilder.where(Properties.ExtraId.eq(null));
                extra_AccountExtraBindingsQuery = queryBuilder.build();
            }
        }
        Query<AccountExtraBinding> query = extra_AccountExtraBindingsQuery.forCurrentThread();
        query.setParameter(0, extraId);
        return query.list();
    }
}
