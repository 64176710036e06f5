/*
 * Holds one subscription row: title, type, start and expiry dates, a sync status, an integer api
 * id, a modified date and the id of the owning account. getAccount loads the Account for accountId
 * through the DaoSession that the DAO supplies via __setDaoSession, and caches it with the key it
 * was loaded for. setAccount sets the object, the id and the cache key together. delete, update
 * and refresh forward to the DAO and need the same session.
 */
package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table "SUBSCRIPTION".
 */
public class Subscription implements HasId<Long> {

    private Long id;
    private String title;
    private String type;
    private Date startDate;
    private Date expiryDate;
    private Integer syncStatus;
    /**
     * Unlike the Long id fields, apiId is an Integer; it is stored in an INTEGER column.
     */
    private Integer apiId;
    private Date modifiedDate;
    private Long accountId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionDao myDao;

    private Account account;
    /**
     * Account id that the cached account belongs to. A changed accountId makes getAccount load
     * again.
     */
    private Long account__resolvedKey;

    public Subscription() {
    }

    public Subscription(Long id) {
        this.id = id;
    }

    public Subscription(Long id, String title, String type, Date startDate, Date expiryDate, Integer syncStatus, Integer apiId, Date modifiedDate, Long accountId) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.startDate = startDate;
        this.expiryDate = expiryDate;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
        this.accountId = accountId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // With a null session myDao is null, and the active operations below throw DaoException.
        myDao = daoSession != null ? daoSession.getSubscriptionDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Integer getApiId() {
        return apiId;
    }

    public void setApiId(Integer apiId) {
        this.apiId = apiId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /** To-one relationship, resolved on first access. */
    public Account getAccount() {
        Long __key = this.accountId;
        // A null resolved key always takes the load branch, so a null accountId goes to the DAO on
        // every call. Example: after setAccount(a) where a's id is 3, this test is false and a is
        // returned even while detached. After setAccountId(4), 4 differs from 3 and the Account is
        // loaded again.
        if (account__resolvedKey == null || !account__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountDao targetDao = daoSession.getAccountDao();
            Account accountNew = targetDao.load(__key);
            // The load runs outside the lock. Only the account and its key are assigned here,
            // together, under the same monitor that setAccount uses.
            synchronized (this) {
                account = accountNew;
                account__resolvedKey = __key;
            }
        }
        return account;
    }

    public void setAccount(Account account) {
        synchronized (this) {
            this.account = account;
            // Deriving the id from the object keeps accountId and the cache in step. A null
            // account clears both, so the next getAccount needs a session.
            accountId = account == null ? null : account.getId();
            account__resolvedKey = accountId;
        }
    }

    /** Convenient call for {@link SubscriptionDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link SubscriptionDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link SubscriptionDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
