package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "EXTRA".
 */
public class Extra implements HasId<Long> {

    private Long id;
    private String title;
    private String color;
    private Integer syncStatus;
    private Integer apiId;
    private Date modifiedDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ExtraDao myDao;

    /**
     * Null means not yet loaded. The reset methods set it back to null to force a fresh query.
     */
    private List<ChapterExtraBinding> chapterExtraBindings;
    private List<AccountExtraBinding> accountExtraBindings;

    public Extra() {
    }

    public Extra(Long id) {
        this.id = id;
    }

    public Extra(Long id, String title, String color, Integer syncStatus, Integer apiId, Date modifiedDate) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so active operations throw once detached.
        myDao = daoSession != null ? daoSession.getExtraDao() : null;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ChapterExtraBinding> getChapterExtraBindings() {
        // The check and the query run without a lock. Two threads may both query, and only the
        // first result is kept.
        if (chapterExtraBindings == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChapterExtraBindingDao targetDao = daoSession.getChapterExtraBindingDao();
            // Uses this entity's id at call time. The result is cached and does not follow later
            // database changes until reset is called.
            List<ChapterExtraBinding> chapterExtraBindingsNew = targetDao._queryExtra_ChapterExtraBindings(id);
            synchronized (this) {
                // The second check keeps a list already stored by another thread, so every caller
                // ends up with the same list.
                if (chapterExtraBindings == null) {
                    chapterExtraBindings = chapterExtraBindingsNew;
                }
            }
        }
        // Adding to or removing from this list writes nothing to the database. Changes must go
        // through ChapterExtraBinding rows.
        return chapterExtraBindings;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetChapterExtraBindings() {
        // Synchronized on the same monitor as the getter's store, so a reset cannot be overwritten
        // half way.
        chapterExtraBindings = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AccountExtraBinding> getAccountExtraBindings() {
        if (accountExtraBindings == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountExtraBindingDao targetDao = daoSession.getAccountExtraBindingDao();
            // Same caching rule as getChapterExtraBindings, for the AccountExtraBinding rows of
            // this id.
            List<AccountExtraBinding> accountExtraBindingsNew = targetDao._queryExtra_AccountExtraBindings(id);
            synchronized (this) {
                if (accountExtraBindings == null) {
                    accountExtraBindings = accountExtraBindingsNew;
                }
            }
        }
        return accountExtraBindings;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAccountExtraBindings() {
        accountExtraBindings = null;
    }

    /** Convenient call for {@link ExtraDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Only an attached entity can delete itself. A detached one has no DAO to call.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link ExtraDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link ExtraDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
