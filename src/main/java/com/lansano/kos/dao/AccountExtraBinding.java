/*
 * Join row linking an Account to an Extra by their ids. AccountExtraBindingDao fills it and
 * attaches a session through __setDaoSession. getExtra then loads the Extra on first use and
 * caches it by the extraId it resolved, while setAccount and setExtra set an object and its id
 * together. delete, update and refresh go through the session's AccountExtraBindingDao and need
 * the binding attached.
 */
package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "ACCOUNT_EXTRA_BINDING".
 */
public class AccountExtraBinding implements HasId<Long> {

    private Long id;
    /**
     * Foreign key to the Account, set directly or through setAccount.
     */
    private Long accountId;
    private Long extraId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AccountExtraBindingDao myDao;

    private Account account;
    /**
     * The accountId that account was set for; setAccount keeps it in step with accountId.
     */
    private Long account__resolvedKey;

    private Extra extra;
    private Long extra__resolvedKey;

    public AccountExtraBinding() {
    }

    public AccountExtraBinding(Long id) {
        this.id = id;
    }

    public AccountExtraBinding(Long id, Long accountId, Long extraId) {
        this.id = id;
        this.accountId = accountId;
        this.extraId = extraId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session leaves myDao null, so delete, update and refresh throw DaoException.
        myDao = daoSession != null ? daoSession.getAccountExtraBindingDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getExtraId() {
        return extraId;
    }

    public void setExtraId(Long extraId) {
        this.extraId = extraId;
    }

    /**
     * The object, its id and the resolved key change together under the lock; passing null clears
     * accountId as well.
     */
    public void setAccount(Account account) {
        synchronized (this) {
            this.account = account;
            accountId = account == null ? null : account.getId();
            account__resolvedKey = accountId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Extra getExtra() {
        Long __key = this.extraId;
        // Example: extraId is 9 and nothing is resolved, so Extra 9 is loaded and 9 is recorded;
        // later calls return it until extraId changes. A null extraId is never recorded as
        // resolved, so each call loads again.
        if (extra__resolvedKey == null || !extra__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ExtraDao targetDao = daoSession.getExtraDao();
            Extra extraNew = targetDao.load(__key);
            synchronized (this) {
                extra = extraNew;
                extra__resolvedKey = __key;
            }
        }
        return extra;
    }

    /**
     * Works like setAccount: after a non-null extra, getExtra returns it without loading.
     */
    public void setExtra(Extra extra) {
        synchronized (this) {
            this.extra = extra;
            extraId = extra == null ? null : extra.getId();
            extra__resolvedKey = extraId;
        }
    }

    /** Convenient call for {@link AccountExtraBindingDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Throws when the binding was never attached, or was attached with a null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AccountExtraBindingDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AccountExtraBindingDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
