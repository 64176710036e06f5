package com.lansano.kos.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "ARTWORK_DIMENSION".
 */
public class ArtworkDimension implements HasId<Long> {

    private Long id;
    private String shortname;
    private String uri;
    private String uriSecure;
    private Integer filesize;
    private Integer width;
    private Integer height;
    private Integer dpi;
    private Integer syncStatus;
    private Long artworkId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ArtworkDimensionDao myDao;

    /**
     * Cached Artwork for the to-one relation; artwork__resolvedKey records which artworkId it was
     * cached for.
     */
    private Artwork artwork;
    private Long artwork__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    /** The shortname of each size slot: 0 episode header, 1 episode list, 2 chapter (full), 3 avatar, 4 mini. */
    public static final String[] ALL_SHORTNAMES = {"0", "1", "2", "3", "4"};
    // KEEP FIELDS END

    public ArtworkDimension() {
    }

    public ArtworkDimension(Long id) {
        this.id = id;
    }

    /**
     * Every argument may be null, standing for a NULL column.
     */
    public ArtworkDimension(Long id, String shortname, String uri, String uriSecure, Integer filesize, Integer width, Integer height, Integer dpi, Integer syncStatus, Long artworkId) {
        this.id = id;
        this.shortname = shortname;
        this.uri = uri;
        this.uriSecure = uriSecure;
        this.filesize = filesize;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.syncStatus = syncStatus;
        this.artworkId = artworkId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: myDao becomes null and delete, update and refresh
        // throw.
        myDao = daoSession != null ? daoSession.getArtworkDimensionDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Artwork.getDimensionByShortname compares this value against the entries of ALL_SHORTNAMES.
     */
    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUriSecure() {
        return uriSecure;
    }

    public void setUriSecure(String uriSecure) {
        this.uriSecure = uriSecure;
    }

    public Integer getFilesize() {
        return filesize;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getDpi() {
        return dpi;
    }

    public void setDpi(Integer dpi) {
        this.dpi = dpi;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Long getArtworkId() {
        return artworkId;
    }

    public void setArtworkId(Long artworkId) {
        this.artworkId = artworkId;
    }

    public void setArtwork(Artwork artwork) {
        synchronized (this) {
            this.artwork = artwork;
            // A null artwork clears the link. An artwork not yet inserted has a null id, so
            // artworkId also becomes null.
            artworkId = artwork == null ? null : artwork.getId();
            // Recording the key marks the cached artwork as current for this artworkId.
            artwork__resolvedKey = artworkId;
        }
    }

    /** Convenient call for {@link ArtworkDimensionDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Requires a non-null session from __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link ArtworkDimensionDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link ArtworkDimensionDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
