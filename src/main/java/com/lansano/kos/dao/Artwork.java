package com.lansano.kos.dao;

import android.util.DisplayMetrics;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "ARTWORK".
 */
public class Artwork implements HasId<Long> {

    private Long id;
    private Integer syncStatus;
    private Integer apiId;
    private Date modifiedDate;
    private Long episodeId;
    private Long chapterId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ArtworkDao myDao;

    private Episode episode;
    private Long episode__resolvedKey;

    private Chapter chapter;
    private Long chapter__resolvedKey;

    /**
     * Cached to-many list; null means it has not been loaded yet.
     */
    private List<ArtworkDimension> dimensions;

    public Artwork() {
    }

    public Artwork(Long id) {
        this.id = id;
    }

    public Artwork(Long id, Integer syncStatus, Integer apiId, Date modifiedDate, Long episodeId, Long chapterId) {
        this.id = id;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
        this.episodeId = episodeId;
        this.chapterId = chapterId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session leaves myDao null, so delete, update and refresh throw until the entity
        // is attached again.
        myDao = daoSession != null ? daoSession.getArtworkDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(Long episodeId) {
        this.episodeId = episodeId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public void setEpisode(Episode episode) {
        synchronized (this) {
            this.episode = episode;
            // A null episode, or one without an id yet, leaves episodeId null.
            episodeId = episode == null ? null : episode.getId();
            episode__resolvedKey = episodeId;
        }
    }

    public void setChapter(Chapter chapter) {
        synchronized (this) {
            this.chapter = chapter;
            chapterId = chapter == null ? null : chapter.getId();
            chapter__resolvedKey = chapterId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ArtworkDimension> getDimensions() {
        // Loads once; later calls return the cached list without querying again.
        if (dimensions == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtworkDimensionDao targetDao = daoSession.getArtworkDimensionDao();
            // The query runs outside the lock and selects rows by this artwork's own id.
            List<ArtworkDimension> dimensionsNew = targetDao._queryArtwork_Dimensions(id);
            synchronized (this) {
                // Re-checked under the lock, so a list another thread already published is kept
                // and this one is discarded.
                if (dimensions == null) {
                    dimensions = dimensionsNew;
                }
            }
        }
        return dimensions;
    }

    /** Convenient call for {@link ArtworkDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link ArtworkDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link ArtworkDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public ArtworkDimension getDimensionByShortname(String shortname) {
        // Needs an attached session, since getDimensions throws when detached. shortname must not
        // be null, as equals is called on it. If several dimensions share a shortname, the first
        // match is returned.
        for (ArtworkDimension dimension : getDimensions()) {
            if (shortname.equals(dimension.getShortname())) {
                return dimension;
            }
        }
        return null;
    }

    /** The dimension of a size slot, named by {@link ArtworkDimension#ALL_SHORTNAMES}; null when there is none. */
    public ArtworkDimension getScaledDimensionByShortname(DisplayMetrics metrics, int slot) {
        // slot must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
        return getDimensionByShortname(ArtworkDimension.ALL_SHORTNAMES[slot]);
    }

    // KEEP METHODS END
}
