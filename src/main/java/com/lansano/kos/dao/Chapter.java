package com.lansano.kos.dao;

import core.api.ApiClient;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "CHAPTER".
 */
public class Chapter implements HasId<Long> {

    /**
     * Null until inserted; ChapterDao.updateKeyAfterInsert fills in the rowid.
     */
    private Long id;
    private String description;
    private String shortname;
    private String title;
    private String uri;
    private String summary;
    private Boolean isFree;
    private Integer displayOrder;
    private Integer syncStatus;
    private Integer apiId;
    private Date modifiedDate;
    /**
     * getEpisode loads by this value; changing it makes the next getEpisode load again.
     */
    private Long episodeId;
    private Long artworkId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ChapterDao myDao;

    private Episode episode;
    /**
     * The episodeId that the cached episode was loaded for, so a changed episodeId can be
     * detected.
     */
    private Long episode__resolvedKey;

    private Artwork artwork;
    private Long artwork__resolvedKey;

    /**
     * Null until the first getMedia, then cached for the entity's lifetime.
     */
    private List<Media> media;
    private List<ChapterExtraBinding> chapterExtraBindings;

    // KEEP FIELDS - put your custom fields here
    private List<Media> filteredMedia = null;
    // KEEP FIELDS END

    public Chapter() {
    }

    public Chapter(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the column order that ChapterDao.readEntity reads them in.
     */
    public Chapter(Long id, String description, String shortname, String title, String uri, String summary, Boolean isFree, Integer displayOrder, Integer syncStatus, Integer apiId, Date modifiedDate, Long episodeId, Long artworkId) {
        this.id = id;
        this.description = description;
        this.shortname = shortname;
        this.title = title;
        this.uri = uri;
        this.summary = summary;
        this.isFree = isFree;
        this.displayOrder = displayOrder;
        this.syncStatus = syncStatus;
        this.apiId = apiId;
        this.modifiedDate = modifiedDate;
        this.episodeId = episodeId;
        this.artworkId = artworkId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches; myDao becomes null and the active methods throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getChapterDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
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

    public Long getArtworkId() {
        return artworkId;
    }

    public void setArtworkId(Long artworkId) {
        this.artworkId = artworkId;
    }

    /** To-one relationship, resolved on first access. */
    public Episode getEpisode() {
        Long __key = this.episodeId;
        // Reloads whenever episodeId differs from the key last loaded. While episodeId is null,
        // episode__resolvedKey stays null too, so every call goes through the lookup again.
        if (episode__resolvedKey == null || !episode__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EpisodeDao targetDao = daoSession.getEpisodeDao();
            // Loaded outside the lock; only the object and its key are set, together, under it.
            Episode episodeNew = targetDao.load(__key);
            synchronized (this) {
                episode = episodeNew;
                episode__resolvedKey = __key;
            }
        }
        return episode;
    }

    public void setEpisode(Episode episode) {
        synchronized (this) {
            this.episode = episode;
            // The id is taken from the episode. An episode not yet inserted gives a null
            // episodeId, and a null episode clears it.
            episodeId = episode == null ? null : episode.getId();
            // Marking the key as resolved lets the next getEpisode return this object without a
            // load.
            episode__resolvedKey = episodeId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Artwork getArtwork() {
        Long __key = this.artworkId;
        if (artwork__resolvedKey == null || !artwork__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtworkDao targetDao = daoSession.getArtworkDao();
            Artwork artworkNew = targetDao.load(__key);
            synchronized (this) {
                artwork = artworkNew;
                artwork__resolvedKey = __key;
            }
        }
        return artwork;
    }

    public void setArtwork(Artwork artwork) {
        synchronized (this) {
            this.artwork = artwork;
            artworkId = artwork == null ? null : artwork.getId();
            artwork__resolvedKey = artworkId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Media> getMedia() {
        // Loaded on first access; a detached chapter throws here instead of returning an empty
        // list.
        if (media == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MediaDao targetDao = daoSession.getMediaDao();
            List<Media> mediaNew = targetDao._queryChapter_Media(id);
            synchronized (this) {
                // Second check: if another thread set the list while this one queried, that first
                // list is kept.
                if (media == null) {
                    media = mediaNew;
                }
            }
        }
        return media;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ChapterExtraBinding> getChapterExtraBindings() {
        if (chapterExtraBindings == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChapterExtraBindingDao targetDao = daoSession.getChapterExtraBindingDao();
            List<ChapterExtraBinding> chapterExtraBindingsNew = targetDao._queryChapter_ChapterExtraBindings(id);
            synchronized (this) {
                if (chapterExtraBindings == null) {
                    chapterExtraBindings = chapterExtraBindingsNew;
                }
            }
        }
        return chapterExtraBindings;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetChapterExtraBindings() {
        // The next getChapterExtraBindings queries again; a list obtained earlier is not updated.
        chapterExtraBindings = null;
    }

    /** Convenient call for {@link ChapterDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link ChapterDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link ChapterDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    /** The chapter's own media (primary or no edition) plus the media of the account's edition. */
    public void updateFilteredMedia(Account account) {
        // With a null account or no edition, only media for which ApiClient.isChapter holds are
        // kept.
        Long editionId = account == null ? null : account.getEditionId();
        // A new list replaces the previous one on every call.
        filteredMedia = new ArrayList<>();
        for (Media media : getMedia()) {
            // editionId is tested first so equals is never called on null.
            if (ApiClient.isChapter(media) || (editionId != null && editionId.equals(media.getEditionId()))) {
                filteredMedia.add(media);
            }
        }
    }

    public List<Media> getFilteredMedia(Account account) {
        // Filtered once; later calls return the cached list even for a different account, until
        // updateFilteredMedia is called again.
        if (filteredMedia == null)
            updateFilteredMedia(account);
        return filteredMedia;
    }

    public boolean isExtra() {
        // Loads the bindings on first call, so the chapter must be attached.
        return !getChapterExtraBindings().isEmpty();
    }

    /** The chapter a commentary belongs to: commentaries are media of the chapter itself. */
    public Chapter getParentChapter() {
        return this;
    }

    // KEEP METHODS END
}
