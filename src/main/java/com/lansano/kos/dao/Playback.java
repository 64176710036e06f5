package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table "PLAYBACK".
 */
public class Playback implements HasId<Long> {

    private Long id;
    private Double currentTime;
    private Double highPoint;
    private Integer syncStatus;
    /**
     * Stored as text. getLongId parses strings of the form "accountId/mediaId".
     */
    private String apiId;
    private Date modifiedDate;
    private Long accountId;
    private Long mediaId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PlaybackDao myDao;

    private Account account;
    private Long account__resolvedKey;

    private Media media;
    private Long media__resolvedKey;

    public Playback() {
    }

    public Playback(Long id) {
        this.id = id;
    }

    public Playback(Long id, Double currentTime, Double highPoint, Integer syncStatus, String apiId, Date modifiedDate, Long accountId, Long mediaId) {
        this.id = id;
        this.currentTime = currentTime;
        this.highPoint = highPoint;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
        this.accountId = accountId;
        this.mediaId = mediaId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPlaybackDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Double getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Double currentTime) {
        this.currentTime = currentTime;
    }

    public Double getHighPoint() {
        return highPoint;
    }

    public void setHighPoint(Double highPoint) {
        this.highPoint = highPoint;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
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

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public void setAccount(Account account) {
        synchronized (this) {
            this.account = account;
            accountId = account == null ? null : account.getId();
            // Marks the new account as resolved for accountId, so a lookup by that same key needs
            // no load.
            account__resolvedKey = accountId;
        }
    }

    public void setMedia(Media media) {
        synchronized (this) {
            this.media = media;
            mediaId = media == null ? null : media.getId();
            // A media with no id yet leaves mediaId null.
            media__resolvedKey = mediaId;
        }
    }

    /** Convenient call for {@link PlaybackDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link PlaybackDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link PlaybackDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    /** The local key of a playback id "accountId/mediaId": the account id in the high 32 bits, the media id below. */
    public static long getLongId(String apiId) {
        // Only the first two parts are used. Fewer than two throws ArrayIndexOutOfBoundsException,
        // a non-numeric part throws NumberFormatException, and any further parts are ignored.
        String[] ids = apiId.split("/");
        // << binds tighter than |. Example: "3/7" gives 3 << 32 = 12884901888, then | 7 =
        // 12884901895. The media id must lie in 0..4294967295, or its bits overwrite the account
        // half.
        return Long.parseLong(ids[0]) << 32 | Long.parseLong(ids[1]);
    }

    // KEEP METHODS END
}
