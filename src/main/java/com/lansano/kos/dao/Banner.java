/*
 * Holds one row of the BANNER table as a mutable object: an id, display texts, a button link,
 * publish, expiry and modified dates, a sync status and an apiId. When BannerDao attaches an
 * instance it calls __setDaoSession, and the session's BannerDao is then what delete, update and
 * refresh route to. An instance created with new and never attached has no DAO, so those three
 * calls throw DaoException.
 */
package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table "BANNER".
 */
public class Banner implements HasId<Long> {

    /**
     * Null until the row is inserted; BannerDao.updateKeyAfterInsert then writes the row id SQLite
     * assigned back into this field.
     */
    private Long id;
    private String title;
    private String bodyText;
    private String buttonText;
    private String buttonUrl;
    private Date publishDate;
    private Date expiryDate;
    private Integer syncStatus;
    private Integer apiId;
    private Date modifiedDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BannerDao myDao;

    /**
     * Every field starts null, so saving this instance writes NULL into each column and lets
     * SQLite generate the key.
     */
    public Banner() {
    }

    public Banner(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the column order BannerDao.readEntity reads, with id first and
     * modifiedDate last.
     */
    public Banner(Long id, String title, String bodyText, String buttonText, String buttonUrl, Date publishDate, Date expiryDate, Integer syncStatus, Integer apiId, Date modifiedDate) {
        this.id = id;
        this.title = title;
        this.bodyText = bodyText;
        this.buttonText = buttonText;
        this.buttonUrl = buttonUrl;
        this.publishDate = publishDate;
        this.expiryDate = expiryDate;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null and the delete, update and refresh
        // calls below start throwing.
        myDao = daoSession != null ? daoSession.getBannerDao() : null;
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

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getButtonUrl() {
        return buttonUrl;
    }

    public void setButtonUrl(String buttonUrl) {
        this.buttonUrl = buttonUrl;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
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

    /** Convenient call for {@link BannerDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Catches entities that were never attached or were detached, and reports that cause
        // instead of failing inside the DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link BannerDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link BannerDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // refresh re-reads the stored row into this same object, so field changes that were not
        // saved are overwritten.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
