package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * Entity for the EDITION table. The id is the row key and is null until the first insert.
 */
public class Edition implements HasId<Long> {

    private Long id;
    private Boolean isPrimary;
    private String title;
    private Integer displayOrder;
    private Date modifiedDate;
    private Integer syncStatus;
    private Integer apiId;

    private List<Media> media;
    private List<Account> accounts;

    public Edition() {
    }

    public Edition(Long id) {
        this.id = id;
    }

    public Edition(Long id, Boolean isPrimary, String title, Integer displayOrder, Date modifiedDate, Integer
            syncStatus, Integer apiId) {
        this.id = id;
        this.isPrimary = isPrimary;
        this.title = title;
        this.displayOrder = displayOrder;
        this.modifiedDate = modifiedDate;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
    }

    public Integer getApiId() {
        return apiId;
    }

    public void setApiId(Integer apiId) {
        this.apiId = apiId;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not
     * persisted, make changes to the target entity.
     */
    public List<Account> getAccounts() {
        // The query runs outside the lock, so two threads can both query. The second check keeps
        // the first result stored and drops the other.
        if (accounts == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Thrown when the entity was built by hand and never loaded or inserted through a
                // DAO.
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountDao targetDao = daoSession.getAccountDao();
            // Accounts are looked up by this edition's id. A null id, as on an entity not yet
            // inserted, finds no matching row.
            List<Account> accountsNew = targetDao._queryEdition_Accounts(id);
            synchronized (this) {
                if (accounts == null) {
                    accounts = accountsNew;
                }
            }
        }
        return accounts;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetAccounts() {
        // Only clears the cached list. The next getAccounts call runs a new query.
        accounts = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not
     * persisted, make changes to the target entity.
     */
    public List<Media> getMedia() {
        // Media uses the same lazy, once-per-reset loading as accounts.
        if (media == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MediaDao targetDao = daoSession.getMediaDao();
            List<Media> mediaNew = targetDao._queryEdition_Media(id);
            synchronized (this) {
                if (media == null) {
                    media = mediaNew;
                }
            }
        }
        return media;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetMedia() {
        media = null;
    }

    /**
     * Convenient call for {@link EditionDao#delete(Object)}. Entity must attached to an entity context.
     */
    public void delete() {
        // Needs an attached entity. myDao is set only by __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link EditionDao#refresh(Object)}. Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link EditionDao#update(Object)}. Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Transient, so a serialized Edition comes back detached and must be attached again before
     * lazy loads or delete, refresh and update.
     */
    private transient DaoSession daoSession;

    private transient EditionDao myDao;

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity. myDao is then cleared along with the session.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEditionDao() : null;
    }
}
